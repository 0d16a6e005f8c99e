/*
 * Prepares images for chat and upload. Each path-based method reads the image bounds with
 * getImageOpts, decodes with a sample size, then scales or crops, corrects the EXIF rotation, and
 * JPEG-compresses the result to a byte limit before writing it to a path. resizeBitmapPixel,
 * redressRotate and saveBitmap2File can recycle the bitmap passed in, so callers use only the
 * bitmap they return. Also encodes files as Base64 and picks a size suffix from a thumbnail's
 * dimensions.
 */
package com.ctrip.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Byte cap for thumbnails: 81920 bytes.
     */
    public static final int DEFAULT_MAX_THUMBNAIL_SIZE = 80 * 1024;
    /**
     * Byte cap used by saveBitmap2File when it is given a limit of zero or less: 204800 bytes.
     */
    public static final int DEFAULT_MAX_UPLOAD_SIZE = 200 * 1024;
    public static final String FILDER_PATH = Environment.getExternalStorageDirectory() + File.separator + "ctrip";

    /**
     * Get a specify real size image.
     * 
     * @param imagePath
     * @param normalOutputPath
     * @param reqSize
     */
    public static String createThumbnail(String imagePath, String normalOutputPath, int reqSize) {
        // The sample size is the floor of longest side / reqSize; for example, 4000x3000 with
        // reqSize 1000 gives 4, and below 1 is clamped to 1. Unlike the other thumbnail paths, no
        // rotation correction is applied. Returns the source path if saving fails.
        BitmapFactory.Options opts = getImageOpts(imagePath);
        int originSize = Math.max(opts.outWidth, opts.outHeight);
        int ratio = (int) ((float) originSize / reqSize);
        opts.inSampleSize = ratio > 0 ? ratio : 1;
        opts.inJustDecodeBounds = false;

        Bitmap newBitmap = BitmapFactory.decodeFile(imagePath, opts);
        if (saveBitmap2File(newBitmap, normalOutputPath, DEFAULT_MAX_THUMBNAIL_SIZE)) {
            return normalOutputPath;
        } else {
            return imagePath;// As compress failed, use the origin image path directly.
        }
    }

	/**
	 * create a thumbnail for chatview list
	 * 
	 * @param srcPath
	 * @param toPath
	 * @return
	 *
	 */
	public static String createThumbnail(String srcPath, String toPath) {
		BitmapFactory.Options opts = getImageOpts(srcPath);
		Bitmap oldBitmap = null;
		Bitmap newBitmap;

		int w = opts.outWidth;
		int h = opts.outHeight;
		float reqWLimit = 540;
		float reqHLimit = 300;
		// The first subsample keeps decoding near 1000 px on the longest side; for example,
		// 2400/1000 = 2.4 gives sample size 2.
		int ratio = (int) (Math.max(w, h) / 1000.0f);
		opts.inSampleSize = ratio > 0 ? ratio : 1;
		opts.inJustDecodeBounds = false;
		// Images that are landscape or square and wider than 540 are scaled to width 540. Portrait
		// images wider than 300 are scaled to width 300, then cropped to a centred band 540 pixels
		// tall. Example: 1200x2400 decodes at 600x1200, is scaled by 0.5 to 300x600, and the crop
		// keeps rows 30 to 570, giving 300x540.
		if (w >= h) {
			if (w > reqWLimit) {
				oldBitmap = BitmapFactory.decodeFile(srcPath, opts);
				float ratioW = reqWLimit / oldBitmap.getWidth();
				newBitmap = resizeBitmapPixel(oldBitmap, 0, 0, ratioW, ratioW);
			} else {
				newBitmap = BitmapFactory.decodeFile(srcPath, opts);
			}
		} else {
			if (w > reqHLimit) {
				oldBitmap = BitmapFactory.decodeFile(srcPath, opts);
				float ratioW = reqHLimit / oldBitmap.getWidth();
				newBitmap = resizeBitmapPixel(oldBitmap, 0, 0, ratioW, ratioW);
			} else {
				newBitmap = BitmapFactory.decodeFile(srcPath, opts);
			}

			if (newBitmap.getHeight() > reqWLimit) {
				oldBitmap = newBitmap;
				newBitmap = Bitmap.createBitmap(oldBitmap, 0,
						(newBitmap.getHeight() - (int) reqWLimit) / 2, newBitmap.getWidth(), (int) reqWLimit, null,
						false);
				if (null != oldBitmap && !oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
			}
		}
		// Rotation is corrected after scaling and cropping, so the 540 and 300 limits apply to the
		// image as stored in the file.
		newBitmap = redressRotate(newBitmap, srcPath);
		if (saveBitmap2File(newBitmap, toPath, DEFAULT_MAX_THUMBNAIL_SIZE)) {
			return toPath;
		}
		return toPath;
	}
    
    /**
     * Create square thumbnail.
     * 
     * @param srcPath
     * @param destPath
     * @param length target thumbnail's length.
     * @return
     */
    public static String createSquareThumbnail(String srcPath, String destPath, int length) {
    	// The square is scaled to length x length only when it is at least that wide, so a smaller
    	// source is saved at its own size and never enlarged.
    	Bitmap bitmap = createSquareBitmap(srcPath);
    	if (bitmap.getWidth() < length) {
    		saveBitmap2File(bitmap, destPath, DEFAULT_MAX_THUMBNAIL_SIZE);
    	} else {
    		saveBitmap2File(resizeBitmapPixel(bitmap, length, length, 0, 0), destPath, DEFAULT_MAX_THUMBNAIL_SIZE);
    	}
    	
    	return destPath;
    }
    
    /**
     * 计算得出中心像素处理过长和过宽的图片
     * 
     * @param imgPath
     * @return
     */
    public static Bitmap createSquareBitmap(String imgPath) {
		// Cuts the centred square from the full-resolution decode; for example, 4000x3000 starts
		// at x 500 and keeps 3000x3000. A square image is returned as decoded. An empty path gives
		// null, and no rotation correction is applied.
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imgPath)) {
			BitmapFactory.Options opts = getImageOpts(imgPath);
			int w = opts.outWidth;
			int h = opts.outHeight;
			int newW = w > h ? h : w;

			int startW = w > h ? (w - h) / 2 : 0;
			int startH = w > h ? 0 : (h - w) / 2;

			Bitmap src = BitmapFactory.decodeFile(imgPath);
			if (w == h) {
				bitmap = src;
			} else {
				bitmap = Bitmap.createBitmap(src, startW, startH, newW, newW, null, false);
				if (null != src && !src.isRecycled()) {
					src.recycle();
				}
			}
		}
		return bitmap;
    }

    /**
     * Get a specify real size image.
     * 
     * @param srcPath input image path
     * @param toPath save thumbnail path
     * @param size
     */
    public static String createUploadImage(String srcPath, String toPath, int size) {
        BitmapFactory.Options opts = getImageOpts(srcPath);
        Bitmap oldBitmap = null;
        Bitmap newBitmap;

        int originSize = Math.max(opts.outWidth, opts.outHeight);
        // Subsamples by the floor of longest side / 2000; for example, 5000x3000 gives 2 and
        // decodes to about 2500x1500.
        int ratio = (int) (originSize / 2000.0f);
        opts.inSampleSize = ratio > 0 ? ratio : 1;// Set the compress ratio of image for loading.
        opts.inJustDecodeBounds = false;

        // The width test uses the header width, not the decoded width. In the example, 2500 wide
        // is scaled by 1280/2500 = 0.512 to 1280x768.
        if (opts.outWidth > 1280) {
            oldBitmap = BitmapFactory.decodeFile(srcPath, opts);
            float ratioW = 1280 / (float) oldBitmap.getWidth();
            newBitmap = resizeBitmapPixel(oldBitmap, 0, 0, ratioW, ratioW);
            newBitmap = redressRotate(newBitmap, srcPath);

            if (saveBitmap2File(newBitmap, toPath, size))
                return toPath;
        } else {
            Bitmap p = BitmapFactory.decodeFile(srcPath, opts);
            p = redressRotate(p, srcPath);

            if (p != null && saveBitmap2File(p, toPath, size))
                return toPath;
        }

        // Returns null when the decode yields no bitmap or the write fails.
        return null;
    }

    /**
     * 根据像素来做裁剪<br>
     * 
     * @param oldBitmap
     *            原图片
     * @param w
     *            裁剪宽度
     * @param h
     *            裁剪高度
     * @param rw
     *            宽度缩放比例
     * @param rh
     *            高度缩放比例
     * @return
     */
    public static Bitmap resizeBitmapPixel(Bitmap oldBitmap, int w, int h, float rw, float rh) {
        // Nonzero w and h replace the ratios so the output is exactly w x h, and the aspect ratio
        // is not kept: 1000x500 with w = h = 200 uses rw 0.2 and rh 0.4. A ratio of 0 means 1. The
        // source is recycled only when a new bitmap was created.
        int bw = oldBitmap.getWidth();
        int bh = oldBitmap.getHeight();

        if (w != 0 && h != 0) {// 强制照顶定宽高
            rh = h / (float) bh;
            rw = w / (float) bw;
        }
        rw = rw == 0 ? 1 : rw;
        rh = rh == 0 ? 1 : rh;

        Matrix matrix = new Matrix();
        matrix.postScale(rw, rh); // 长和宽放大缩小的比例
        Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, bw, bh, matrix, true);

        if (null != oldBitmap && !oldBitmap.isRecycled() && newBitmap != oldBitmap) {
            oldBitmap.recycle();
        }

        return newBitmap;
    }

    /**
     * Fills only outWidth and outHeight without allocating pixels. The returned options still have
     * inJustDecodeBounds set to true, so every caller sets it to false before decoding pixels.
     */
    public static BitmapFactory.Options getImageOpts(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;// Make sure just get image's booundary size.

        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = true;

        return opts;
    }

    /**
     * Compress the bitmap as JPEG until it fits the max size and save it to the given path.
     * 
     * @param bmp
     * @param toPath
     * @param maxFileSize
     * @return
     */
    public static boolean saveBitmap2File(Bitmap bmp, String toPath, int maxFileSize) {
        if (maxFileSize <= 0)
            maxFileSize = DEFAULT_MAX_UPLOAD_SIZE;

        // The first pass compresses at quality 100, and each retry lowers quality by 20 (80, 60,
        // 40, 20, 0). The loop stops at 0 even if the output is still over the cap. Example with
        // the 80 KiB cap: 300 KB at 100, 150 KB at 80, 70 KB at 60, so quality 60 is written.
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        while (baos.size() > maxFileSize && quality > 0) {
            quality -= 20;
            baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        File file = new File(toPath);
        File fileFolder = new File(file.getParent());
        if (!fileFolder.exists())
            fileFolder.mkdirs();
        // Use try with resource to close stream.
        try (
        		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(baos.toByteArray());
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            // The bitmap is recycled in every outcome, including a failed write, so the caller
            // must not use it afterwards.
            try {
                baos.close();
            } catch (IOException e) {
            }
            if (!bmp.isRecycled())
                bmp.recycle();
        }

        return true;
    }
    
    /**
     * Reads the file into a buffer sized by available() and returns it as Base64 without line
     * breaks. An empty path or any exception gives an empty string.
     */
    public static String getImageStr(String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            try (InputStream in = new FileInputStream(imagePath)) {
                byte[] data = new byte[in.available()];
                in.read(data);
                return Base64.encodeToString(data,Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return "";
    }
    
    public static String getThumbnailSizeForServer(String srcPath) {
		BitmapFactory.Options opts = getImageOpts(srcPath);
		int w = opts.outWidth;
		int h = opts.outHeight;
		// Checks the dimensions that createThumbnail(String, String) aims for. Examples: 540x360
		// gives "_W_540_0", 250x540 gives "_R_300_540", 300x400 gives "_W_300_0", and other
		// portrait images give "_W_0_540".
		if (w == 540) {
			return "_W_540_0";
		} else if (w == 300 && h == 540) {
			return "_R_300_540";
		} else if (w < 300 && h == 540) {
			return "_R_300_540";
		} else if (w == 300) {
			return "_W_300_0";
		} else {
			if (w >= h) {
				return "_W_540_0";
			} else {
				return "_W_0_540";
			}
		}
    }
    /**
     * Redress image'rotate angle.Some image be rotated when take photos.
     * 
     * @param img
     * @param path
     * @return
     */
    public static Bitmap redressRotate(Bitmap img, String path) {
        // A null bitmap is returned as null. The angle comes from the file's EXIF data, so the
        // bitmap must still be in the file's stored orientation. The input is recycled when
        // rotation produces a new bitmap.
        Matrix matrix = new Matrix();

        if (img == null)
            return null;
        int angle = getOrientationInDegree(path);
        if (angle != 0) {
            matrix.preRotate(angle);

            Bitmap newBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
            if (img != newBitmap) {
                if (!img.isRecycled())
                    img.recycle();
                img = newBitmap;
            }
        }

        return img;
    }

    /**
     * Only the three plain rotation tags map to 90, 180 and 270. Mirrored, normal or missing tags,
     * and files whose EXIF data cannot be read, all give 0.
     */
    public static int getOrientationInDegree(String path) {
        int orientation = 0;

        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            default:
                orientation = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

}
