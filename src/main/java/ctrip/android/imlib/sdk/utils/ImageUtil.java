/*
 * Turns image files on disk into resized, cropped or recompressed JPEG files, and into Base64
 * text. Most paths first read the dimensions through getImageOpts without decoding pixels, then
 * decode the file, scale it with resizeBitmapPixel or crop it with Bitmap.createBitmap, and finish
 * in saveBitmap2File. saveBitmap2File lowers JPEG quality until the bytes fit a size limit and
 * then writes them. An intermediate bitmap is recycled as soon as a derived bitmap replaces it,
 * and saveBitmap2File always recycles the bitmap it receives, so a caller should not touch a
 * bitmap after passing it to resizeBitmapPixel or saveBitmap2File. getThumbnailSizeForServer maps
 * dimensions onto the 540 and 300 limits used by the two-argument createThumbnail.
 */
package ctrip.android.imlib.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片相关工具类
 */
public class ImageUtil {
    /**
     * 图片存放位置
     */
    public static final String TEMP_FOLDER = FileUtil.IM_CACHE_FOLDER + "Image";

    /**
     * 默认上传时候200K
     */
    public static final int DEFAULT_MAX_UPLOAD_SIZE = 200 * 1024;
    /**
     * 默认缩略图大小
     */
    public static final int DEFAULT_MAX_THUMBNAIL_SIZE = 80 * 1024;

    /**
     * 创建一个长宽指定大小的图片文件
     * @param filePath 图片路径
     * @param newPath 生成的新图片的路径
     * @param reqSize 指定的图片长度或宽度
     *
     * @return 创建成功，成功后的路径 ；失败则返回原始路径
     */
    public static String createThumbnail(String filePath, String newPath, int reqSize) {
        BitmapFactory.Options options = getImageOpts(filePath);
        // The integer ratio of the longer side to reqSize becomes the decode subsampling factor.
        // For example, a 4000x3000 file with reqSize 500 gives 4000/500 = 8, so roughly one pixel
        // in eight is read along each side. A longer side below reqSize yields 0, which the next
        // line raises to 1.
        int sampleSize = (int) ((float) Math.max(options.outWidth, options.outHeight) / reqSize);
        if (sampleSize <= 0) sampleSize = 1;// 1/1=1
        options.inSampleSize = sampleSize;
        // getImageOpts returns its options still in bounds-only mode, so without this reset
        // decodeFile would fill in the dimensions again and return no bitmap.
        options.inJustDecodeBounds = false;
        Bitmap biThumb = BitmapFactory.decodeFile(filePath, options);
        boolean result = saveBitmap2File(biThumb, newPath, DEFAULT_MAX_THUMBNAIL_SIZE);
        // When the write fails, the caller gets back the untouched source path instead of newPath.
        return result ? newPath : filePath;


    }
    /**
     * 创建一个长宽指定大小的图片文件
     * @param filePath 图片路径
     * @param newPath 生成的新图片的路径
     *
     * @return 新图片的路径
     */
    public static String createThumbnail(String filePath, String newPath) {
        Bitmap resizedBitmap = null;
        BitmapFactory.Options options = getImageOpts(filePath);
        int orignalWidth = options.outWidth;
        int orignalHeight = options.outHeight;
        float scale = 1f; //缩放基准
        // Landscape and square images are capped at 540 px wide. Portrait images are capped at 300
        // px wide and are then cropped to at most 540 px tall.
        if(orignalWidth >= orignalHeight){ //长图
            final int RESIZE_BASE = 540;
            if(orignalWidth > RESIZE_BASE){
                // For example, a 1080x720 image gives scale 0.5 and becomes 540x360.
                scale = (float)RESIZE_BASE/(float) orignalWidth ;
                resizedBitmap = resizeBitmapPixel (BitmapFactory.decodeFile(filePath), 0, 0, scale, scale);
            }else {
                //1、不需要缩放 2、已经比较低分辨率了 。就不处理了，直接输出
                resizedBitmap = BitmapFactory.decodeFile(filePath);
            }
        }else{
            final int RESIZE_BASE = 300;
            if(orignalWidth > RESIZE_BASE){
                // For example, a 600x1200 image gives scale 0.5 and becomes 300x600, which the
                // height check below then crops.
                scale = (float)RESIZE_BASE/(float) orignalWidth ;
                resizedBitmap = resizeBitmapPixel (BitmapFactory.decodeFile(filePath), 0, 0, scale, scale);
            }else {
                resizedBitmap = BitmapFactory.decodeFile(filePath);
            }

            //高>一定值 则裁剪出上下居中的部分
            final int HEIGHT_MAX = 540;
            if(resizedBitmap.getHeight()>HEIGHT_MAX){
                // Half of the surplus height is cut from the top and half from the bottom. For
                // 300x600 the offset is (600-540)/2 = 30, so rows 30 to 569 are kept.
                int offset = (resizedBitmap.getHeight() - HEIGHT_MAX ) / 2 ;
                Bitmap clipBitmap = Bitmap.createBitmap(resizedBitmap, 0 , offset, resizedBitmap.getWidth(), HEIGHT_MAX,null,false);
                // Once the crop exists the uncropped bitmap is no longer needed, so its pixel
                // memory is released before the reference is replaced.
                if ((resizedBitmap != null) && !resizedBitmap.isRecycled()) {
                    resizedBitmap.recycle();
                }
                resizedBitmap = clipBitmap;
            }
        }

        // The boolean result is not checked, so newPath is returned whether or not the write
        // succeeded.
        saveBitmap2File(resizedBitmap, newPath, DEFAULT_MAX_THUMBNAIL_SIZE);
        return newPath;
    }

