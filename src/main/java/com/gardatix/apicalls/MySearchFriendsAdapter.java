/*
 * Binds one friend-search row from parallel lists indexed by position: hashes, names, contact ids,
 * checked hashes and marked hashes. The picture flag picks a row with avatar, check and mark icons
 * or a plain one-line label. Views are found once and kept in a holder on the row's tag. Names and
 * avatars come from the global user cache when it knows the hash, otherwise from the given name
 * and the device contact photo for the given id.
 */
package com.gardatix.apicalls;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

public class MySearchFriendsAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final List<String> marks;
	private final List<String> checks;
	private List<String> hashes;
	private List<String> names;
	private List<String> ids;
	private Boolean picture;
	public MySearchFriendsAdapter(Context mcontext, List<String> mhashes, List<String> mnames, List<String> mids, List<String> mchecks, List<String> mmarks, Boolean mpicture) {
		super(mcontext, R.layout.searchfriends_rowlayout, mhashes);
		context = mcontext;
		hashes = mhashes;
		checks = mchecks;
		marks = mmarks;
		ids = mids;
		picture = mpicture;
		names = mnames;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			if (picture) {
				inflater.inflate(R.layout.searchfriends_rowlayout, null);
				rowView = inflater.inflate(R.layout.searchfriends_rowlayout, parent, false);
			}
			else {
				// Text-only rows are the platform's one-line item, whose label is text1.
				rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			Globals.setFontForAllTextViewsInHierarchy(parent);
			SearchFriends.UserHolder viewHolder = new SearchFriends.UserHolder();
			if (picture) {
				viewHolder.text = (TextView) rowView.findViewById(R.id.friends_rowlayout_label);
				viewHolder.image = (ImageView) rowView.findViewById(R.id.friends_rowlayout_icon);
				viewHolder.check = (ImageView) rowView.findViewById(R.id.friends_rowlayout_check);
				viewHolder.mark = (ImageView) rowView.findViewById(R.id.friends_rowlayout_mark);
			}
			else {
				viewHolder.text = (TextView) rowView.findViewById(android.R.id.text1);
			}
			rowView.setTag(viewHolder);
		}
		SearchFriends.UserHolder holder = (SearchFriends.UserHolder) rowView.getTag();
		// Cleared first because a recycled row still shows the previous item's text, and the
		// branches below only set it when a name is found.
		holder.text.setText("  ");
		if (picture) {
			if (Globals.Image_SlowCache == null) Globals.Image_SlowCache = new DiskLruImageCache(Globals.context, "viwindow", Globals.IO_CACHE_SIZE, Bitmap.CompressFormat.JPEG, Globals.IMAGECOMPRESSION);
			if (checks == null || checks.isEmpty() || !checks.contains(hashes.get(position))) {
				if (holder.check != null) holder.check.setImageResource(R.drawable.add);
			}
			else {
				holder.check.setImageResource(R.drawable.check_icon);
			}
			// Only hashes known to the user cache load their photo by hash; others get the
			// placeholder, which a contact photo may replace below.
			if (hashes == null || hashes.get(position) == null || holder.image == null || !Globals.home_userCache.containsKey(hashes.get(position))) {
				holder.image.setImageBitmap(Globals.mPlaceHolderBitmapUser); 
			}
			else {
				Globals.Image_SlowCache.loadBitmap(hashes.get(position), holder.image, null, null, "photo", null, "");
			}
			// INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift.
			if (marks == null || marks.isEmpty() || !marks.contains(hashes.get(position))) {
				holder.mark.setVisibility(View.INVISIBLE);
			}
			else {
				holder.mark.setVisibility(View.VISIBLE);
			}
		}
		// Example: a hash absent from the user cache with names[3]="Ann" and ids[3]="42" shows Ann
		// and contact 42's photo; a cached hash shows the cached name instead.
		if (Globals.home_userCache.isEmpty() || !Globals.home_userCache.containsKey(hashes.get(position))) {
			if (names != null && !names.isEmpty() && names.get(position) != null && ids != null && ids.get(position) != null) {
				holder.text.setText(names.get(position));
				// ids hold contact row ids as decimal text; a non-numeric entry makes parseLong
				// throw NumberFormatException.
				Bitmap mybit = loadContactPhoto(Globals.context.getContentResolver(), Long.parseLong(ids.get(position))) ;
				// With no contact photo, the image set above stays; text-only rows have no image.
				if (mybit != null && holder.image != null) holder.image.setImageBitmap(mybit);
			}
		}
		else {
			if (Globals.home_userCache.get(hashes.get(position)).get_name() != null) holder.text.setText(Globals.home_userCache.get(hashes.get(position)).get_name());
		}
		return rowView;
	}
	/**
	 * Returns the decoded photo of the contact with the given row id, or null when the contact has
	 * no photo stream.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}
}
