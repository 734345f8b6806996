/*
 * Shows which cloud storage and video accounts the signed-in user has linked, with a check mark
 * and a storage figure per service, and lets the user link or unlink each one or go on to the
 * cloud-to-cloud screens. Each onStart launches async_update_clouds, which fetches user info from
 * the server and retries once after a fresh login on a 449 reply. On success it redraws every row
 * through update_cloud_status. All link state lives in the shared Globals status objects, and
 * their state string "valid" drives the icons, the gating of the follow-on screens and whether a
 * tap links or unlinks. Linking opens MyWebViewRegistration with a start URL and a regex.
 * Unlinking runs async_unlink, which on success marks the service "disabled" locally and redraws.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.math.BigDecimal;

public class ViewClouds extends BaseActivity {
	
	/**
	 * Status icons, one per service. update_cloud_status sets each one to the check drawable when
	 * that service's state is "valid" and clears it with resource 0 otherwise.
	 */
	ImageView box_view;
	ImageView dropbox_view;
	ImageView googledrive_view;
	ImageView youtube_view;
	ImageView skydrive_view;
	ImageView pogoplug_view;
	
	/**
	 * Storage-use labels for every service except youtube, which has no storage figure. Each is
	 * shown only for a valid account and hidden with GONE otherwise.
	 */
	TextView box_storageuse;
	TextView dropbox_storageuse;
	TextView googledrive_storageuse;
	TextView skydrive_storageuse;
	TextView pogoplug_storageuse;
	
	Boolean oncreate = false;
 
    /**
     * Static, so it holds the action bar of the most recently created instance; within this class
     * only onCreate touches it.
     */
    static ActionBar actionbar;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        oncreate = true;
        // The layout must be set before the findViewById calls below, or each lookup returns null.
        this.setContentView(R.layout.viewclouds_layout);
        
        ViewGroup vg = (ViewGroup)findViewById(R.id.parent);
        // Applies the app font to every TextView under the layout root with id parent, including
        // the storage labels looked up next.
        Globals.setFontForAllTextViewsInHierarchy(vg);
        
        // The views are assigned only here. update_cloud_status relies on them, and it runs from
        // the tasks' onPostExecute, which Android can reach only after onCreate has completed.
        box_view = (ImageView) findViewById(R.id.viewclouds_box_status);
        dropbox_view = (ImageView) findViewById(R.id.viewclouds_dropbox_status);
        youtube_view = (ImageView) findViewById(R.id.viewclouds_youtube_status);
        skydrive_view = (ImageView) findViewById(R.id.viewclouds_skydrive_status);
        googledrive_view = (ImageView) findViewById(R.id.viewclouds_googledrive_status);
        pogoplug_view = (ImageView) findViewById(R.id.viewclouds_pogoplug_status);
        
        box_storageuse = (TextView) findViewById(R.id.viewclouds_box_storageused);
        dropbox_storageuse = (TextView) findViewById(R.id.viewclouds_dropbox_storageused);
        googledrive_storageuse = (TextView) findViewById(R.id.viewclouds_googledrive_storageused);
        skydrive_storageuse = (TextView) findViewById(R.id.viewclouds_skydrive_storageused);
        pogoplug_storageuse = (TextView) findViewById(R.id.viewclouds_pogoplug_storageused);
        
        actionbar = this.getSupportActionBar();
        // getSupportActionBar can return null when the theme has no action bar, so the up arrow is
        // enabled only when one exists.
        if (actionbar!=null){
	        actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The up arrow behaves like back: it closes this screen with the same slide-in-left and
        // fade-out animation used by onBackPressed and onClickGoBack.
        case android.R.id.home: 
        	finish();
            overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.fade_out );
            handled = true;
            break;
        default:
            // Any other item goes to the superclass, whose return value says whether it consumed
            // the item.
            handled = super.onOptionsItemSelected(item);
            break;
        }
		return handled;
    }
    
    @Override
    public void onStart()
    {
        super.onStart(); // Always call the superclass method first
        // Blocks the UI thread for half a second before the refresh starts. onStart also runs when
        // this screen becomes visible again, for example after returning from
        // MyWebViewRegistration, so each return refetches the account list and picks up a newly
        // linked service.
        SystemClock.sleep(500);
        // An AsyncTask instance can execute only once, so a new one is built on every start.
        async_update_clouds task = new async_update_clouds();
		task.execute();
    }
    
    /**
     * Closes the screen with the same animation as the back key and the up arrow.
     */
    public void onClickGoBack(View button)
    {        
        this.finish();
        overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.fade_out );
    }
    
    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition( android.R.anim.slide_in_left, android.R.anim.fade_out );
    }
    
    /**
     * Opens DefaultClouds only when at least one of googledrive, box, dropbox, skydrive and
     * pogoplug is "valid"; youtube is not counted. With none valid, an alert with a do-nothing OK
     * button is shown instead. Example: only box valid gives x = 1, which passes x > 0.
     */
    public void onClickGoDefaultClouds(View button)
    {
        int x = 0;
        if (Globals.user_googledrivestatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_boxstatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_dropboxstatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_skydrivestatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_pogoplugstatus.state.equals("valid"))
        {
            x++;
        }
        if (x>0)
        {
            Intent i = new Intent(this, DefaultClouds.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        } else {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_noaccounts_title));
            myAlertDialog.setMessage(getString(R.string.clouds_noaccounts_message));
            myAlertDialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();              
        }
    }
    /**
     * Uses the same count as onClickGoDefaultClouds, but ImportFromCloud needs at least two valid
     * accounts. x = 1 fails x > 1 and shows the no-transfer alert, while x = 2 opens the screen.
     */
    public void onClickGoImportFromCloud(View button)
    {
        int x = 0;
        if (Globals.user_googledrivestatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_boxstatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_dropboxstatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_skydrivestatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_pogoplugstatus.state.equals("valid"))
        {
            x++;
        }
        if (x>1)
        {
            Intent i = new Intent(this, ImportFromCloud.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        } else {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_notransfer_title));
            myAlertDialog.setMessage(getString(R.string.clouds_notransfer_message));
            myAlertDialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();              
        }
    }
    /**
     * Applies the same two-account rule as onClickGoImportFromCloud, opening TransferVideos.
     * youtube's state is again not counted, so a user with youtube and one storage service linked
     * gets the alert.
     */
    public void onClickGoTransferVideos(View button)
    {
        int x = 0;
        if (Globals.user_googledrivestatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_boxstatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_dropboxstatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_skydrivestatus.state.equals("valid"))
        {
            x++;
        }
        if (Globals.user_pogoplugstatus.state.equals("valid"))
        {
            x++;
        }
        if (x>1)
        {
            Intent i = new Intent(this, TransferVideos.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
        } else {
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_notransfer_title));
            myAlertDialog.setMessage(getString(R.string.clouds_notransfer_message));
            myAlertDialog.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();              
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();  // Always call the superclass method first   
    }
    
    /**
     * Goes through Float.toString so BigDecimal sees the float's short decimal text, for example
     * "45.5", rather than its exact binary expansion, so halves round as printed. Rounding is
     * half-up: 45.5 gives 46 and 45.49 gives 45. The int cast then drops any fraction kept by a
     * decimalPlace above 0; every caller here passes 0.
     */
    public static int round(float d, int decimalPlace) {
        return (int)new BigDecimal(Float.toString(d)).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).floatValue();
    }
    
    /**
     * Redraws every row from the Globals status objects and must run on the UI thread, which holds
     * for both callers, the two tasks' onPostExecute. For a valid storage service, a
     * storage_capacity_bytes of exactly "0" is read as unlimited, and the label shows the byte
     * count from storage_use_bytes. Otherwise a non-empty storage_use is read as a percentage and
     * shown rounded, so "37.6" becomes 38%. If neither holds, the label keeps whatever visibility
     * and text it already had.
     */
    public void update_cloud_status()
    {
    	if (Globals.user_boxstatus.state.equals("valid"))
    	{
    		box_view.setImageResource(R.drawable.check_icon);
    		String uses = Globals.user_boxstatus.storage_use;
    		String uses_bytes = Globals.user_boxstatus.storage_use_bytes;
    		String uses_capacity = Globals.user_boxstatus.storage_capacity_bytes;
    		// The null test comes first, so a missing capacity falls through to the percentage
    		// case instead of throwing on equals.
    		if ((uses_capacity!=null) && (uses_capacity.equals("0")))
    		{
    			box_storageuse.setVisibility(View.VISIBLE);
	    		// storage_use_bytes must hold a decimal integer here, because Long.valueOf throws
	    		// NumberFormatException on null or other text. Example: "1500000" renders as "1.5
	    		// MB / Unlimited".
	    		Long use = Long.valueOf(uses_bytes);
    			box_storageuse.setText(humanReadableByteCount(use, true) + " / Unlimited");
    		}
    		else if ((uses!=null) && (!uses.equals("")))
    		{
    			box_storageuse.setVisibility(View.VISIBLE);
	    		// Float.valueOf accepts text such as "37.6", and round(use, 0) turns that into 38.
	    		Float use = Float.valueOf(uses);
	    		box_storageuse.setText(getString(R.string.viewclouds_used)+" "+round(use,0)+"%");
    		}
    	}
    	else
    	{
    		// Resource id 0 removes the icon rather than pointing at a drawable.
    		box_view.setImageResource(0);
    		box_storageuse.setVisibility(View.GONE);
    	}
    
    	if (Globals.user_dropboxstatus.state.equals("valid"))
    	{
    		dropbox_view.setImageResource(R.drawable.check_icon);
    		String uses = Globals.user_dropboxstatus.storage_use;
    		String uses_bytes = Globals.user_dropboxstatus.storage_use_bytes;
    		String uses_capacity = Globals.user_dropboxstatus.storage_capacity_bytes;
    		if ((uses_capacity!=null) && (uses_capacity.equals("0")))
    		{
    			dropbox_storageuse.setVisibility(View.VISIBLE);
	    		Long use = Long.valueOf(uses_bytes);
    			dropbox_storageuse.setText(humanReadableByteCount(use, true) + " / Unlimited");
    		}
    		else if ((uses!=null) && (!uses.equals("")))
    		{
    			dropbox_storageuse.setVisibility(View.VISIBLE);
	    		Float use = Float.valueOf(uses);
	    		dropbox_storageuse.setText(getString(R.string.viewclouds_used)+" "+round(use,0)+"%");
    		}
    	}
    	else
    	{
    		dropbox_view.setImageResource(0);
    		dropbox_storageuse.setVisibility(View.GONE);
    	}

    	if (Globals.user_skydrivestatus.state.equals("valid"))
    	{
    		skydrive_view.setImageResource(R.drawable.check_icon);
    		String uses = Globals.user_skydrivestatus.storage_use;
    		String uses_bytes = Globals.user_skydrivestatus.storage_use_bytes;
    		String uses_capacity = Globals.user_skydrivestatus.storage_capacity_bytes;
    		if ((uses_capacity!=null) && (uses_capacity.equals("0")))
    		{
    			skydrive_storageuse.setVisibility(View.VISIBLE);
	    		Long use = Long.valueOf(uses_bytes);
    			// Unlike the other services, the unlimited case here shows only the byte count,
    			// without the " / Unlimited" suffix.
    			skydrive_storageuse.setText(humanReadableByteCount(use, true));
    		}
    		else if ((uses!=null) && (!uses.equals("")))
    		{
    			skydrive_storageuse.setVisibility(View.VISIBLE);
	    		Float use = Float.valueOf(uses);
	    		skydrive_storageuse.setText(getString(R.string.viewclouds_used)+" "+round(use,0)+"%");
    		}
    	}
    	else
    	{
    		skydrive_view.setImageResource(0);
    		skydrive_storageuse.setVisibility(View.GONE);
    	}

    	// youtube gets only the check mark and has no storage label.
    	if (Globals.user_youtubestatus.state.equals("valid"))
    	{
    		youtube_view.setImageResource(R.drawable.check_icon);
    	}
    	else
    	{
    		youtube_view.setImageResource(0);
    	}

    	if (Globals.user_googledrivestatus.state.equals("valid"))
    	{
    		googledrive_view.setImageResource(R.drawable.check_icon);
    		String uses = Globals.user_googledrivestatus.storage_use;
    		String uses_bytes = Globals.user_googledrivestatus.storage_use_bytes;
    		String uses_capacity = Globals.user_googledrivestatus.storage_capacity_bytes;
    		if ((uses_capacity!=null) && (uses_capacity.equals("0")))
    		{
    			googledrive_storageuse.setVisibility(View.VISIBLE);
	    		Long use = Long.valueOf(uses_bytes);
    			googledrive_storageuse.setText(humanReadableByteCount(use, true) + " / Unlimited");
    		}
    		else if ((uses!=null) && (!uses.equals("")))
    		{
    			googledrive_storageuse.setVisibility(View.VISIBLE);
	    		Float use = Float.valueOf(uses);
	    		googledrive_storageuse.setText(getString(R.string.viewclouds_used)+" "+round(use,0)+"%");
    		}
    	}
    	else
    	{
    		googledrive_view.setImageResource(0);
    		googledrive_storageuse.setVisibility(View.GONE);
    	}

    	if (Globals.user_pogoplugstatus.state.equals("valid"))
    	{
    		pogoplug_view.setImageResource(R.drawable.check_icon);
    		String uses = Globals.user_pogoplugstatus.storage_use;
    		String uses_bytes = Globals.user_pogoplugstatus.storage_use_bytes;
    		String uses_capacity = Globals.user_pogoplugstatus.storage_capacity_bytes;
    		if ((uses_capacity!=null) && (uses_capacity.equals("0")))
    		{
    			pogoplug_storageuse.setVisibility(View.VISIBLE);
	    		Long use = Long.valueOf(uses_bytes);
    			pogoplug_storageuse.setText(humanReadableByteCount(use, true) + " / Unlimited");
    		}
    		else if ((uses!=null) && (!uses.equals("")))
    		{
    			pogoplug_storageuse.setVisibility(View.VISIBLE);
	    		Float use = Float.valueOf(uses);
	    		pogoplug_storageuse.setText(getString(R.string.viewclouds_used)+" "+round(use,0)+"%");
    		}
    	}
    	else
    	{
    		pogoplug_view.setImageResource(0);
    		pogoplug_storageuse.setVisibility(View.GONE);
    	}
    }
    
    /**
     * A linked dropbox account gets an unlink confirmation: its Unlink button runs async_unlink
     * with the stored account id, and Keep does nothing. An unlinked account opens
     * MyWebViewRegistration with the extras url, mypattern and service.
     */
    public void onClickRegisterDropbox(View button)
    {	
        if (Globals.user_dropboxstatus.state.equals("valid"))
        {
        	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_unlinkdropbox_dialogtitle));
            myAlertDialog.setMessage(getString(R.string.clouds_unlinkdropbox_dialogmessage));
            myAlertDialog.setPositiveButton(getString(R.string.clouds_unlink), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   	async_unlink mytask = new async_unlink(Globals.user_dropboxstatus.id, "dropbox");
            		mytask.execute();
                }
            });
            myAlertDialog.setNegativeButton(getString(R.string.clouds_keep), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();   
        }
        else
        {        	        	
            // Points at the server's set_info.php on Globals.domain and Globals.server_port over
            // HTTPS, asking it to start authentication for this account type.
            String url= "https://"+Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&id&name=Dropbox&authenticate=1&account=dropbox";
        	// Matches a URL whose path ends in cas_login.php and whose query contains, among any
        	// other parameters, an auth_token or, through the optional o, an oauth_token
        	// parameter.
        	String pattern = "^.*:\\/\\/.*\\/cas_login.php\\?([^&]*&)*o?auth_token=[^&]*(&[^&]*)*$";
        	Intent i = new Intent(this, MyWebViewRegistration.class);
        	i.putExtra("url", url);
        	i.putExtra("mypattern", pattern);
        	i.putExtra("service", "dropbox");
        	startActivity(i);
        }   
    }

    /**
     * Same link and unlink flow as onClickRegisterDropbox, with the service key "box".
     */
    public void onClickRegisterBox(View button)
    {
        if (Globals.user_boxstatus.state.equals("valid"))
        {
        	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_unlinkbox_dialogtitle));
            myAlertDialog.setMessage(getString(R.string.clouds_unlinkbox_dialogmessage));
            myAlertDialog.setPositiveButton(getString(R.string.clouds_unlink), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   	async_unlink mytask = new async_unlink(Globals.user_boxstatus.id, "box");
            		mytask.execute();
                }
            });
            myAlertDialog.setNegativeButton(getString(R.string.clouds_keep), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();  	
        }
        else
        {        	        	
            String url= "https://"+Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&id&name=Box&authenticate=1&account=box";
        	// Requires a ticket parameter in the cas_login.php query and, somewhere after it, an
        	// auth_token parameter.
        	String pattern = "^.*:\\/\\/.*\\/cas_login.php\\?([^&]*&)*o?ticket=[^&]*(&[^&]*)*auth_token=[^&]*(&[^&]*)*$";
        	Intent i = new Intent(this, MyWebViewRegistration.class);
        	i.putExtra("url", url);
        	i.putExtra("mypattern", pattern);
        	i.putExtra("service", "box");
        	startActivity(i);
        }
    }
    
    /**
     * Same link and unlink flow, with the service key "skydrive".
     */
    public void onClickRegisterSkyDrive(View button)
    {        
        if (Globals.user_skydrivestatus.state.equals("valid"))
        {
        	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_unlinkskydrive_dialogtitle));
            myAlertDialog.setMessage(getString(R.string.clouds_unlinkskydrive_dialogmessage));
            myAlertDialog.setPositiveButton(getString(R.string.clouds_unlink), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   	async_unlink mytask = new async_unlink(Globals.user_skydrivestatus.id, "skydrive");
            		mytask.execute();
                }
            });
            myAlertDialog.setNegativeButton(getString(R.string.clouds_keep), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();   
        }
        else
        {        	        	
            String url= "https://"+Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&id&name=skydrive&authenticate=1&account=skydrive";
        	// pogoplug and googledrive use this same pattern. The query after cas_login.php must
        	// begin with a code parameter, and the rest of the URL must contain no further
        	// question mark.
        	String pattern = "^.*:\\/\\/.*\\/cas_login.php?\\?code=[^?]+$";
        	Intent i = new Intent(this, MyWebViewRegistration.class);
        	i.putExtra("url", url);
        	i.putExtra("mypattern", pattern);
        	i.putExtra("service", "skydrive");
        	startActivity(i);
        }
       
    }
    
    /**
     * Same link and unlink flow, with the service key "pogoplug" and the same pattern as skydrive.
     */
    public void onClickRegisterPogoplug(View button)
    {        
        if (Globals.user_pogoplugstatus.state.equals("valid"))
        {
        	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_unlinkpogoplug_dialogtitle));
            myAlertDialog.setMessage(getString(R.string.clouds_unlinkpogoplug_dialogmessage));
            myAlertDialog.setPositiveButton(getString(R.string.clouds_unlink), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   	async_unlink mytask = new async_unlink(Globals.user_pogoplugstatus.id, "pogoplug");
            		mytask.execute();
                }
            });
            myAlertDialog.setNegativeButton(getString(R.string.clouds_keep), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();   
        }
        else
        {        	        	
            String url= "https://"+Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&id&name=Pogoplug&authenticate=1&account=pogoplug";
        	String pattern = "^.*:\\/\\/.*\\/cas_login.php?\\?code=[^?]+$";
        	Intent i = new Intent(this, MyWebViewRegistration.class);
        	i.putExtra("url", url);
        	i.putExtra("mypattern", pattern);
        	i.putExtra("service", "pogoplug");
        	startActivity(i);
        }
           
    }
    
    /**
     * Same link and unlink flow, with the service key "googledrive"; its title and message string
     * names use "drive".
     */
    public void onClickRegisterGoogleDrive(View button)
    {        
        if (Globals.user_googledrivestatus.state.equals("valid"))
        {
        	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_unlinkdrive_dialogtitle));
            myAlertDialog.setMessage(getString(R.string.clouds_unlinkdrive_dialogmessage));
            myAlertDialog.setPositiveButton(getString(R.string.clouds_unlink), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   	async_unlink mytask = new async_unlink(Globals.user_googledrivestatus.id, "googledrive");
            		mytask.execute();
                }
            });
            myAlertDialog.setNegativeButton(getString(R.string.clouds_keep), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();   
        }
        else
        {        	        	
            String url= "https://"+Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&id&name=GoogleDrive&authenticate=1&account=googledrive";
        	String pattern = "^.*:\\/\\/.*\\/cas_login.php?\\?code=[^?]+$";
        	Intent i = new Intent(this, MyWebViewRegistration.class);
        	i.putExtra("url", url);
        	i.putExtra("mypattern", pattern);
        	i.putExtra("service", "googledrive");
        	startActivity(i);
        }
           
    }
    
    /**
     * youtube differs only when it is not linked. Instead of opening the web view at once, it
     * shows a three-button dialog: authenticate starts MyWebViewRegistration, the neutral button
     * opens an explanatory page in a browser, and cancel does nothing.
     */
    public void onClickRegisterYoutube(View button)
    {        
        if (Globals.user_youtubestatus.state.equals("valid"))
        {
        	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_unlinkyoutube_dialogtitle));
            myAlertDialog.setMessage(getString(R.string.clouds_unlinkyoutube_dialogmessage));
            myAlertDialog.setPositiveButton(getString(R.string.clouds_unlink), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   	async_unlink mytask = new async_unlink(Globals.user_youtubestatus.id, "youtube");
            		mytask.execute();
                }
            });
            myAlertDialog.setNegativeButton(getString(R.string.clouds_keep), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();   
        }
        else
        {            
        	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
            myAlertDialog.setTitle(getString(R.string.clouds_linkyoutube_dialogtitle));
            myAlertDialog.setMessage(getString(R.string.clouds_linkyoutube_dialogmessage));
            myAlertDialog.setPositiveButton(getString(R.string.clouds_linkyoutube_authenticate), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	String url= "https://"+Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&id&name=YouTube&authenticate=1&account=youtube";
                	// The query after cas_login.php must begin with a token parameter; others may
                	// follow.
                	String pattern = "^.*:\\/\\/.*\\/cas_login.php\\?token=[^&]*(&[^&]*)*$";
                	// Inside the listener, this refers to the listener itself, so the activity is
                	// named as ViewClouds.this for the Intent context.
                	Intent i = new Intent(ViewClouds.this, MyWebViewRegistration.class);
                	i.putExtra("url", url);
                	i.putExtra("mypattern", pattern);
                	i.putExtra("service", "youtube");
                	startActivity(i);
                }
            });
            myAlertDialog.setNeutralButton(getString(R.string.clouds_linkyoutube_moreinformation), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_VIEW with an http URI lets the system pick a browser to handle the
                    // page.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apiblog.youtube.com/2011/10/introducing-google-account-support-and.html"));
                    startActivity(browserIntent);
                }
            });
            myAlertDialog.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            myAlertDialog.show();   
        }
    }
    
   
    
    /**
     * A non-static inner task, because it uses the enclosing activity for its dialogs, its strings
     * and update_cloud_status.
     */
    public class async_update_clouds extends AsyncTask<String, String, HTTPCalls.HTTPResponse> {

        ProgressDialog mydialog;
        
        @Override
        protected void onPreExecute() {
        	// The non-cancelable progress dialog is built on the UI thread and blocks interaction
        	// until onPostExecute dismisses it.
        	mydialog = new ProgressDialog(ViewClouds.this);
            mydialog.setMessage(getString(R.string.viewclouds_update));
            mydialog.setCancelable(false);
            mydialog.show();
        }

        @Override
        public HTTPCalls.HTTPResponse doInBackground(String... params) {
        	// Runs off the UI thread, so no views may be touched here; the dialog is only handed
        	// to request_login.
        	HTTPCalls.HTTPResponse result = HTTPCalls.get_userinfo();
        	// 449: session expired, log in again and retry
        	if(result.responsecode==449){
        		// One login and one retry; a second 449 goes to onPostExecute as a failure.
        		HTTPCalls.request_login(Globals.user_username, Globals.user_password, mydialog);
        		result = HTTPCalls.get_userinfo();
        	}
        	return result;
        }

        @Override
        protected void onPostExecute(HTTPCalls.HTTPResponse result) {
            // Dismissed before branching, so it is gone in both outcomes.
            if (mydialog!=null){
            	mydialog.dismiss();
            }
            if (result.responsecode==200){
            	// The redraw follows the parse, so update_cloud_status sees whatever read_userinfo
            	// stored from this response.
            	ReadResponse.read_userinfo(result.response);
            	update_cloud_status();
            } else {
           		// Any other code, including a second 449, ends here in a non-cancelable alert
           		// whose OK closes this screen, so the user cannot stay on a list that failed to
           		// load.
           		AlertDialog.Builder builder = new AlertDialog.Builder(ViewClouds.this);
            	builder.setTitle(getString(R.string.cloud_ko_alerttitle))
            	.setMessage(getString(R.string.cloud_ko_alertmessage))
            	.setCancelable(false)
            	.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			ViewClouds.this.finish();
            		}
            	});
            	AlertDialog alert = builder.create();
            	if (alert != null){
            		alert.show();
            	}
            }
        }
    }  
    
    /**
     * Unlinks one account by id in the background. type is the service key that onPostExecute
     * matches to update local state.
     */
    public class async_unlink extends AsyncTask<Void, Void, Void> {
    	
        /**
         * Created when the task is constructed, inside a dialog click handler on the UI thread; no
         * message is set on it.
         */
        ProgressDialog mydialog = new ProgressDialog(ViewClouds.this);
        String id;
        String type;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to onPostExecute.
         */
        HTTPCalls.HTTPResponse myresp;
        
        async_unlink(String id, String type)
        {
        	this.id = id;
        	this.type = type;
        }
        @Override
        protected void onPreExecute() {
    		mydialog.setCancelable(false);
    		mydialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	myresp = HTTPCalls.unregistercloud(id);
        	// Handles 449 the same way as the status fetch: log in again and resend the unlink
        	// request once.
        	if (myresp.responsecode==449){
        		HTTPCalls.request_login(Globals.user_username, Globals.user_password, mydialog);
        		myresp = HTTPCalls.unregistercloud(id);
        	}
            return null;
        }
        @Override
        protected void onPostExecute(Void params) {
            if (mydialog!=null){
            	mydialog.dismiss();
            }
            // On 200 the matching Globals status is set to "disabled" without refetching, so
            // update_cloud_status at once drops its check mark and hides its label. The keys
            // facebook and twitter are accepted even though no handler here passes them, and an
            // unknown key changes nothing but still triggers the redraw.
            if (myresp.responsecode==200)
            {
                if (type.equals("box"))
                {
                	Globals.user_boxstatus.state="disabled";
                }
                else if (type.equals("dropbox"))
                {
                	Globals.user_dropboxstatus.state="disabled";
                }
                else if (type.equals("facebook"))
                {
                	Globals.user_facebookstatus.state="disabled";
                }
                else if (type.equals("googledrive"))
                {
                	Globals.user_googledrivestatus.state="disabled";
                }
                else if (type.equals("youtube"))
                {
                	Globals.user_youtubestatus.state="disabled";
                }
                else if (type.equals("twitter"))
                {
                	Globals.user_twitterstatus.state="disabled";
                }
                else if (type.equals("skydrive"))
                {
                	Globals.user_skydrivestatus.state="disabled";
                }
                else if (type.equals("pogoplug"))
                {
                	Globals.user_pogoplugstatus.state="disabled";
                }
                update_cloud_status();
            }
            else
            {
            	// On any other code, the raw response body is shown as a long toast and the local
            	// state is left unchanged.
            	Toast.makeText(ViewClouds.this, myresp.response, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Formats a byte count with one decimal and a unit prefix. With si it uses powers of 1000 and
     * k, M, G and so on; otherwise it uses powers of 1024 with Ki, Mi and so on. Example: 1500000
     * with si gives exp 2, prefix M and "1.5 MB", while 2048 without si gives "2.0 KiB". The
     * decimal separator follows the default locale.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String s;
        // Values below one unit, including zero and negatives, print as plain bytes, such as "999
        // B". This also keeps exp at 1 or more for the charAt(exp-1) below.
        if (bytes < unit) s = bytes + " B";
        else 
        {
            // exp is the floored logarithm in the chosen base, the largest power that fits. The
            // six prefixes reach exa, which covers the largest long in either base (exp 6).
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
            s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        
        return s;
    }


}
