/*
 * Keeps video files in a size-bounded DiskLruCache on disk, one stream per key, and hands cached
 * entries back as .mp4 files under Globals.VIDEOSTORAGEURL. The constructor opens the cache in a
 * directory named by uniqueName inside the app's cache area. put copies a file's bytes into an
 * entry, and getFile copies an entry's bytes out to a file named after the key. put and getFile
 * hold mDiskCacheLock for their whole run, so a copy through one never overlaps a copy through the
 * other.
 */
package com.gardatix.apicalls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("WorldReadableFiles")
public class DiskLruVideoCache {

	/**
	 * Stays null if DiskLruCache.open threw in the constructor; put, getFile, removeCache,
	 * containsKey and clearCache then return early with a default result.
	 */
	private DiskLruCache mDiskCache;
	/**
	 * DiskLruCache discards an existing cache whose journal was written with a different app
	 * version, so changing this value empties the cache on the next open.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * One value per entry, so every editor and snapshot here uses stream index 0.
	 */
	private static final int VALUE_COUNT = 1;
	static final String TAG = "DiskLruImageCache";
	private final Object mDiskCacheLock = new Object();
	static boolean mDiskCacheStarting;
	Context context;

	public DiskLruVideoCache(Context context, String uniqueName, int diskCacheSize) {
		Log.d("debug", "Disk LRU Cache Created");
		this.context = context;
		// The cache is opened while holding the lock and notifyAll is called afterwards, which
		// wakes any thread waiting on mDiskCacheLock once mDiskCache is set; on IOException
		// mDiskCache stays null.
		synchronized (mDiskCacheLock) {
			try {
				Log.d("debug", "Disk LRU Cache syncronized");
				final File diskCacheDir = getDiskCacheDir(context, uniqueName);
				mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION,
						VALUE_COUNT, diskCacheSize);
				mDiskCacheStarting = false;
				mDiskCacheLock.notifyAll();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Streams myfile into value 0 of the open editor in IO_BIG_BUFFER_SIZE chunks and returns true
	 * once the whole file is copied. A missing file or any read or write error propagates as an
	 * exception, which put turns into an abort. The caller still has to commit or abort the
	 * editor.
	 */
	private boolean WriteVideoToFile(File myfile, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
		OutputStream out = null;
		InputStream in = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0), Globals.IO_BIG_BUFFER_SIZE);
			in = new BufferedInputStream(new FileInputStream(myfile), Globals.IO_BIG_BUFFER_SIZE);
			byte[] buff = new byte[Globals.IO_BIG_BUFFER_SIZE];
			int len;
			// read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buff)) > 0) {
				out.write(buff, 0, len);
			}
			return true;
		}finally{
			if (out != null){
				out.close();
				if (in != null){
					in.close();
				}
			}
		}
	}

	/**
	 * Builds the path <cache root>/uniqueName only; nothing is created on disk here.
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		// Check if media is mounted or storage is builtin, if so, try and use
		// external cache dir
		// otherwise use internal cache dir
		final String cachePath = Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED
				&& Environment.isExternalStorageRemovable() ? context
				.getCacheDir().getPath() : context.getExternalCacheDir()
				.getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * Does nothing if edit returns null, which DiskLruCache does while another editor for the same
	 * key is open. A null myfile aborts the edit, so any earlier value stored for the key stays in
	 * place.
	 */
	public void put(String key, File myfile) {
		DiskLruCache.Editor editor = null;
		synchronized (mDiskCacheLock) {
			if (mDiskCache == null) return;
			try {
				editor = mDiskCache.edit(key);
				if (editor != null) {
					boolean dostuff = false;
					if (myfile != null)
						dostuff = WriteVideoToFile(myfile, editor);
					if (dostuff) {
						mDiskCache.flush();
						editor.commit();
					} else {
						editor.abort();
					}
				}
			} catch (IOException e) {
				try {
					if (editor != null)
						editor.abort();
				} catch (IOException e1) {

				}
			}
		}
	}

	/**
	 * Returns null when the cache is not open or the key is absent. Otherwise copies value 0 to
	 * VIDEOSTORAGEURL + key + ".mp4" and returns that File; for example key "abc" gives a file
	 * named abc.mp4 in that folder.
	 */
	public File getFile(String key) {
		File myfile = null;
		DiskLruCache.Snapshot snapshot = null;
		synchronized (mDiskCacheLock) {
			if (mDiskCache == null) return myfile;
			try {
				snapshot = mDiskCache.get(key);
				if (snapshot == null) {
					return null;
				}
				final InputStream in = snapshot.getInputStream(0);
				if (in != null) {
					// VIDEOSTORAGEURL must equal the files directory path plus a trailing "/" for
					// this branch; here the copy is always rewritten through openFileOutput, and
					// the returned File is then rebuilt from VIDEOSTORAGEURL.
					if (Globals.VIDEOSTORAGEURL.equals(Globals.context.getFilesDir().getPath()+"/")){
						final BufferedInputStream inStream = new BufferedInputStream(in, Globals.IO_BIG_BUFFER_SIZE);
						// openFileOutput takes a bare file name, so a key containing a path
						// separator makes it throw.
						final FileOutputStream outStream = Globals.context.openFileOutput(key+".mp4", Context.MODE_WORLD_READABLE);
						byte[] buff = new byte[Globals.IO_BIG_BUFFER_SIZE];
						int len;
						while ((len = inStream.read(buff)) > 0) {
							outStream.write(buff, 0, len);
						}
						outStream.flush();
						outStream.close();
						inStream.close();
						myfile = new File(Globals.VIDEOSTORAGEURL + key + ".mp4");
					}else{ 
						myfile = new File(Globals.VIDEOSTORAGEURL + key
								+ ".mp4");
						try{
							// An existing file with this name is returned as it is, without
							// copying the snapshot again.
							if (!myfile.exists()) {
								final BufferedInputStream inStream = new BufferedInputStream(
										in, Globals.IO_BIG_BUFFER_SIZE);
								final BufferedOutputStream outStream = new BufferedOutputStream(
										new FileOutputStream(myfile),
										Globals.IO_BIG_BUFFER_SIZE);
								byte[] buff = new byte[Globals.IO_BIG_BUFFER_SIZE];
								int len;
								while ((len = inStream.read(buff)) > 0) {
									outStream.write(buff, 0, len);
								}
								outStream.flush();
								outStream.close();
								inStream.close();
							}
						}catch(final IOException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				if (snapshot != null) {
					snapshot.close();
				}
			}
		}
		return myfile;
	}

	/**
	 * Returns true also when the cache is not open or the key was absent; only an IOException from
	 * remove gives false.
	 */
	public Boolean removeCache(String key) {
		Boolean result = true;
		if (mDiskCache == null) return result;
		try {
			mDiskCache.remove(key);
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Opens a full snapshot just to test presence and closes it at once; an IOException counts as
	 * absent.
	 */
	public boolean containsKey(String key) {
		boolean containsKey = false;
		DiskLruCache.Snapshot snapshot = null;
		if (mDiskCache == null) return containsKey;
		try {
			snapshot = mDiskCache.get(key);
			containsKey = snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}

		return containsKey;
	}

	/**
	 * delete closes the cache and removes its files. Directory and maxSize are then read from the
	 * closed instance so the reopened cache is empty but keeps the same location and size limit.
	 */
	public void clearCache() {
		if (mDiskCache == null) return;
		try {
			mDiskCache.delete();
			mDiskCache = DiskLruCache.open(mDiskCache.getDirectory(), APP_VERSION, VALUE_COUNT, mDiskCache.maxSize());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Directory the cache was opened in, as built by getDiskCacheDir.
	 */
	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}
}
