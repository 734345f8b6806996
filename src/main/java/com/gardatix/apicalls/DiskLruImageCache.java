package com.gardatix.apicalls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Disk cache of bitmaps backed by a {@link DiskLruCache}, plus the loading of
 * bitmaps into ImageViews through background tasks.
 */
public class DiskLruImageCache {
	private static final String TAG = "DiskLruImageCache";

	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = Globals.IMAGECOMPRESSION;
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;
	private boolean mDiskCacheStarting = true;
	private final Object mDiskCacheLock = new Object();

	/**
	 * Opens the disk cache in a directory named after uniqueName.
	 * 
	 * @param context
	 *            The context to use
	 * @param uniqueName
	 *            A unique name that will be appended to the cache directory
	 * @param diskCacheSizeBytes
	 *            The maximum size of the cache in bytes
	 * @param compressFormat
	 *            The format that each image should be saved to disk as
	 * @param quality
	 *            The quality of the image at the chosen compression format
	 */
	public DiskLruImageCache(Context context, String uniqueName,
			int diskCacheSizeBytes, Bitmap.CompressFormat compressFormat,
			int quality) {
		synchronized (mDiskCacheLock) {

			try {
				// If open throws, mDiskCache stays null and mDiskCacheStarting stays true; the
				// methods below then act as on an empty cache.
				final File diskCacheDir = getDiskCacheDir(context, uniqueName);
				mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION,
						VALUE_COUNT, diskCacheSizeBytes);
				mCompressFormat = compressFormat;
				mCompressQuality = quality;
				mDiskCacheStarting = false; // Finished initialization
				// Waiters on mDiskCacheLock are woken only after mDiskCache has been assigned.
				mDiskCacheLock.notifyAll(); // Wake any waiting threads
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes an image from the disk cache.
	 * 
	 * @param key
	 *            The unique identifier for the bitmap
	 */
	public Boolean removeCache(String key) {

		// Remove bitmap from disk cache

		Boolean result = false;
		if (mDiskCache == null) return result;
		// A true result means no IOException was thrown, not that an entry existed for the key.
		try {
			mDiskCache.remove(key);
			result = true;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	public void loadBitmap(final String imageKey, final ImageView imageView,
			String processed, String lastcached, String type,
			RelativeLayout loading, String token) {
		if (cancelPotentialWork(imageKey, imageView)) {
			String mimgkey;
			// The two-digit suffixes -10 to -16 must be stripped before -1, or "abc-12" would
			// become "abc2" instead of "abc". String.replace removes every occurrence anywhere in
			// the key, not only at the end.
			mimgkey=imageKey.replace("-10", "");
			mimgkey=mimgkey.replace("-11", "");
			mimgkey = mimgkey.replace("-12", "");
			mimgkey = mimgkey.replace("-13", "");
			mimgkey = mimgkey.replace("-14", "");
			mimgkey = mimgkey.replace("-15", "");
			mimgkey = mimgkey.replace("-16", "");
			mimgkey = mimgkey.replace("-1", "");
			mimgkey = mimgkey.replace("-2", "");
			mimgkey = mimgkey.replace("-3", "");
			mimgkey = mimgkey.replace("-4", "");
			mimgkey = mimgkey.replace("-5", "");
			mimgkey = mimgkey.replace("-6", "");
			mimgkey = mimgkey.replace("-7", "");
			mimgkey = mimgkey.replace("-8", "");
			mimgkey = mimgkey.replace("-9", "");
			mimgkey = mimgkey.replace("-original", "");
			mimgkey = mimgkey.replace("-user", "");
			if (processed != null && lastcached != null && !processed.equals("")
					&& !lastcached.equals("")) {
				Log.d("mylogs", "DiskLruImageCache, loadBipmap. processed: "
						+ processed + ", lastcached: " + lastcached);
				Log.e("mylogs", "DiskLruImageCache, loadBipmap. type: " + type);
				// Long.valueOf throws NumberFormatException unless both values are decimal longs.
				// The guard above rules out only null and empty strings.
				if (Long.valueOf(processed) > Long.valueOf(lastcached)) {
					Log.e("Reprocess",
							"Element was processed after cached. Removing element from cache");

					// All size variants of the base key are dropped together, so no stale size
					// survives a reprocess. The video entry is dropped as well.
					if (Globals.Image_SlowCache.containsKey(imageKey)) {
						Globals.Image_SlowCache.removeCache(imageKey);
						Globals.Image_SlowCache.removeCache(mimgkey + "-10");
						Globals.Image_SlowCache.removeCache(mimgkey + "-11");
						Globals.Image_SlowCache.removeCache(mimgkey + "-12");
						Globals.Image_SlowCache.removeCache(mimgkey + "-13");
						Globals.Image_SlowCache.removeCache(mimgkey + "-14");
						Globals.Image_SlowCache.removeCache(mimgkey + "-15");
						Globals.Image_SlowCache.removeCache(mimgkey + "-16");
						Globals.Image_SlowCache.removeCache(mimgkey + "-1");
						Globals.Image_SlowCache.removeCache(mimgkey + "-2");
						Globals.Image_SlowCache.removeCache(mimgkey + "-3");
						Globals.Image_SlowCache.removeCache(mimgkey + "-4");
						Globals.Image_SlowCache.removeCache(mimgkey + "-5");
						Globals.Image_SlowCache.removeCache(mimgkey + "-6");
						Globals.Image_SlowCache.removeCache(mimgkey + "-7");
						Globals.Image_SlowCache.removeCache(mimgkey + "-8");
						Globals.Image_SlowCache.removeCache(mimgkey + "-9");
						Globals.Image_SlowCache
								.removeCache(mimgkey + "-original");

						if (Globals.Video_SlowCache.containsKey(mimgkey)) {
							Log.d("Reprocess", "Removed video from cache");
							Globals.Video_SlowCache.removeCache(mimgkey);
						}
					}
				}
			}
			// This records processed as the new lastcached, so the reprocess check above does not
			// fire again for the same version. An empty or null lastcached counts as 0, so
			// lastcached "" with processed "5" gives 0 != 5 and triggers an update.
			if (processed != null && !processed.equals("")
					&& !Globals.Image_SlowCache.containsKey(imageKey)
					&& Globals.home_viwindowCache.containsKey(mimgkey)) {
				Long mlast = 0L;
				if (lastcached != null && !lastcached.equals("")) {
					mlast = Long.valueOf(lastcached);
				}
				if (!mlast.equals(Long.valueOf(processed))) {
					Globals.home_viwindowCache.get(mimgkey).lastcached = processed;
					Globals.db.addViwindow(Globals.home_viwindowCache
							.get(mimgkey));
					Log.d("Reprocess", "Last cached changed to "
							+ Globals.home_viwindowCache.get(mimgkey).lastcached);
				}
			}
			final Bitmap mybitmap;
			if (type.equals("viwindow") || type.equals("viwindow-original")
					|| type.equals("pro.viwindow")
					|| type.equals("pro.viwindow-original")) {
				mybitmap = null;
				Log.d("mylogs", "DiskLruImageCache. TYpe is viwindow");
				if (!Globals.Image_SlowCache.containsKey(imageKey)) {
					Log.d("mylogs", "it is not in slowcache");
					if (loading != null) {
						Log.d("mylogs", "loading: " + loading + " -> visible");
						loading.setVisibility(View.VISIBLE);
					}
				}
			} else if (type.equals("photo")) {
				mybitmap = Globals.mPlaceHolderBitmapUser;

			} else if (type.equals("thumbnail")) {
				if (!Globals.Image_SlowCache.containsKey(imageKey)) {
					Log.d("mylogs", "DiskLruImageCache. TYpe is thumbnail");
					if (loading != null) {
						Log.d("mylogs", "loading: " + loading + " -> visible");
						loading.setVisibility(View.VISIBLE);
					}
				}
				mybitmap = null;
			} else {
				mybitmap = null;
			}
			// The AsyncDrawable must be on the view before the task runs. cancelPotentialWork and
			// onPostExecute find the task through the view's drawable.
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
					loading, imageKey, type, token);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(
					Globals.context.getResources(), mybitmap, task);

			imageView.setImageDrawable(asyncDrawable);

			// executeOnExecutor exists only from API 11. Older devices fall back to the default
			// execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(Globals.imagesexecutor);
			} else {
				task.execute();
			}
		}
	}

	/**
	 * A wrapper Drawable that will temporarily hold the bitmap and a reference
	 * back to the BitmapWorkerTask that is currently loading the image.
	 */
	class AsyncDrawable extends BitmapDrawable {
		/**
		 * A weak reference lets a finished task be collected while the drawable is still shown.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Writes a bitmap to the first output stream of a cache editor.
	 * 
	 * @param bitmap
	 *            The bitmap to write.
	 * @param editor
	 *            The editor of the cache entry.
	 * @return true if the bitmap was compressed into the stream
	 */
	private boolean writeBitmapToFile(Bitmap bitmap,
			DiskLruCache.Editor editor) throws IOException,
			FileNotFoundException {
		OutputStream out = null;
		try {
			// The entry's stream is opened before the null check, so it is closed on every path. A
			// false return makes put abort the edit, so no empty entry is committed.
			out = new BufferedOutputStream(editor.newOutputStream(0));
			if (bitmap == null) {
				return false;
			}
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 * 
	 * @param context
	 *            The context to use
	 * @param uniqueName
	 *            A unique directory name to append to the cache dir
	 * @return The cache dir
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {

		// Check if media is mounted or storage is built-in, if so, try and use
		// external cache dir
		// Otherwise use internal cache dir
		final String cachePath = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.isExternalStorageRemovable() ?

				context.getCacheDir().getPath() :
				context.getExternalCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	public void put(String key, Bitmap data) {
		synchronized (mDiskCacheLock) {
			DiskLruCache.Editor editor = null;
			if (mDiskCache == null) return;
			try {
				editor = mDiskCache.edit(key);
				// DiskLruCache returns null while another edit of the same key is open. In that
				// case the bitmap is not written.
				if (editor == null) {
					return;
				}

				// The entry is committed only when compression succeeded. Otherwise the edit is
				// aborted so no partial file becomes readable.
				if (writeBitmapToFile(data, editor)) {
					mDiskCache.flush();
					editor.commit();
				} else {
					editor.abort();
				}
			} catch (IOException e) {
				// Aborting after an IOException releases the key so that later edits of it are
				// possible.
				try {
					if (editor != null) {
						editor.abort();
					}
				} catch (IOException ignored) {
				}
			}

		}
	}

	/**
	 * Get a bitmap from the disk cache.
	 * 
	 * @param key
	 *            The unique identifier for the bitmap
	 * @return A bitmap or null if not found
	 */
	public Bitmap getBitmap(String key, String type) {
		synchronized (mDiskCacheLock) {

			Bitmap bitmap = null;
			DiskLruCache.Snapshot snapshot = null;
			if (mDiskCache == null) return null;
			try {
				snapshot = mDiskCache.get(key);
				if (snapshot == null) {
					return null;
				}
				final InputStream in = snapshot.getInputStream(0);
				if (in != null) {
					final BufferedInputStream buffIn = new BufferedInputStream(
							in, Globals.IO_BUFFER_SIZE);
					bitmap = BitmapFactory.decodeStream(buffIn);
					buffIn.close();
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The snapshot holds open file streams and is closed on every path.
				if (snapshot != null) {
					snapshot.close();
				}
			}
			return bitmap;
		}
	}

	/**
	 * Check if a key exists in the disk cache.
	 * 
	 * @param key
	 *            The key to check
	 * @return true if found, false otherwise
	 */
	public boolean containsKey(String key) {
		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		if (mDiskCache == null) return contained;
		try {
			// Reading a snapshot also counts as a use of the entry in the LRU order.
			snapshot = mDiskCache.get(key);
			contained = snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}

		return contained;

	}

	/**
	 * Clear the disk cache
	 */
	public void clearCache() {
		if (mDiskCache == null) return;
		try {
			// Delete all folder content
			mDiskCache.delete();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

	/**
	 * Returns true when the caller should start a new load. Returns false when the view's current
	 * task already loads imagekey. A task for another key is cancelled first.
	 */
	public boolean cancelPotentialWork(String imagekey, ImageView imageview) {
		boolean answer = true;
		if (imageview != null) {
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageview);

			if (bitmapWorkerTask != null) {
				String bitmapdata = bitmapWorkerTask.imagekey;
				if (bitmapdata != imagekey) {
					// Cancel previous task

					bitmapWorkerTask.cancel(true);
				} else {
					// The same work is already in progress
					// We do not need to cancel nothing
					answer = false;
				}
			}
			// No task associated with the ImageView, or an existing task was
			// cancelled
		}
		return answer;
	}

	private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		BitmapWorkerTask answer = null;
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				answer = asyncDrawable.getBitmapWorkerTask();
			}
		}
		return answer;
	}

	/**
	 * compareTo returns 0 for any pair, so all tasks rank equally when compared.
	 */
	public class BitmapWorkerTask extends AsyncTask<Void, Void, Void> implements
			MyPriorityExecutor.Important, Comparable<Object> {
		ImageView imageView;
		RelativeLayout loading;
		Bitmap result;
		String imagekey;
		String type;
		String token;

		private final WeakReference<ImageView> viewImageReference;
		private final WeakReference<RelativeLayout> viewLoadingReference;

		BitmapWorkerTask(ImageView mImageView, RelativeLayout mloading,
				String imagekey, String type, String token) {
			imageView = mImageView;

			// Weak references keep a pending task from holding on to the views after they are
			// gone.
			viewImageReference = new WeakReference<ImageView>(mImageView);
			viewLoadingReference = new WeakReference<RelativeLayout>(mloading);
			this.imagekey = imagekey;
			this.type = type;
			this.token = token;

		}

		// Decode image in background.
		@Override
		protected Void doInBackground(Void... params) {
			String url = imagekey;
			Log.d("Asynctask", "BitmapWorkerTask " + Globals.CurrentVideos
					+ "IMAGEKEY: " + imagekey);
			// A disk hit is served without a network request.
			if (Globals.Image_SlowCache.containsKey(imagekey)) {
				Log.d("Asynctask",
						"Globals.Image_SlowCache contains " + imagekey);
				Bitmap mybitmap = Globals.Image_SlowCache.getBitmap(imagekey,
						type);

				result = mybitmap;
			} else {

				if (!type.equals("thumbnail")) {

					Log.v("HTTPCalls", "HASH: " + imagekey);
					// Same stripping order as in loadBitmap: two-digit suffixes go before -1, so
					// "abc-15" becomes "abc" rather than "abc5".
					String mimgkey = imagekey.replace("-10", "");
					mimgkey = mimgkey.replace("-11", "");
					mimgkey = mimgkey.replace("-12", "");
					mimgkey = mimgkey.replace("-13", "");
					mimgkey = mimgkey.replace("-14", "");
					mimgkey = mimgkey.replace("-15", "");
					mimgkey = mimgkey.replace("-16", "");
					mimgkey = mimgkey.replace("-1", "");
					mimgkey = mimgkey.replace("-2", "");
					mimgkey = mimgkey.replace("-3", "");
					mimgkey = mimgkey.replace("-4", "");
					mimgkey = mimgkey.replace("-5", "");
					mimgkey = mimgkey.replace("-6", "");
					mimgkey = mimgkey.replace("-7", "");
					mimgkey = mimgkey.replace("-8", "");
					mimgkey = mimgkey.replace("-9", "");
					mimgkey = mimgkey.replace("-original", "");
					mimgkey = mimgkey.replace("-user", "");
					Log.e("HTTPCalls", "HASH: " + mimgkey);
					HTTPCalls.HTTPBitmapResponse myresp = HTTPCalls.getImage(mimgkey, type, token);

					// If the server answers 449, the stored credentials are used to log in
					// again once. The retry is then made with an empty token.
					if (token != null && !token.equals("")) {
						if (myresp.responsecode == 449) {
							Log.d("mylogs", "Response was 449 and username"
									+ Globals.user_username);
							HTTPCalls.request_login(
									Globals.user_username,
									Globals.user_password, null);

							myresp = HTTPCalls.getImage(mimgkey, type, "");

						}
					}

					if (myresp.responsecode == 200 && myresp.image != null) {
						if (type == "viwindow" || type == "pro.viwindow"
								|| type == "pro69.viwindow") {
							if (!Globals.Image_SlowCache.containsKey(mimgkey
									+ "-original")) {
								// For these types, the full-size image is also stored under
								// "<key>-original". Stripping any existing "-original" first keeps
								// the suffix single, so "k-original" is stored as "k-original" and
								// not "k-original-original".
								Globals.Image_SlowCache.put(
										imagekey.replace("-original", "")
												+ "-original", myresp.image);

							}
						}
						// Originals and TV or Magicbox devices get the unscaled image. In that
						// case nothing is written to the cache under imagekey.
						if (imagekey.contains("-original")
								|| (Globals.isTV != null && Globals.isTV)
								|| (Globals.isMagicbox != null && Globals.isMagicbox)) {
							result = myresp.image;
						} else {
							Bitmap scaledbitmap = scaleImage(myresp.image, type,
									Globals.context);

							Globals.Image_SlowCache.put(imagekey, scaledbitmap);

							if (scaledbitmap != myresp.image) {
								myresp.image.recycle();
								myresp.image = null;

							}

							result = scaledbitmap;
						}
					}
				} else {

					String url_ok = null;
					try {
						// For thumbnails, imagekey is a URI. Only its path is handed to the video
						// thumbnail extractor.
						url_ok = new URI(url.replace("+", "%20")).getPath();
						Log.d("filePath", "" + url_ok);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

					// Converts video to bibmap
					Bitmap video_thumbnail = ThumbnailUtils
							.createVideoThumbnail(url_ok,
									MediaStore.Video.Thumbnails.MINI_KIND);

					if (video_thumbnail != null) {

						// Resize video thumbnail taking into account size of
						// device
						Bitmap scaledbitmap = scaleImage(video_thumbnail,
								"thumbnail", Globals.context);
						if (scaledbitmap != video_thumbnail) {
							video_thumbnail.recycle();

						}
						if (scaledbitmap != null) {
							Globals.Image_SlowCache.put(imagekey, scaledbitmap);
						}

						result = scaledbitmap;
					}
				}

			}

			return null;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Void params) {
			if (isCancelled()) {
				try {
					// A cancelled task does not touch the view. Its bitmap is released here
					// instead, and a null result is caught and logged.
					result.recycle();

				} catch (Exception e) {
					Log.e(TAG, "Error reciclyng bitmap");
				}
				result = null;
			} else {

				if (viewImageReference != null) {
					final ImageView imageView = viewImageReference.get();
					final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
					// The bitmap is applied only if the view still points at this task. A reused
					// view that has since started another load keeps that load's image.
					if (this == bitmapWorkerTask && imageView != null) {
						if (result != null) {

							imageView.setImageBitmap(result);
						} else {
							// A failed load falls back to the user placeholder for photos and to
							// the generic placeholder otherwise.
							if (type.equals("photo")) {
								imageView
										.setImageBitmap(Globals.mPlaceHolderBitmapUser);
							} else {
								imageView
										.setImageBitmap(Globals.mPlaceHolderBitmap);
							}

						}
					}
				}
				// The loading indicator is hidden whether or not the view was updated.
				if (viewLoadingReference != null) {
					final RelativeLayout loading = viewLoadingReference.get();
					if (loading != null) {
						loading.setVisibility(View.GONE);
					}
				}
			}
			Log.d("Asynctask", "FINISH BitmapWorkerTask "
					+ Globals.CurrentVideos);
		}

		@Override
		public int getPriority() {
			return 10;
		}

		@Override
		public int compareTo(Object another) {
			return 0;
		}

	}

	// Converts dp to pixels using the screen density
	static int dpToPx(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. For example, 48 dp at density 1.5 gives 72 px, and at
		// density 0.75 gives 36 px.
		int px = Math.round(dp * density);
		return px;
	}

	static Bitmap scaleImage(Bitmap mybitmap, String type,
			Context current_aplication) {

		Bitmap bitmap = mybitmap;
		Bitmap result = null;
		if (bitmap != null) {
			float scale_factor;
			int image_height;
			int image_width = bitmap.getWidth();
			int viwindow_height;
			if (type == "viwindow" || type == "pro.viwindow"
					|| type == "pro69.viwindow") {
				float width = Globals.context.getResources().getDimension(
						R.dimen.SmallColumn);
				viwindow_height = dpToPx((int) (width), current_aplication);

			} else if (type == "photo") {
				viwindow_height = dpToPx(Globals.SCALE_USER_THUMBNAIL,
						current_aplication);
			} else if (type == "viwindow-original"
					|| type == "pro.viwindow-original"||type == "pro69.viwindow-original") {
				viwindow_height = dpToPx(
						Globals.SCALE_BIG_VIWINDOW_THUMBNAIL, current_aplication);
			} else if (type == "thumbnail") {
				viwindow_height = dpToPx(Globals.SCALE_THUMBNAIL,
						current_aplication);
			} else {
				viwindow_height = dpToPx(Globals.SCALE_VIBIT_THUMBNAIL,
						current_aplication);
			}

			image_height = bitmap.getHeight();

			// Calculates image scale size according desired size
			if (type == "viwindow-original"
					&& type == "pro.viwindow-original") {
				// If is original we only need to care about height
				scale_factor = (float) viwindow_height / image_height;
			} else {
				// The image is fitted inside a square of viwindow_height pixels by taking the
				// smaller factor. For example, a 400x200 image with a 100 px target gives
				// scaleWidth 0.25 and scaleHeight 0.5, so 0.25 is used and the result is 100x50.
				float scaleWidth = (float) viwindow_height / image_width;
				float scaleHeight = (float) viwindow_height / image_height;
				if (scaleWidth <= scaleHeight) {
					scale_factor = scaleWidth;
				} else {
					scale_factor = scaleHeight;
				}
				// The compound assignment truncates toward zero, so 333 * 0.3 = 99.9 becomes 99
				// pixels.
				image_height *= scale_factor;
				image_width *= scale_factor;

			}
			// Create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();
			matrix.postScale(scale_factor, scale_factor);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;

			// Create a new bitmap and convert it to a format understood by the
			// ImageView
			result = Bitmap.createScaledBitmap(bitmap, image_width,
					image_height, false);

			// The input bitmap is recycled whenever a new one was created, so callers must use
			// only the returned bitmap after this call.
			if (result != bitmap) {
				bitmap.recycle();
			}

		}

		return result;
	}

}
