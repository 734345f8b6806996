/*
 * Shows the settings screen and lets the user change three app-wide preferences that are kept as
 * static fields on Globals: grid column width, upload network and the show_gardatix flag. Each
 * change opens a single-choice dialog with the current Globals value preselected. Save reads the
 * checked row back from the dialog's list and writes it to Globals, and Cancel only dismisses the
 * dialog. Saving a column width also sets Globals.should_update_grid, and saving show_gardatix
 * sets Globals.should_update_navbar. The data section is hidden when isTV or isMagicbox is set.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public class ManageSettings extends BaseActivity{
	static ActionBar actionbar;
	LinearLayout mydata;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.settings_layout);
		ViewGroup vg = (ViewGroup)findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);

		actionbar = getSupportActionBar();
		actionbar.setDisplayShowTitleEnabled(true);
		if(actionbar!=null){
			actionbar.setDisplayHomeAsUpEnabled(true);
		}

		// The upload-data section is shown only when neither isTV nor isMagicbox is set.
		mydata    = (LinearLayout)findViewById(R.id.settings_data);
		if(Globals.isTV || Globals.isMagicbox)
			mydata.setVisibility(View.GONE);
		else
			mydata.setVisibility(View.VISIBLE);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}  

	@Override
	public void onPause(){
		super.onPause();
	}

	public void onClickGoBack(View button){
		finish();	
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);
	}

	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);
	}

	public void onClickChangeColumns(View button){
		// Row order is the contract with the Save handler: index 0 is small and index 1 is medium,
		// and positions are mapped back in the same order.
		CharSequence[] items = {getString(R.string.configuration_columnsize_small), getString(R.string.configuration_columnsize_medium)};
		// A column_width that matches neither constant leaves row 0, small, preselected.
		int checked = 0;
		if (Globals.column_width == Globals.SMALL_COLUMN)
			checked = 0;
		else if (Globals.column_width == Globals.MEDIUM_COLUMN)
			checked = 1;

		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.configuration_columnsize_dialogtitle))
		.setSingleChoiceItems(items, checked, null)

		.setPositiveButton(getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog dialog2 = (AlertDialog) dialog;
				ListView dialogList = dialog2.getListView();  


				// Reading the checked position from the dialog's own list view picks up whatever
				// row the user moved to after the dialog opened.
				int item = dialogList.getCheckedItemPosition();

				if(item == 0){
					Globals.column_width = Globals.SMALL_COLUMN;
				}
				if (item == 1){
					Globals.column_width = Globals.MEDIUM_COLUMN;
				}

				if (dialog != null){
					dialog.dismiss();
				}

				// The toast appends the chosen row's label; for example, position 1 shows the
				// changed text followed by the medium label.
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.configuration_columnsize_changed)+items[item], Toast.LENGTH_SHORT);
				toast.show();

				// This is set on every save, even when the width stays the same.
				Globals.should_update_grid = true;
			}
		})
		.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.show();

	}

	public void onClickChangeData(View button){
		// Rows map 0 to WIFI, 1 to MOBILENETWORK and 2 to BOTH, both when preselecting and in the
		// Save handler.
		CharSequence[] items = {getString(R.string.configuration_uploadwith_wifi), getString(R.string.configuration_uploadwith_3g), getString(R.string.configuration_uploadwith_both)};
		// An upload_with that matches none of the three constants preselects WIFI.
		int checked = 0;
		if (Globals.upload_with == Globals.WIFI)
			checked = 0;
		else if (Globals.upload_with == Globals.MOBILENETWORK)
			checked = 1;
		else if (Globals.upload_with == Globals.BOTH)
			checked = 2;

		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.configuration_uploadwith_dialogtitle))
		.setSingleChoiceItems(items, checked, null)

		.setPositiveButton(getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog dialog2 = (AlertDialog) dialog;
				ListView dialogList = dialog2.getListView();  


				int item = dialogList.getCheckedItemPosition();

				if(item == 0){
					Globals.upload_with = Globals.WIFI;
				}
				if (item == 1){
					Globals.upload_with = Globals.MOBILENETWORK;
				}
				if (item == 2){
					Globals.upload_with = Globals.BOTH;
				}

				if (dialog != null){
					dialog.dismiss();
				}

				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.configuration_uploadwith_changed)+items[item], Toast.LENGTH_SHORT);
				toast.show();
			}
		})
		.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (dialog != null){
					dialog.dismiss();
				}
			}
		})
		.show();

	}

	public void onClickChangeVideos(View button){
		// Yes is index 0 and maps to show_gardatix true; No is index 1 and maps to false.
		CharSequence[] items = {getString(R.string.dialog_yes), getString(R.string.dialog_no)};
		int checked = 0;
		if (Globals.show_gardatix)
			checked = 0;
		else if (!Globals.show_gardatix)
			checked = 1;

		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.settings_showvilynxtitle))
		.setSingleChoiceItems(items, checked, null)

		.setPositiveButton(getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
			// Unlike the column and upload dialogs, saving here shows no toast.
			public void onClick(DialogInterface dialog, int whichButton) {
				AlertDialog dialog2 = (AlertDialog) dialog;
				ListView dialogList = dialog2.getListView();  


				int item = dialogList.getCheckedItemPosition();

				if(item == 0){
					Globals.show_gardatix = true;
				}
				if (item == 1){
					Globals.show_gardatix = false;
				}

				// Set on every save, even when show_gardatix keeps its old value.
				Globals.should_update_navbar = true;

				if (dialog != null){
					dialog.dismiss();
				}

			}
		})
		.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (dialog != null){
					dialog.dismiss();
				}
			}
		})
		.show();
	}
}
