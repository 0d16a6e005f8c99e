package ctrip.android.imkit.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Android's part that Robolectric's legacy graphics leave out: decoding a file also reports its image type
 * (BitmapFactory.Options.outMimeType), which the SDK's uploader reads to send a picture with its content type.
 */
@Implements(BitmapFactory.class)
public class ShadowMimeBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeFile(pathName, options);
        if (options != null && options.outWidth > 0) {
            options.outMimeType = mimeType(pathName);
        }
        return bitmap;
    }

    private static String mimeType(String pathName) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(pathName)) {
            if (in.read(head) < 4) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        if ((head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "image/png";
        }
        if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        return null;
    }
}
