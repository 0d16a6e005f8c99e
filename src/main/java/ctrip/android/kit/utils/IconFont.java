package ctrip.android.kit.utils;

import ctrip.android.imlib.sdk.utils.APPUtil;

/**
 * 工具类
 */
public class IconFont {

    /**
     * Each glyph is fixed once at class load. On the IBU app every glyph is the empty string, so
     * anything drawing these must cope with empty text. APPUtil.isIBUAPP must already give its
     * final answer before this class is first touched.
     */
    public static final String iconGlyph1 = APPUtil.isIBUAPP() ? "" : "\uF325";
    public static final String iconGlyph2 = APPUtil.isIBUAPP() ? "" : "\uE9D8";
    public static final String iconGlyph3 = APPUtil.isIBUAPP() ? "" : "\uE9D9";
    public static final String iconGlyph4 = APPUtil.isIBUAPP() ? "" : "\uE9DA";
    public static final String iconGlyph5 = APPUtil.isIBUAPP() ? "" : "\uE9DF";
    public static final String iconGlyph6 = APPUtil.isIBUAPP() ? "" : "\uE9DD";
    public static final String iconGlyph7 = APPUtil.isIBUAPP() ? "" : "\uE9DB";
    public static final String iconGlyph8 = APPUtil.isIBUAPP() ? "" : "\uE951";
    public static final String iconGlyph9 = APPUtil.isIBUAPP() ? "" : "\uE93F";
    /**
     * Lowercase hex in a unicode escape gives the same char as uppercase.
     */
    public static final String iconGlyph10 = APPUtil.isIBUAPP() ? "" : "\uE93e";
    public static final String iconGlyph11 = APPUtil.isIBUAPP() ? "" : "\uEF71";
    public static final String iconGlyph12 = APPUtil.isIBUAPP() ? "" : "\uEF5d";
    public static final String iconGlyph13 = APPUtil.isIBUAPP() ? "" : "\uF771";
    /**
     * This glyph is a surrogate pair, so its length is 2 chars; every other non-empty glyph here
     * is 1.
     */
    public static final String iconGlyph14 = APPUtil.isIBUAPP() ? "" : "\uDB80\uDD33";
    public static final String iconGlyph15 = APPUtil.isIBUAPP() ? "" : "\uEF27";
    public static final String iconGlyph16 = APPUtil.isIBUAPP() ? "" : "\uEF23";
    public static final String iconGlyph17 = APPUtil.isIBUAPP() ? "" : "\uEA01";
    public static final String iconGlyph18 = APPUtil.isIBUAPP() ? "" : "\uED1D";
    public static final String iconGlyph19 = APPUtil.isIBUAPP() ? "" : "\uE956";
    public static final String iconGlyph20 = APPUtil.isIBUAPP() ? "" : "\uE955";
    public static final String iconGlyph21 = APPUtil.isIBUAPP() ? "" : "\uE943";
    public static final String iconGlyph22 = APPUtil.isIBUAPP() ? "" : "\uE944";
    public static final String iconGlyph23 = APPUtil.isIBUAPP() ? "" : "\uEF26";
    public static final String iconGlyph24 = APPUtil.isIBUAPP() ? "" : "\uEF21";
    public static final String iconGlyph25 = APPUtil.isIBUAPP() ? "" : "\uF297";
    public static final String iconGlyph26 = APPUtil.isIBUAPP() ? "" : "\uEF24";
    public static final String iconGlyph27 = APPUtil.isIBUAPP() ? "" : "\uEF22";
    public static final String iconGlyph28 = APPUtil.isIBUAPP() ? "" : "\uEF25";
    public static final String iconGlyph29 = APPUtil.isIBUAPP() ? "" : "\uE945";
    public static final String iconGlyph30 = APPUtil.isIBUAPP() ? "" : "\uE946";
    public static final String iconGlyph31 = APPUtil.isIBUAPP() ? "" : "\uE94B";
    public static final String iconGlyph32 = APPUtil.isIBUAPP() ? "" : "\uE940";
    public static final String iconGlyph33 = APPUtil.isIBUAPP() ? "" : "\uF8C4";
}
