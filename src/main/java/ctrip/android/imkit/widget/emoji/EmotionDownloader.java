/*
 * Shows emotion GIFs and their cover images in views, reading local files first and otherwise
 * queueing a download through FileDownloader whose success callback tries to show the file again.
 * Each download gets an EmotionTypePolicy, which builds the target path from the emotion type,
 * name and kind, and creates the folder and a .nomedia marker before use. Cover bitmaps live in a
 * static map keyed by emotion name. preloadCache and showCover fill it, and showCover reads it
 * before touching the disk. downloadZip uses the same downloader for whole emotion packs.
 */
package ctrip.android.imkit.widget.emoji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import ctrip.android.view.gif.GifDrawable;
import ctrip.android.view.gif.GifImageView;
import ctrip.business.filedownloader.DefaultDownloadConfig;
import ctrip.business.filedownloader.DownloadCallback;
import ctrip.business.filedownloader.DownloadException;
import ctrip.business.filedownloader.FileDownloader;
import ctrip.business.filedownloader.FileTypePolicy;
import ctrip.business.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EmotionDownloader {
	
	private static EmotionDownloader sInstance;
	
	
	/**
	 * Creates the single instance lazily; the second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static EmotionDownloader getInstance()
	{
		if(sInstance == null)
		{
			synchronized (EmotionDownloader.class) {
				if(sInstance == null)
				{
					sInstance = new EmotionDownloader();
				}
			}
			
		}
		return sInstance;
	}
	
	/**
	 * Warms the caches from a list, but only when the type's emotion folder exists and the list is
	 * non-empty; null items and missing files are skipped, and a GIF that fails to open is logged
	 * while the item's cover is still tried.
	 */
	public void preloadCache(String type,ArrayList<GifEmotionItemInfo> list) {
		String folderPath = EmoUtils.getEmotionFolder(type);
		File folderFile = new File(folderPath);
		if(folderFile != null && folderFile.exists() && list != null && list.size() > 0) {
			for (GifEmotionItemInfo gifEmotionItemInfo : list) {
				if(gifEmotionItemInfo != null) {
					if(FileUtil.isFileExist(gifEmotionItemInfo.getGifPath())) {
						try {
							GifDrawable gif = new GifDrawable(gifEmotionItemInfo.getGifPath());
							putGifDrawable(gifEmotionItemInfo.getName(), gif);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					if(FileUtil.isFileExist(gifEmotionItemInfo.getCoverPath())) {
						// decodeFile may give null for an unreadable file, and that null is stored
						// under the name; showCover treats a null entry as a miss and falls back
						// to the file.
						Bitmap map = BitmapFactory.decodeFile(gifEmotionItemInfo.getCoverPath());
						putCoverBitmap(gifEmotionItemInfo.getName(), map);
					}
				}
			}
		}
	}
	
	/**
	 * Shows the GIF at once if its file is on disk; otherwise queues a download of getGifUrl and
	 * retries showGif on success, which works only if the file is then found at info.getGifPath().
	 * A download error leaves the view unchanged.
	 */
	public void loadEmotionGif(final GifImageView view,final GifEmotionItemInfo info) {
		if(view == null || info == null ) return;
		if(!showGif(view, info)) {
			DownloadCallback callback = new DownloadCallback() {
				
				@Override
				public void onSuccess(String path) {
					showGif(view, info);
				}
				
				@Override
				public void onProgress(long soFarBytes, long totalBytes) {
					
				}
				
				@Override
				public void onError(DownloadException e) {
					
				}
			};
			
			// GIF kind saves to emotionPath + type + separator + name + ".gif", e.g. type "t1" and
			// name "smile" give emotionPath + "t1/smile.gif".
			EmotionTypePolicy policy = new EmotionTypePolicy(info.getType()
					,info.getName(),EmotionTypePolicy.EmotionType.GIF);
			DefaultDownloadConfig config = new DefaultDownloadConfig.Builder().setFileTypePolicy(policy)
			.setUrl(info.getGifUrl()).setCallback(callback).build();
			FileDownloader.getInstance().enqueue(config);
		}
	}
	
	/**
	 * Returns true only when the file exists and opens as a GIF; a missing file or an IOException
	 * gives false, so the caller starts a download.
	 */
	private boolean showGif(GifImageView view,GifEmotionItemInfo info) {
		if(info != null) {
			String gifPath = info.getGifPath();
			if(FileUtil.isFileExist(gifPath)) {
				try {
					GifDrawable gif = new GifDrawable(gifPath);
					putGifDrawable(info.getName(), gif);
					view.setImageDrawable(gif);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Static, so cached covers are shared by every instance and outlive a single load; created on
	 * the first put.
	 */
	private static Map<String, Bitmap> coverCache;
	
	/**
	 * Same flow as loadEmotionGif for the cover: memory cache first, then the file, then a PNG
	 * download from getCoverUrl.
	 */
	public void loadEmotionCover(final ImageView view,final GifEmotionItemInfo info) {
		if(view == null || info == null ) return;
		if(!showCover(view,info)) {
			DownloadCallback callback = new DownloadCallback() {
				
				@Override
				public void onSuccess(String path) {
					showCover(view, info);
				}
				
				@Override
				public void onProgress(long soFarBytes, long totalBytes) {
					
				}
				
				@Override
				public void onError(DownloadException e) {
					
				}
			};
			
			// PNG kind ends in "_cover.png", e.g. "smile_cover.png" in the type's folder.
			EmotionTypePolicy policy = new EmotionTypePolicy(info.getType()
					,info.getName(),EmotionTypePolicy.EmotionType.PNG);
			DefaultDownloadConfig config = new DefaultDownloadConfig.Builder().setFileTypePolicy(policy)
			.setUrl(info.getCoverUrl()).setCallback(callback).build();
			FileDownloader.getInstance().enqueue(config);
		}
	}
	
	private boolean showCover(ImageView view, GifEmotionItemInfo info) {
		if(info == null) return false;
		
		// The map is null until the first put, so this check avoids a NullPointerException before
		// any cover was cached.
		if(coverCache != null) {
			if(coverCache.containsKey(info.getName())) {
				Bitmap map = coverCache.get(info.getName());
				if(map != null) {
					view.setImageBitmap(map);
					return true;
				}
			}
		}
		
		String coverPath = info.getCoverPath();
		if(FileUtil.isFileExist(coverPath)) {
			// If decoding fails, decodeFile returns null. Then nothing is cached or shown and
			// false is returned, so a download is started.
			Bitmap map = BitmapFactory.decodeFile(coverPath);
			if(map != null) {
				putCoverBitmap(info.getName(), map);
				view.setImageBitmap(map);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Queues an emotion pack download; name serves as both folder and file name, so name "pack1"
	 * lands at emotionPath + "pack1/pack1.zip", and the caller's callback receives every result.
	 */
	public void downloadZip(final String zipUrl,final String name,final DownloadCallback callback) {
		EmotionTypePolicy policy = new EmotionTypePolicy(name
				,name,EmotionTypePolicy.EmotionType.ZIP);
		DefaultDownloadConfig config = new DefaultDownloadConfig.Builder().setFileTypePolicy(policy)
		.setUrl(zipUrl).setCallback(callback).build();
		FileDownloader.getInstance().enqueue(config);
	}
	
	private void putGifDrawable(String name,GifDrawable gif){
	}
	
	/**
	 * A repeated name replaces the bitmap stored earlier.
	 */
	private void putCoverBitmap(String name,Bitmap map) {
		if(coverCache == null) {
			coverCache = new HashMap<String, Bitmap>();
		}
		coverCache.put(name, map);
	}
	
	/**
	 * Tells FileDownloader where to save a download; the path depends only on the stored type,
	 * name and kind, never on the URL.
	 */
	public static class EmotionTypePolicy extends FileTypePolicy {

		private String type;
		private String name;
		private EmotionType emotionType;
		
		public EmotionTypePolicy(String type,String name,EmotionType emotionType) {
			this.type = type;
			this.name = name;
			this.emotionType = emotionType;
		}
		
		@Override
		public String generateFilePath(String url) {
			String folderPath = EmoUtils.emotionPath + type;
			checkFileExists(folderPath);
			// ZIP is the default, so only GIF and PNG change the suffix.
			String suffix = ".zip";
			if(emotionType == EmotionType.GIF) {
				suffix = ".gif";
			}else if(emotionType == EmotionType.PNG) {
				suffix = "_cover.png";
			}
			
			StringBuilder fileBuilder = new StringBuilder();
			fileBuilder.append(folderPath);
			fileBuilder.append(File.separator);
			fileBuilder.append(name);
			fileBuilder.append(suffix);
			return fileBuilder.toString();
		}
		
		/**
		 * Runs on every path build: creates missing folders, then ensures the emotionPath root
		 * holds a .nomedia file; a failed create is only logged.
		 */
		private void checkFileExists(String path) {
			File folder = new File(path);
			if(!folder.exists()) {
				folder.mkdirs();
			}
			String nomedia = EmoUtils.emotionPath + ".nomedia";
			File nomediaFile = new File(nomedia);
			if(!nomediaFile.exists()) {
				try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		public enum EmotionType {
			ZIP,GIF,PNG
		}
	}
}
