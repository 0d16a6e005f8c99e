package ctrip.android.kit.utils;

/**
 * Icon font codes by name, for screens that set an icon by what it shows.
 */
public class IconFontCode {

    public static final String BACK = IconFont.iconBack;
}
