/*
 * Lists the device's videos in a selectable grid and queues the chosen ones for upload. On
 * creation a background task queries the media store and keeps videos under 1 GB. It stores their
 * URL-encoded paths in arrPath and fills the shared image cache with thumbnails. When the task
 * finishes it builds the grid adapter and wires the select-all and select-none buttons. The
 * adapter, the buttons and the import action all read and write the same thumbnailsselection
 * array, indexed like arrPath, and four helpers keep the buttons' enabled look in step with it.
 * Importing adds the selected paths to Globals.home_uploadCache, then returns to the caller or
 * opens Home.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class Gallery extends BaseActivity {

	private GalleryAdapter imageAdapter;
	static Cursor imagecursor;
	/**
	 * Entries 0 to countx-1 hold URL-encoded file paths of the kept videos, packed with no gaps.
	 * These strings are also the keys in the thumbnail cache and in Globals.home_uploadCache.
	 */
	private String arrPath[];
	/**
	 * Uses the same indexing as arrPath but is sized to all cursor rows, so slots from countx on
	 * stay false.
	 */
	private boolean[] thumbnailsselection;
	/**
	 * count is the number of rows the query returned; countx is how many passed the size check and
	 * is the grid's item count.
	 */
	private int count, countx;
	static GridView imagegrid;
	static Context context;
	static Button selectNoneBtn, selectAllBtn;
	BitmapFactory.Options my;
	static ActionBar actionbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);
		context = this;

		// Call font manager
		ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);

		// Start async thread
		getgallery mytask = new getgallery();
		mytask.execute();

		// Thumbnail decoding options
		my = new BitmapFactory.Options();
		// Decodes thumbnails at half width and half height, which is a quarter of the pixels.
		my.inSampleSize = 2;

		// Get action bar
		actionbar = getSupportActionBar();

		// When started from Home, the action bar shows an up arrow that onOptionsItemSelected
		// handles; from any other caller the home icon is hidden.
		if (getCallingActivity() != null && actionbar != null) {
			if (getCallingActivity().getShortClassName().equals(".Home") != true)
				actionbar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
			else
				actionbar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.layout.gallery_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.home_menu_import:
			onClickImportVideos();
			result = true;
			break;
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.fade_out);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Runs the media query and thumbnail caching off the UI thread behind a non-cancelable
	 * progress dialog. onPostExecute builds the grid only after arrPath, thumbnailsselection and
	 * countx are filled.
	 */
	public class getgallery extends AsyncTask<Void, Void, Void> {

		ProgressDialog mydialog = new ProgressDialog(Gallery.this);

		@Override
		protected void onPreExecute() {
			mydialog.setCancelable(false);
			mydialog.setMessage(getString(R.string.gallery_dialog_message));
			mydialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			final String[] columns = { MediaStore.Video.Media.DATA,
					BaseColumns._ID, MediaStore.Video.Media.SIZE };
			// Newest videos come first, so grid position 0 is the most recent clip.
			final String orderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC";
			imagecursor = managedQuery(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null,
					null, orderBy);

			Gallery.this.startManagingCursor(imagecursor);

			int image_column_index = imagecursor
					.getColumnIndex(BaseColumns._ID);
			int size_column_index = imagecursor
					.getColumnIndex(MediaStore.Video.Media.SIZE);
			count = imagecursor.getCount();

			arrPath = new String[count];
			thumbnailsselection = new boolean[count];
			imagecursor.moveToFirst();

			int id;
			int size;
			// This is 1,073,741,824 bytes, and only sizes strictly below it are kept.
			int maxsize = 1024 * 1024 * 1024; // 1 GB max size
			countx = 0;
			for (int i = 0; i < count; i++) {
				if (imagecursor == null || imagecursor.isClosed()) {
					continue; // Skip
				}

				id = 0;
				size = 0;

				if (imagecursor.isClosed() == false)
					imagecursor.moveToPosition(i);

				if (imagecursor.isClosed() == false) {
					id = imagecursor.getInt(image_column_index);
					// parseInt throws NumberFormatException for null text or a value beyond int
					// range, such as "3000000000". Both cases become maxsize + 1, so the row is
					// skipped.
					String sizeString = imagecursor.getString(size_column_index);
					try {
						size = Integer.parseInt(sizeString);
					} catch (NumberFormatException e) {
						size = maxsize + 1;
					}
				}

				// Make sure file is not too big
				if (imagecursor.isClosed() == false && size != 0
						&& size < maxsize) {
					int dataColumnIndex = imagecursor
							.getColumnIndex(MediaStore.Video.Media.DATA);
					// Encoding turns "/sdcard/a b.mp4" into "%2Fsdcard%2Fa+b.mp4". The play
					// handler decodes it back before building the file URI.
					String url = URLEncoder.encode(imagecursor
							.getString(dataColumnIndex));
					arrPath[countx] = url;
					// A thumbnail is built only when the cache exists and lacks this key, so clips
					// already cached are not decoded again. The scaled copy is stored and the full
					// bitmap is recycled right after.
					if (Globals.Image_SlowCache != null
							&& !Globals.Image_SlowCache.containsKey(url)) {
						Bitmap mythumbnail = MediaStore.Video.Thumbnails
								.getThumbnail(getApplicationContext()
										.getContentResolver(), id,
										MediaStore.Video.Thumbnails.MINI_KIND,
										my);
						if (mythumbnail != null) {
							Globals.Image_SlowCache.put(url,
									DiskLruImageCache.scaleImage(mythumbnail,
											"thumbnail", Globals.context));
							mythumbnail.recycle();
						}
					}
					countx++;
				} else {
					Log.d("mylogs", "File size too long");
				}
			}
			System.gc();
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {

			// Any exception from dismissing is swallowed so the grid is still set up.
			if (mydialog != null && mydialog.isShowing())
				try {
					mydialog.dismiss();
				} catch (Exception e) {
					// nothing
				}

			imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
			imageAdapter = new GalleryAdapter();
			imagegrid.setAdapter(imageAdapter);

			// The adapter reads only arrPath and thumbnailsselection, so the cursor can be closed
			// once the grid has its adapter.
			Gallery.this.stopManagingCursor(imagecursor);
			imagecursor.close();

			selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
			selectAllBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Gallery.this);
					// Yes selects every listed video and disables select-all. No selects only
					// videos whose path is not yet in home_uploadCache and leaves select-all
					// enabled.
					builder.setMessage(R.string.gallery_selectall_message)
							.setPositiveButton(R.string.dialog_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											int i = 0;
											while ( i < countx ) {
												// Select thumbnail
												thumbnailsselection[i] = true;
												i++;
											}
											imageAdapter.notifyDataSetChanged();
											one_selected();
											all_selected();
										}
									})
							.setNegativeButton(R.string.dialog_no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Only select those who have yet to be imported
											int i = 0;
											Boolean one = false;
											while ( i < countx ) {
												if (Globals.home_uploadCache.containsKey(arrPath[i]) == false) {
													// Select thumbnail
													thumbnailsselection[i] = true;
													one = true;
												}
												i++;
											}
											imageAdapter.notifyDataSetChanged();
											// Select-none is enabled only if at least one video
											// was newly selected.
											if ( one ) one_selected();
											notall_selected();
										}
									});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
			
			selectNoneBtn = (Button) findViewById(R.id.selectNoneBtn);
			selectNoneBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					int i = 0;
					while ( i < countx ) {
						// Unselect thumbnail
						thumbnailsselection[i] = false;
						i++;
					}
					imageAdapter.notifyDataSetChanged();
					none_selected();
					notall_selected();
				}
			});
		}
	}

	/**
	 * Backs the grid with countx cells. Each cell's checkbox and image view take the position as
	 * their view id, so the click handlers can recover the index.
	 */
	public class GalleryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public GalleryAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return countx;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				// Inflate layout
				convertView = mInflater.inflate(R.layout.gallery_gridview, null);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);
				holder.already = (ImageView) convertView
						.findViewById(R.id.alreadyuploaded);
				holder.mycell = (LinearLayout) convertView.findViewById(R.id.gallery_mygrid);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The id is set on every call because a recycled cell may have shown another position.
			holder.checkbox.setId(position);

			// Video clip
			holder.imageview.setId(position);

			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("mylogs", "Clicked checkbox");
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					// Selection is flipped from the array rather than from the checkbox's own
					// state, and the box is set to match, so the array stays the source of truth.
					if (thumbnailsselection[id]) {
						cb.setChecked(false);
						thumbnailsselection[id] = false;
						notall_selected();
					} else {
						cb.setChecked(true);
						thumbnailsselection[id] = true;
					}
					
					// If none are selected, then disable
					Boolean selected_one = false;
					
					int i = 0;
					// The scan stops at the first true entry; if none is found, select-none is
					// disabled.
					while(!selected_one && i < thumbnailsselection.length) {
						if ( thumbnailsselection[i] ) selected_one = true;
						i++;
					}
					
					if ( selected_one ) one_selected();
					else none_selected();
				}
			});

			holder.imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.parse("file://"
									+ URLDecoder.decode(arrPath[id])),
							"video/*");
					Log.v("mylogs", Uri.parse("file://"
							+ URLDecoder.decode(arrPath[id]))
							+ "video/*");
					Gallery.this.startActivity(intent);
				}
			});

			// The cache is created here if the background task found none, so loadBitmap always
			// has one to read from, keyed by the same arrPath string.
			if (Globals.Image_SlowCache == null)
				Globals.Image_SlowCache = new DiskLruImageCache(Globals.context,
						"viwindow", Globals.IO_CACHE_SIZE,
						Bitmap.CompressFormat.JPEG, Globals.IMAGECOMPRESSION);
			Globals.Image_SlowCache.loadBitmap(arrPath[position],
					holder.imageview, null, null, "thumbnail", null, "");

			holder.checkbox.setChecked(thumbnailsselection[position]);
			holder.id = position;

			// Shows the already-queued badge for paths present in the upload map that
			// onClickImportVideos fills.
			if (Globals.home_uploadCache != null
					&& Globals.home_uploadCache.containsKey(arrPath[position])) {
				holder.already.setVisibility(View.VISIBLE);
			} else {
				holder.already.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
	
	/**
	 * These four helpers only change look and clickability; callers decide which one to call after
	 * changing the selection.
	 */
	public void one_selected() {
		selectNoneBtn.setBackgroundResource(R.drawable.button_background);
		selectNoneBtn.setClickable(true);
		selectNoneBtn.setFocusable(true);
	}
	
	public void none_selected() {
		selectNoneBtn.setBackgroundResource(R.drawable.listelement_one_white_vf_disabled);
		selectNoneBtn.setClickable(false);
		selectNoneBtn.setFocusable(false);
	}

	public void all_selected() {
		selectAllBtn.setBackgroundResource(R.drawable.listelement_one_white_vf_disabled);
		selectAllBtn.setClickable(false);
		selectAllBtn.setFocusable(false);
	}

	public void notall_selected() {
		selectAllBtn.setBackgroundResource(R.drawable.listelement_one_white_vf);
		selectAllBtn.setClickable(true);
		selectAllBtn.setFocusable(true);
	}

	class ViewHolder {
		ImageView imageview, already;
		LinearLayout mycell;
		CheckBox checkbox;
		int id;
	}

	/**
	 * Walks the whole selection array and counts every selected entry. For each selected path not
	 * yet in home_uploadCache, it adds an upload entry marked ready and tracks one analytics
	 * event. Selected paths that were already queued still count, so the screen closes instead of
	 * showing the toast.
	 */
	public void onClickImportVideos() {
		int len = thumbnailsselection.length;
		int cnt = 0;
		for (int i = 0; i < len; i++) {
			if (thumbnailsselection[i]) {
				cnt++;
				if (Globals.home_uploadCache == null ||
						Globals.home_uploadCache.containsKey(arrPath[i]) == false) {
					Globals.mMixpanel.track("Video Imported", null);
					Log.d("mixpanel","Video Imported");
					if (Globals.home_uploadCache == null) Globals.home_uploadCache = new HashMap<String, upload>();
					Globals.home_uploadCache.put(arrPath[i],
							new upload(arrPath[i], getString(R.string.upload_ready), "", 0L, 0L));
				}
			}
		}

		if (cnt == 0) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.gallery_selectone), Toast.LENGTH_LONG)
					.show();
		} else {
			// With no caller, Home is started with FLAG_ACTIVITY_SINGLE_TOP so an instance already
			// on top is reused. With a caller, the result extra is 400 for Home and 100 for any
			// other caller.
			if (getCallingActivity() == null) { // No calling activity
				Intent i = new Intent(this, Home.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else if (getCallingActivity().getShortClassName().equals(".Home") == true) { // Coming from home activity
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", 400);
				setResult(RESULT_OK, returnIntent);
			} else {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", 100);
				setResult(RESULT_OK, returnIntent);
			}
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.fade_out);
			finish();
		}
	}
}
