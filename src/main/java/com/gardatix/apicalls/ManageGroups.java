/*
 * Shows the keys of user_groups as rows through MyGroupsAdapter, and leads to EditGroup for a new
 * group. Back and the action bar's up button both close the screen with the same slide-out
 * animation.
 */
package com.gardatix.apicalls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's groups; a row opens EditGroup for that group and "new group" opens it empty.
 */
public class ManageGroups extends BaseActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.managegroups_layout);
		Globals.setFontForAllTextViewsInHierarchy((ViewGroup) findViewById(R.id.parent));
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) actionbar.setDisplayHomeAsUpEnabled(true);

		List<String> ids = new ArrayList<String>(Globals.user_groups.keySet());
		// The working list is a copy, so removing the "newgroup" key hides that entry without
		// changing user_groups.
		ids.remove("newgroup");
		((ListView) findViewById(R.id.managegroups_list)).setAdapter(new MyGroupsAdapter(this, ids));
	}

	public void onClickNewGroup(View button) {
		startActivity(new Intent(this, EditGroup.class));
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		// Finishing here means back from EditGroup does not return to this list.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up is routed through onBackPressed so both exits share one transition.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		// overridePendingTransition must follow finish to apply to this closing screen.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}
}
