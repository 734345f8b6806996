/*
 * Lists group hashes and shows each group's name from Globals.user_groups, or a blank label when
 * the map is absent or lacks that hash. Tapping a label opens EditGroup with the hash as the
 * groupid extra and finishes the current activity. The holder type comes from SearchFriends and
 * only its text field is used.
 */
package com.gardatix.apicalls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The context must be an Activity, because both the inflater lookup and finish() cast it.
 */
public class MyGroupsAdapter extends ArrayAdapter<String> {
  private List<String> hashes;
  private final Context context;
  public MyGroupsAdapter(Context context, List<String> hashes) {
    super(context, R.layout.group_rowlayout, hashes);
    this.context = context;
    this.hashes=hashes;
  }
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    if (rowView == null) {
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();
      inflater.inflate(R.layout.group_rowlayout, null);
      rowView = inflater.inflate(R.layout.group_rowlayout, parent, false);

      Globals.setFontForAllTextViewsInHierarchy((ViewGroup) rowView);
      // create a new view of my layout and inflate it in the row
      SearchFriends.UserHolder viewHolder = new SearchFriends.UserHolder();

      viewHolder.text = (TextView) rowView.findViewById(R.id.group_rowlayout_text);
      rowView.setTag(viewHolder);
    }

    SearchFriends.UserHolder holder = (SearchFriends.UserHolder) rowView.getTag();
    // The label is reset before the lookup so that a reused row never keeps a previous group's
    // name.
    String s="  ";
    holder.text.setText(s);
    if(Globals.user_groups!=null){
      if(Globals.user_groups.containsKey(hashes.get(position))){
        holder.text.setText(Globals.user_groups.get(hashes.get(position)).name);
      }
    }

    // The listener captures this bind's position, so it reads the hash of the row currently shown.
    holder.text.setOnClickListener(new View.OnClickListener() {
          public void onClick(View arg0) {
            Intent i=new Intent(context,EditGroup.class);
            i.putExtra("groupid", hashes.get(position));
            context.startActivity(i);
            Activity activity = (Activity) context;
            // Runs after startActivity, so the editor opens and the group list closes.
            activity.finish();
          }
    });


    return rowView;
  }



}