    /**
     * 处理过长的图,裁剪出居中的部分
     * @param bitmap
     * @return
     */
    private static Bitmap handleLongPicture(Bitmap bitmap){

        final int width = bitmap.getWidth();  //获取位图的宽
        final int height = bitmap.getHeight();  //获取位图的高
        if(width>height){
            // This uses integer division, so the ratio is truncated. A 1000x300 bitmap (3.33)
            // passes through uncropped, while 1200x300 gives 4 and is cut to 900x300 starting at x
            // = 150.
            if(width/height>3){
                //宽/高>3 则保留中间的一部分
                int clipWidth = height * 3 ;
                int offset = (width - clipWidth ) / 2 ;
                Bitmap clipBitmap = Bitmap.createBitmap(bitmap, offset, 0 , clipWidth, height,null,false);

                if ((bitmap != null) && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return clipBitmap;
            }

        }else {
            // The same truncated ratio applies to tall images. For example, 300x1300 gives 4, so a
            // 300x900 strip is kept starting at y = 200.
            if(height/width>3){
                //高/宽>3 则保留中间的一部分
                int clipHeight = width * 3 ;
                int offset = (height - clipHeight ) / 2 ;
                Bitmap clipBitmap = Bitmap.createBitmap(bitmap, 0 , offset, width, clipHeight,null,false);

                if ((bitmap != null) && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return clipBitmap;
            }

        }

        // Bitmaps within the 3:1 limit are returned as they are and are not recycled.
        return bitmap;
    }

    /**
     * 创建长宽一样的缩略图
     * @param filePath
     * @param newPath
     * @param reqSize
     * @return
     */
    public static String createSquareThumbnail(String filePath, String newPath, int reqSize) {
        Bitmap squarePicture = createSquareBitmap (filePath);

        //太小的图片不做缩放
        if(squarePicture.getWidth ()<reqSize){
            saveBitmap2File(squarePicture, newPath, DEFAULT_MAX_THUMBNAIL_SIZE);
        }else {
            // Because a non-zero width and height are given, resizeBitmapPixel derives its own
            // scale factors and ignores the 0.0f densities.
            saveBitmap2File(resizeBitmapPixel(squarePicture, reqSize, reqSize, 0.0f, 0.0f), newPath, DEFAULT_MAX_THUMBNAIL_SIZE);
        }

        return newPath;
    }

    /**
     * 获取bitmap类型的正方形头像,上下左右居中
     * @param filePath
     * @return
     */
    public static Bitmap createSquareBitmap(String filePath) {

        Bitmap croppedBitmap=null;
        // An empty path skips all work, and the method returns null.
        if(!TextUtils.isEmpty(filePath)){
            BitmapFactory.Options options = getImageOpts(filePath);
            final int width = options.outWidth;
            final int height = options.outHeight;

            final int size = Math.min(width , height); // 长宽中的较小值
            // The crop origin centres the square on the longer axis. For example, 800x600 gives
            // size 600 with x = 100, y = 0, and 600x800 gives x = 0, y = 100.
            int x = (width > height) ? (width - height) / 2 : 0;
            int y = (width > height) ? 0 : (height - width) / 2;

            // The whole image is decoded at full resolution before cropping, with no subsampling.
            croppedBitmap = BitmapFactory.decodeFile(filePath);
            // An image that is already square is returned exactly as decoded, with no copy made.
            if(width != height){
                Bitmap clipBitmap = Bitmap.createBitmap(croppedBitmap, x, y , size, size,null,false);

                if ((croppedBitmap != null) && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }
                return clipBitmap;
            }
        }

        return croppedBitmap;
    }

    /**
     * 缩放
     * @return
     */
    public static String createUploadImage(String filePath, String newPath, int reqSize) {
        // Here reqSize is the byte limit handed to saveBitmap2File, not a pixel size. A value of 0
        // or below falls back to DEFAULT_MAX_UPLOAD_SIZE.
        BitmapFactory.Options options = getImageOpts(filePath);
        int orignalWidth = options.outWidth;
        final int RESIZE_BASE = 1280;
        if(orignalWidth > RESIZE_BASE){
            // For example, a 2560 px wide image gives scale 0.5 and comes out 1280 px wide. Only
            // the width is checked, so tall, narrow images keep their full resolution.
            float scale = (float)RESIZE_BASE/(float) orignalWidth ;
            if(saveBitmap2File (resizeBitmapPixel (BitmapFactory.decodeFile(filePath), 0, 0, scale, scale), newPath, reqSize)){
                return newPath;
            }else {
                // Failure is reported as null, unlike the three-argument createThumbnail, which
                // falls back to the source path.
                return null;
            }

        }else {
            //1、不需要缩放 2、已经比较低分辨率了 。就不处理了，直接输出
            if(saveBitmap2File (BitmapFactory.decodeFile(filePath), newPath, reqSize)){
                return newPath;
            }else {
                return null;
            }

        }


    }


    /**
     * 缩放图片
     * @param bitmap 原图
     * @param w 要缩放的宽度
     * @param h 要缩放的高度
     * @param densityX X轴缩放比例
     * @param densityY Y轴缩放比例
     * @return 新Bitmap对象
     */
    public static Bitmap resizeBitmapPixel(Bitmap bitmap,
                                      int w, int h, float densityX, float densityY)
    {
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();



        // Explicit target sizes override the passed densities, but only when both w and h are
        // non-zero. For example, 1080x720 scaled to w = 540, h = 540 gives densityX 0.5 and
        // densityY 0.75, so the aspect ratio is not kept.
        if (w != 0 && h != 0)
        {
            densityY = h / (float) srcH;
            densityX = w / (float) srcW;
        }

        // A density of zero means that axis is left unscaled.
        if (densityX == 0) densityX = 1;
        if (densityY == 0) densityY = 1;


        Matrix matrix = new Matrix();
        matrix.postScale(densityX, densityY);
        // The matrix scales the full source area. The final true asks for filtered scaling, which
        // smooths the result.
        Bitmap newBitmap= Bitmap.createBitmap(bitmap, 0, 0,
                srcW, srcH, matrix,
                true);

        // createBitmap may return the source itself, so the source is recycled only when a
        // distinct bitmap was produced.
        if ((bitmap != null) && !bitmap.isRecycled() && (newBitmap != bitmap))
        {

            bitmap.recycle();
        }

        return newBitmap;
    }


    /**
     * 不加载图片的前提下获取图片长宽
     * @param pathName 图片路径
     *
     * @return 图片的长和宽，存在Options中
     */
    public static BitmapFactory.Options getImageOpts(String pathName)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 不需要解析图片。set true if we only want to quickly
        // decode the bounds
        BitmapFactory.decodeFile(pathName, options);
        // The options stay in bounds-only mode, so any caller that decodes pixels with them must
        // first set inJustDecodeBounds to false. When the file cannot be decoded, outWidth and
        // outHeight are left at -1.
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;// have it give us back null for bitmap

        return options;
    }


    /**
     * 将图片保存成File
     * @param bitmap
     * @param filePath 路径
     * @param maxSize 最大的size，单位B
     * @return
     */
    public static boolean saveBitmap2File(Bitmap bitmap, String filePath, int maxSize) {
        // 1) check the dir exist
        // 2) 放入到相应位置
        boolean flag = false;
        // A maxSize of 0 or below selects the 200 KB upload default.
        if (maxSize <= 0) {
            maxSize = DEFAULT_MAX_UPLOAD_SIZE;
        }
        int q = 100; // 压缩质量

        //压缩图片到上传要求以内
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, q, baos);
        // Quality drops by 20 on each pass: 100, 80, 60, 40, 20, 0. The loop also stops at 0, so
        // the saved bytes may still exceed maxSize. For example, 500 KB at 100 and 180 KB at 80
        // stops after one pass under the 200 KB default.
        while (baos.size() > maxSize && q > 0) {
            q = q - 20;
            // Resetting the buffer discards the previous attempt, so the size check measures only
            // the current quality.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, baos);
        }
        // mkdir dir
        BufferedOutputStream bos = null;

        File cachePicFile = new File(filePath);
        // filePath must include a parent directory, and that directory chain is created if it is
        // missing.
        File cacheDirFile = new File(cachePicFile.getParent());
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs();
        }
        try {
            bos = new BufferedOutputStream(new FileOutputStream(cachePicFile));
            bos.write(baos.toByteArray());
            bos.flush();
            flag = true;
        } catch (IOException e) {
            // Returning from inside catch still runs the finally block, so the streams are closed
            // and the bitmap is recycled on failure too.
            return false;
        } finally {
            try {
                baos.close();
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
            }
            // The bitmap is recycled whether or not the write succeeded, so the caller must not
            // use it after this call.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return flag;
    }

