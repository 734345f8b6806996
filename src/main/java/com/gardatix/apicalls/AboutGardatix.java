/*
 * Activity for an about screen. It applies the shared font to the layout and fills one text view
 * with HTML built from string resources plus the app's version name and code. The action bar's Up
 * button and the go-back handler only close the screen with a slide transition. The system Back
 * key instead opens the Tools activity before closing.
 */
package com.gardatix.apicalls;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public class AboutGardatix extends BaseActivity {

	static ActionBar actionbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.about_layout);
	    
	    
	    // Set custom fonts
		ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);
		
		
		TextView mytext= (TextView)findViewById(R.id.about_vilynxtext);
		
		// These defaults are what the text shows if the package lookup fails, so the version line
		// then reads " :0".
		int versionCode=0;
		String versionName="";
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// TV and Magicbox builds differ only in the bold heading string; the version line and the
		// three description strings are the same. The version shows as name:code, so version name
		// "1.2" with code 12 renders as "1.2:12".
		if (!Globals.isTV && !Globals.isMagicbox){
			mytext.setText(Html.fromHtml(
					"<b>" + getString(R.string.about_vilynxtext) + "</b>" +
				    "<br />" +
				    "<small>" + getString(R.string.about_vilynxversion) +
				    " " + versionName + ":" + versionCode + "</small>" +
				    "<br/><br />"+
				    getString(R.string.about_vilynxdescription1)+
				    getString(R.string.about_vilynxdescription2)+
				    getString(R.string.about_vilynxdescription3)+
				    "<br /><br />"
			));
		}
		else{
			mytext.setText(Html.fromHtml(
				    "<b>" + getString(R.string.about_vilynxtext_tv) + "</b>" +
				    "<br />" +
				    "<small>" + getString(R.string.about_vilynxversion) +
				    " " + versionName + ":" + versionCode + "</small>" +
				    "<br/><br />"+
				    getString(R.string.about_vilynxdescription1)+
				    getString(R.string.about_vilynxdescription2)+
				    getString(R.string.about_vilynxdescription3)+
				    "<br /><br />"
				));
		}
		// Kept in a static field; Up is shown only when the activity has a support action bar.
		actionbar = getSupportActionBar();
		if (actionbar!=null)
			actionbar.setDisplayHomeAsUpEnabled(true);
	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   boolean flag=false;
		switch (item.getItemId()) {
	    	case android.R.id.home:
				// This is called when the Home (Up) button is pressed
		        // in the action bar.
	    		finish();
				// Called after finish() so the closing animation replaces the default one.
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
				flag=true;
	    	break;
	        default:
	        	// Items other than Home are left to the superclass, whose answer is returned.
	        	flag = super.onOptionsItemSelected(item);
	        break;
	    }
	    return(flag);
	}
	
	public void onClickGoBack(View V){
		
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}
	
	@Override
	public void onBackPressed() {
		
		// Back does not simply pop this screen: it starts Tools and then finishes, so this screen
		// does not stay on the stack.
		Intent toolsSettings_intent = new Intent(AboutGardatix.this, Tools.class);					
		startActivity(toolsSettings_intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		
	    finish();
	}
	
}
