/*
 * Binds rows of a list that mixes users and groups, both keyed by a hash in the hashes list. With
 * the picture flag a row has an avatar and a check icon, otherwise only a text label from the
 * group layout. The label is the user cache's name when the hash is cached, otherwise the given
 * name, and a group name from the global group map is applied last so it wins. Views are found
 * once and kept in a holder on the row's tag.
 */
package com.gardatix.apicalls;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MyUserAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final List<String> checks;
	private List<String> hashes;
	private List<String> names;
	private Boolean picture;
	public MyUserAdapter(Context mcontext, List<String> mhashes, List<String> mnames, List<String> mchecks, Boolean mpicture) {
		super(mcontext, R.layout.friends_rowlayout, mhashes);
		context = mcontext;
		hashes = mhashes;
		checks = mchecks;
		picture = mpicture;
		names = mnames;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			if (picture) {
				inflater.inflate(R.layout.friends_rowlayout, null);
				rowView = inflater.inflate(R.layout.friends_rowlayout, parent, false);
			} else {
				inflater.inflate(R.layout.group_rowlayout, null);
				rowView = inflater.inflate(R.layout.group_rowlayout, parent, false);
			}
			// Fonts are applied to the new row itself, covering every TextView it holds.
			Globals.setFontForAllTextViewsInHierarchy((ViewGroup) rowView);
			SearchFriends.UserHolder viewHolder = new SearchFriends.UserHolder();
			if (picture) {
				viewHolder.text = (TextView) rowView.findViewById(R.id.friends_rowlayout_label);
				viewHolder.image = (ImageView) rowView.findViewById(R.id.friends_rowlayout_icon);
				viewHolder.check = (ImageView) rowView.findViewById(R.id.friends_rowlayout_check);
			}
			else {
				viewHolder.text = (TextView) rowView.findViewById(R.id.group_rowlayout_text);
			}
			rowView.setTag(viewHolder);
		}
		SearchFriends.UserHolder holder = (SearchFriends.UserHolder) rowView.getTag();
		if (holder != null && holder.text != null)
			holder.text.setText("  ");
		
		if (picture) {
			// Only non-group hashes fetch a photo, and only once the shared disk cache exists;
			// groups get the fixed group icon below.
			if (hashes != null && hashes.get(position) != null && holder.image != null && Globals.user_groups != null && !Globals.user_groups.containsKey(hashes.get(position))) {
				if (Globals.Image_SlowCache != null)
					Globals.Image_SlowCache.loadBitmap(hashes.get(position), holder.image, null, null, "photo", null, "");
			}
			if (Globals.user_groups != null && Globals.user_groups.containsKey(hashes.get(position))) {
				holder.image.setImageResource(R.drawable.tools_menugroups_selector);
			}
			// Resource 0 clears any check left from the item a recycled row showed before.
			if (checks == null || checks.isEmpty() || !checks.contains(hashes.get(position))) {
				if (holder.check != null)
					holder.check.setImageResource(0);
			}
			else {
				holder.check.setImageResource(R.drawable.check_icon);
			}
		}
		if (Globals.home_userCache.isEmpty() || !Globals.home_userCache.containsKey(hashes.get(position))) {
			if (names != null && !names.isEmpty() && holder != null && holder.text != null) {
				holder.text.setText(names.get(position));
			}
		}
		else {
			if (Globals.home_userCache.get(hashes.get(position)).get_name() != null && holder != null && holder.text != null) {
				holder.text.setText(Globals.home_userCache.get(hashes.get(position)).get_name());
			}
		}
		// Example: a hash present in both the user cache and user_groups ends with the group's
		// name, since this runs after the user-name step.
		if (Globals.user_groups != null) {
			if (Globals.user_groups.containsKey(hashes.get(position))) {
				if (holder != null && holder.text != null)
					holder.text.setText(Globals.user_groups.get(hashes.get(position)).name);
			}
		}
		return rowView;
	}
}