    public static String getImageStr(String imgPath) {
        if (!TextUtils.isEmpty(imgPath)) {
            InputStream inputStream = null;
            byte[] data = null;
            try {
                inputStream = new FileInputStream(imgPath);
                // available() sizes the buffer, a single read fills it, and the bytes are
                // Base64-encoded without line breaks.
                data = new byte[inputStream.available()];
                inputStream.read(data);
                inputStream.close();
                return Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // An empty path or any read error yields an empty string, not null.
        return "";
    }


/**
 * 获取图片尺寸之后缀
 * @param imagePath
 *
 */
    public static String getThumbnailSizeForServer(String imagePath) {
        BitmapFactory.Options options = getImageOpts(imagePath);

        int orignalWidth = options.outWidth;
        int orignalHeight = options.outHeight;
        // These suffixes match the outputs of createThumbnail(String, String). A width of 540
        // means a scaled landscape image, 300 or narrower at exactly 540 tall means a cropped
        // portrait, and 300 wide means a scaled portrait.
        if(orignalWidth== 540){
            return "_W_540_0";
        }else if(orignalWidth == 300 && orignalHeight == 540){
            return "_R_300_540";
        }else if(orignalWidth < 300 && orignalHeight == 540){
            return "_R_300_540";
        }else if(orignalWidth == 300 ){
            return "_W_300_0";
        }else {
            // Any other size falls back on orientation alone. For example, 400x200 gives _W_540_0
            // and 200x400 gives _W_0_540.
            if(orignalWidth >= orignalHeight){
                return "_W_540_0";
            }else {
                return "_W_0_540";
            }
        }
    }
}
