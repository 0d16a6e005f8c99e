/* Stand-in for the host app's album and camera screens (not part of this module): a see-through activity that asks the system's image picker (ACTION_GET_CONTENT) or camera (ACTION_IMAGE_CAPTURE), copies the answer into the app's cache folder and hands the files to the waiting callback. */
package ctrip.business.pic.album;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import ctrip.business.pic.album.core.AlbumCallback;
import ctrip.business.pic.album.core.CameraFilterCallback;
import ctrip.business.pic.album.model.ImagePickerImageInfo;
import ctrip.business.pic.album.model.TakePhotoResultInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AlbumPickActivity extends Activity {

    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_CAMERA = 2;

    /** The one pick in progress: its callback waits here while the system screen is shown. */
    private static AlbumCallback albumCallback;
    private static CameraFilterCallback cameraCallback;

    static void startAlbum(Activity activity, int maxCount, AlbumCallback callback) {
        albumCallback = callback;
        cameraCallback = null;
        activity.startActivity(new Intent(activity, AlbumPickActivity.class).putExtra("camera", false).putExtra("maxCount", maxCount));
    }

    static void startCamera(Activity activity, CameraFilterCallback callback) {
        cameraCallback = callback;
        albumCallback = null;
        activity.startActivity(new Intent(activity, AlbumPickActivity.class).putExtra("camera", true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent request;
        int requestCode;
        if (getIntent().getBooleanExtra("camera", false)) {
            request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            requestCode = REQUEST_CAMERA;
        } else {
            request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            request.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra("maxCount", 1) > 1);
            requestCode = REQUEST_PICK;
        }
        try {
            startActivityForResult(request, requestCode);
        } catch (ActivityNotFoundException e) {
            onActivityResult(requestCode, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_CAMERA) {
                Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
                if (photo != null && cameraCallback != null) {
                    File file = newCacheFile();
                    try (OutputStream out = new FileOutputStream(file)) {
                        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    cameraCallback.onResult(new TakePhotoResultInfo(file.getPath()));
                }
            } else if (albumCallback != null) {
                ArrayList<ImagePickerImageInfo> images = new ArrayList<>();
                if (resultCode == RESULT_OK && data != null) {
                    int max = getIntent().getIntExtra("maxCount", 1);
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount() && images.size() < max; i++) {
                            images.add(copy(clip.getItemAt(i).getUri()));
                        }
                    } else if (data.getData() != null) {
                        images.add(copy(data.getData()));
                    }
                }
                if (images.isEmpty()) {
                    albumCallback.imageSelectedCancel();
                } else {
                    albumCallback.imageSelected(images);
                }
            }
        } catch (IOException e) {
            if (albumCallback != null) {
                albumCallback.imageSelectedCancel();
            }
        } finally {
            albumCallback = null;
            cameraCallback = null;
            finish();
        }
    }

    private ImagePickerImageInfo copy(Uri uri) throws IOException {
        File file = newCacheFile();
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        ImagePickerImageInfo info = new ImagePickerImageInfo();
        info.imagePath = file.getPath();
        info.thumbnailPath = file.getPath();
        info.originImagePath = file.getPath();
        info.isFromCamera = false;
        return info;
    }

    private File newCacheFile() {
        File folder = new File(getCacheDir(), "album");
        folder.mkdirs();
        return new File(folder, "img_" + System.nanoTime() + ".jpg");
    }
}
