/*
 * Shows a list of email strings, each with a delete icon. Tapping the icon removes that entry from
 * the shared list, refreshes the view and, once the list is empty, makes the invite button
 * unclickable. Row views are reused through a holder kept in the view tag.
 */
package com.gardatix.apicalls;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The context must be an Activity, since getView casts it to get a LayoutInflater.
 */
public class MyEmailAdapter extends ArrayAdapter<String> {
  static class EmailHolder{
    public TextView text;
    public ImageView image;
    public int position;
  }
  /**
   * The same list is handed to ArrayAdapter, so removals here change the adapter's own data and
   * its count.
   */
  private List<String> emails;
  private final Context context;
  private Button invite;
  public MyEmailAdapter(Context context, List<String> emails, Button invite) {
    super(context, R.layout.unused_invitebyemail_rowlayout, emails);
    this.context = context;
    this.emails=emails;
    this.invite=invite;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View rowView = convertView;
    if (rowView == null) {
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();

      inflater.inflate(R.layout.unused_invitebyemail_rowlayout, null);
      // Passing parent with attachToRoot false gives the correct layout params while leaving the
      // ListView to attach the row.
      rowView = inflater.inflate(R.layout.unused_invitebyemail_rowlayout, parent, false);
      ViewGroup vg = (ViewGroup) rowView.findViewById(R.id.parent);
      Globals.setFontForAllTextViewsInHierarchy(vg);
      // create a new view of my layout and inflate it in the row

      EmailHolder viewHolder = new EmailHolder();
      viewHolder.position = position;
      viewHolder.text = (TextView) rowView.findViewById(R.id.invitebyemail_rowlayout_label);
      viewHolder.image = (ImageView) rowView.findViewById(R.id.invitebyemail_rowlayout_delete);
      rowView.setTag(viewHolder);
    }



    // Works for both new and reused rows, since each new row stores its holder in the tag.
    EmailHolder holder = (EmailHolder) rowView.getTag();
    String s = emails.get(position);

    holder.text.setText(s);

    // A new listener is set on every bind so that it captures the current position, not the one
    // the reused view was first built for.
    holder.image.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        emails.remove(position);
        MyEmailAdapter.this.notifyDataSetChanged();
        if(emails.isEmpty()){
          // Only reached when the last entry is removed.
          invite.setClickable(false);
        }
      }
    });
    return rowView;
  }
}
