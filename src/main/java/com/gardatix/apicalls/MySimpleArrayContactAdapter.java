/*
 * Binds a contact list row: each position's hash is looked up in the global contact-name map for
 * its label, and a check icon marks hashes found in the checks list. Row views are found once and
 * cached on the view's tag.
 */
package com.gardatix.apicalls;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MySimpleArrayContactAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final List<String> hashes;
	private List<String> checks = new ArrayList<String>();
	public MySimpleArrayContactAdapter(Context mcontext, List<String> mhashes, List<String> mchecks) {
		super(mcontext, R.layout.friends_rowlayout, mhashes);
		context = mcontext;
		hashes = mhashes;
		checks = mchecks;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			inflater.inflate(R.layout.friends_rowlayout, null);
			rowView = inflater.inflate(R.layout.friends_rowlayout, parent, false);
			Globals.setFontForAllTextViewsInHierarchy(parent);
			SearchFriends.UserHolder viewHolder = new SearchFriends.UserHolder();
			viewHolder.text = (TextView) rowView.findViewById(R.id.friends_rowlayout_label);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.friends_rowlayout_icon);
			viewHolder.check = (ImageView) rowView.findViewById(R.id.friends_rowlayout_check);
			rowView.setTag(viewHolder);
		}
		SearchFriends.UserHolder holder = (SearchFriends.UserHolder) rowView.getTag();
		holder.text.setText("  ");
		// With an empty name map nothing but the blank label is set for the row.
		if (!Globals.user_contactnames.isEmpty()) {
			String hash = hashes.get(position);
			if (Globals.user_contactnames.containsKey(hash) && Globals.user_contactnames.get(hash) != null) {
				// A name equal to its hash is shown once; otherwise name and hash go on two lines,
				// e.g. "Ann <br> abc" renders Ann above abc.
				if (Globals.user_contactnames.get(hash).equals(hash)) holder.text.setText(Globals.user_contactnames.get(hash));
				else holder.text.setText(Html.fromHtml(Globals.user_contactnames.get(hash)+" <br> "+hash));
			}
			if (checks != null && !checks.isEmpty() && checks.contains(hashes.get(position))) {
				holder.check.setImageResource(R.drawable.check_icon);
			}
			// Resource 0 clears the image, so a recycled row does not keep a check from an earlier
			// item.
			if (checks == null || checks.isEmpty() || !checks.contains(hashes.get(position))) {
				holder.check.setImageResource(0);
			}
		}
		return rowView;
	}
}
