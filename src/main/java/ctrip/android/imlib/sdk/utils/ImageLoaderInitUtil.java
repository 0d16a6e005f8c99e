/*
 * Sets up the shared ImageLoader singleton once, with a heap-sized memory cache, a loading
 * placeholder, an optional disk cache, a metrics callback for each load, an HTTPS switch read from
 * preferences and a URL filter. Alongside init, a worker thread resolves three image hosts and
 * hands the addresses to the loader on the UI thread. createNomediaFile separately makes sure
 * FileUtil.FOLDER exists and holds an Android .nomedia marker, which keeps media scanners from
 * indexing it.
 */
package ctrip.android.imlib.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ctrip.android.asyncimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.ctrip.android.asyncimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.ctrip.android.asyncimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.android.asyncimageloader.core.ImageLoaderConfiguration;
import com.ctrip.android.asyncimageloader.core.assist.FailReason;
import com.ctrip.android.asyncimageloader.core.listener.CtripUrlFilter;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoaderCallback;
import com.ctrip.android.asyncimageloader.utils.L;
import com.ctrip.android.asyncimageloader.utils.StorageUtils;

import ctrip.android.imlib.R;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImageLoaderInitUtil {

    /**
     * Uses the application context, and only when the singleton is not yet set up. initImageLoader
     * checks again, so calling it directly after init also does nothing.
     */
    public static void checkAndInitImageLoader(){
        if (!ImageLoader.getInstance().isInited()) {
            initImageLoader(BaseContextUtil.getApplicationContext());
        }
    }

    /**
     * init image loader
     */
    public static void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {

            // maxMemory gives the heap limit in bytes as a long. With a 256 MB limit (268435456),
            // the cache limit becomes 268435456 / 7 = 38347922.
            int memClass = (int) Runtime.getRuntime().maxMemory();

            int memoryCacheSize = memClass / 7;

            LRULimitedMemoryCache memoryCache = new LRULimitedMemoryCache(memoryCacheSize);

            L.enableLogging();

            // One drawable serves as the loading, empty-URI and failure image. RGB_565 stores 2
            // bytes per pixel with no alpha, half of ARGB_8888.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.imkit_pic_loading_s) // 设置图片下载期间显示的图片
                    .showImageForEmptyUri(R.drawable.imkit_pic_loading_s) // 设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.drawable.imkit_pic_loading_s) // 设置图片加载或解码过程中发生错误显示的图片
                    .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                    .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build(); // 创建配置过的DisplayImageOption对象

            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context).threadPriority(3)
                    .memoryCache(memoryCache) // You can pass your own memory cache
                    .defaultDisplayImageOptions(options)
                    .denyCacheImageMultipleSizesInMemory();
            // When no cache directory can be obtained, no disk cache or file-name generator is set
            // here.
            File cacheDir = StorageUtils.getOwnCacheDirectory(BaseContextUtil.getApplicationContext(), "/Ctrip/cache");
            if (cacheDir != null) {
                config.diskCache(new UnlimitedDiskCache(cacheDir))
                        .discCacheFileNameGenerator(new Md5FileNameGenerator());
            }

            ImageLoader.getInstance().setDownloadNewSwitch(false);
            // The DNS lookups block, so they run off the calling thread. Init goes on without
            // waiting, so loads that start early can run before any address is set.
            ThreadUtil.threadWork(new Runnable() {
                @Override
                public void run() {
                    final String dimg04Ip;
                    final String youImg1Ip;
                    final String images4Ip;
                    // A single try covers all three lookups. If any one throws, the empty catch
                    // drops them all, including addresses that were already resolved.
                    try {
                        dimg04Ip = InetAddress.getByName("dimg04.cdn.example")
                                .getHostAddress();
                        youImg1Ip = InetAddress.getByName("youimg1.cdn.example")
                                .getHostAddress();
                        images4Ip = InetAddress
                                .getByName("images4.cdn.example")
                                .getHostAddress();
                        // The setters run on the UI thread, and each address is applied only when
                        // it is non-empty.
                        ThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(dimg04Ip)) {
                                    ImageLoader
                                            .getInstance()
                                            .setDnsIp_dimg04(dimg04Ip);
                                }
                                if (!TextUtils.isEmpty(youImg1Ip)) {
                                    ImageLoader
                                            .getInstance()
                                            .setDnsIp_youImg1(youImg1Ip);
                                }

                                if (!TextUtils.isEmpty(images4Ip)) {
                                    ImageLoader
                                            .getInstance()
                                            .setDnsIp_images4(images4Ip);
                                }
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            });
            config.setImageLoaderCallback(new ImageLoaderCallback() {
                @Override
                public void onCallback(long duration,
                                       boolean isDownload, String imageUrl, int imageSize,
                                       boolean isSuccess, FailReason failReason,
                                       Map<String, String> monitorMap,
                                       Map<String, String> extraInfoMap) {
                    // Flattens each load into string fields. For example, a failed download gives
                    // type "w" and success "0". A load that is not a download gives "c".
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("type", isDownload ? "w" : "c");
                    map.put("url", imageUrl);
                    map.put("size", String.valueOf(imageSize));
                    map.put("success", isSuccess ? "1" : "0");
                    map.put("isNetwork", "1");
                    // The error fields are added only on failure, and only when both the cause and
                    // the type are present.
                    if (!isSuccess && failReason != null && failReason.getCause() != null && failReason.getType() != null) {
                        map.put("errorInfo", failReason.getCause().toString());
                        map.put("errorCode", failReason.getType().toString());
                        map.put("errorMessage", failReason.getCause().getMessage());
                    }
                    // Monitor entries are copied as-is and can overwrite the fields set above,
                    // such as "url".
                    if (monitorMap != null && !monitorMap.isEmpty() && monitorMap.keySet() != null) {
                        Set<String> monitorSet = monitorMap.keySet();
                        for (String monitorStr : monitorSet) {
                            map.put(monitorStr, monitorMap.get((monitorStr)));
                        }
                    }
                    if(extraInfoMap != null && !extraInfoMap.isEmpty() && extraInfoMap.keySet() != null){
                        Set<String> extraInfoSet = extraInfoMap.keySet();
                        for (String extraStr : extraInfoSet) {
                            // Extra entries are copied only when their value is non-empty. Like
                            // monitor entries, they overwrite keys that already exist.
                            if(!TextUtils.isEmpty(extraInfoMap.get(extraStr)))
                                map.put(extraStr, extraInfoMap.get((extraStr)));
                        }
                    }
                    LogUtils.d("image_loader", "download image");
                    // The duration is divided by 1000.0, so a value of 1500 is reported as 1.5.
                    CtripActionLogUtil.logMetrics(
                            "o_pic_download", duration / 1000.0,
                            map);
                }
            });
            // Defaults to true when no value is stored.
            boolean isHttpsMode = SharedPreferencesUtil.getCPBoolean("imageloader_https_switch", true);
            LogUtils.e("image_loader", "httpsMode====>" + isHttpsMode);
            config.setHttpsMode(isHttpsMode);
            config.setUserAgent(DeviceUtil.getUserAgent() + "_ImageLoader");
            config.setCtripUrlFilter(new CtripUrlFilter() {

                @Override
                public boolean isCtripUrl(String url) {
                    // Returns false for a null or empty URL without calling StringUtil.
                    return !TextUtils.isEmpty(url) ? StringUtil.isCtripURL(url) : false;
                }
            });
            // Builds and installs the configuration. The WebP switch is set only after init.
            ImageLoader.getInstance().init(config.build());
            ImageLoader.getInstance().setWebpSwitch(false);
        }
    }

    /**
     * 创建媒体隐藏文件
     */
    public static void createNomediaFile() {
        File file = new File(FileUtil.FOLDER);
        // The result of mkdirs is not checked. If the folder still does not exist, createNewFile
        // below throws an IOException, which is printed and swallowed.
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        File mediaFile = new File(FileUtil.FOLDER, ".nomedia");
        // An existing marker is left as it is, so repeated calls are harmless.
        if (!mediaFile.exists()) {
            try {
                mediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
