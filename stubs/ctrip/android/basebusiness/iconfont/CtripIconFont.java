/* Stand-in for the host app's ctrip.android.basebusiness.iconfont.CtripIconFont (not part of this module): loads an icon font from a raw resource once and keeps it. */
package ctrip.android.basebusiness.iconfont;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CtripIconFont {

    private static final CtripIconFont instance = new CtripIconFont();

    private final Map<Integer, Typeface> fonts = new HashMap<>();

    public static CtripIconFont instance() {
        return instance;
    }

    public synchronized Typeface parseIconFont(Context context, int rawResId) throws IOException {
        Typeface font = fonts.get(rawResId);
        if (font == null) {
            File file = new File(context.getCacheDir(), "iconfont_" + rawResId + ".ttf");
            if (!file.exists()) {
                try (InputStream in = context.getResources().openRawResource(rawResId); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            font = Typeface.createFromFile(file);
            fonts.put(rawResId, font);
        }
        return font;
    }
}
