/*
 * Wraps the shared async image loader so every image shares one option set. A single drawable
 * serves as placeholder while loading, for an empty URI and on failure.
 */
package ctrip.android.imkit.manager;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.android.asyncimageloader.core.assist.ImageScaleType;
import com.ctrip.android.asyncimageloader.core.display.SimpleBitmapDisplayer;

import ctrip.android.imkit.R;

public class ImageLoaderManager {

	private static ImageLoaderManager instance;

	public static ImageLoaderManager instance() {
		if (instance == null) {
			instance = new ImageLoaderManager();
		}
		return instance;
	}

	/**
	 * Uses the default loading drawable as that placeholder.
	 */
	public void displayImage(String uri, ImageView imageAware) {
		ImageLoader.getInstance().displayImage(uri, imageAware,
				getDispalyImageOption(R.drawable.common_home_sale_default_loading));
	}

	public void displayImage(String uri, ImageView imageAware, int loadingId) {
		ImageLoader.getInstance().displayImage(uri, imageAware, getDispalyImageOption(loadingId));
	}

	/**
	 * Builds a new options object per call. It caches in memory and on disc, scales with
	 * IN_SAMPLE_INT and decodes as ARGB_8888.
	 */
	public static DisplayImageOptions getDispalyImageOption(int loadingId) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingId)
				.showImageForEmptyUri(loadingId).showImageOnFail(loadingId)
				.cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer()).build();
	}
}
