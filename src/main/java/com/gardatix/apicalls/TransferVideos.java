/*
 * Lets the user pick a source and a destination storage service from two spinners, then has the
 * server move videos between them through HTTPCalls.cloud_move and polls that call until the job
 * ends or is canceled. The views, the context and the running tasks sit in static fields so the
 * nested static AsyncTask classes can change the screen from their UI-thread callbacks. onCreate
 * starts read_status, which reads the server's current state and then either hands off to
 * transferVideos_status or cancelVideos_status, or leaves the pickers shown. onClickTransferVideos
 * and onClickCancelVideos launch transferVideos and cancelVideos. Every server call that answers
 * 449 is followed by a login with the stored credentials and one retry.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferVideos  extends BaseActivity implements AdapterView.OnItemSelectedListener
{
	/**
	 * Static so the static nested task classes can reach these views without holding an activity
	 * reference; each onCreate rebinds them to the newest activity's views, so a task that
	 * outlives its activity updates whichever screen was created last.
	 */
	static Button start, cancel;
	static TextView textfrom, textto, text;
	static Spinner spinnerfrom, spinnerto;
	static RelativeLayout loading;
	static Context context;
	/**
	 * Display names of the services whose state is "valid", in the fixed order set by
	 * populate_from_list; the source spinner shows this list.
	 */
	static ArrayList<String> mylist;
	static ActionBar actionbar;
	static transferVideos mytransfer;
	static cancelVideos mycancel;
	
	/**
	 * Binds the views, fills both spinners with the valid services, then starts read_status so the
	 * screen matches any transfer or cancel already running on the server.
	 */
	public void onCreate(Bundle icicle) 
	{
        super.onCreate(icicle);
        
        setContentView(R.layout.transfervideos_layout);
        // Must be set before read_status runs, because every task builds its dialogs and toasts
        // from this static context.
        context=this;	// context
        
        //Change the font
        ViewGroup vg = (ViewGroup)findViewById(R.id.parent);
        Globals.setFontForAllTextViewsInHierarchy(vg);
        
    	// initializations
    	spinnerfrom = (Spinner) findViewById(R.id.from_spinner);
    	spinnerto = (Spinner) findViewById(R.id.to_spinner);
    	textfrom = (TextView) findViewById(R.id.from_text);
    	textto = (TextView) findViewById(R.id.to_text);
    	start = (Button) findViewById(R.id.transfervideos_start);
    	cancel = (Button) findViewById(R.id.transfervideos_cancel);
    	text = (TextView) findViewById(R.id.transfervideos_text);
    	loading = (RelativeLayout) findViewById(R.id.loadingicon);
    	
    	 // populate list and populate spinners
    	mylist = populate_from_list();    	
    	
 		// Each spinner gets its own adapter, although both wrap the same mylist instance until
 		// onItemSelected gives the destination spinner a new adapter.
 		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
 							android.R.layout.simple_dropdown_item_1line, mylist);
 		spinnerfrom.setAdapter(spinnerArrayAdapter);
 		
 		ArrayAdapter<String> otherAdapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_dropdown_item_1line, mylist);
 		spinnerto.setAdapter(otherAdapter);
 		
 		// Only the source spinner listens; the destination list is derived from it, so changing
 		// the destination needs no callback.
 		spinnerfrom.setOnItemSelectedListener(this);
 		
 		// check if a transfer is currently running
 		read_status mytask = new read_status();
 		// Runs before the user can act; read_status shows a progress dialog that can't be
 		// dismissed, so the buttons stay unreachable until the status comes back.
 		mytask.execute();
 		
    	// Actionbar
        actionbar = getSupportActionBar();        
        if (actionbar!= null){
            actionbar.setDisplayHomeAsUpEnabled(true);         
        }              
        
    }// onCreate
	
	
		
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		boolean ret;
		switch (item.getItemId()) 
		{		
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// overridePendingTransition is called right after finish so the custom animation
			// applies to this closing transition.
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
			ret=true;
			break;
		default:
			ret= super.onOptionsItemSelected(item);		            
		}
		return ret;
	}//onOptionsItemSelected
	
	@Override
	public void onResume()
	{
		super.onResume();		
		// The flag is set by transferVideos when its success dialog could not be shown; the cloud
		// names come from the Globals fields saved at that moment.
		if(Globals.transfervideos_showdialog==true)
		{
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);	
	        myAlertDialog.setTitle(context.getString(R.string.transfervideos_ok_dialogtitle));
	        myAlertDialog.setMessage(context.getString(R.string.transfervideos_ok_dialogmessage1) + " " + Globals.transfervideos_dialogfrom +
	        		" " + context.getString(R.string.transfervideos_to) + " " + Globals.transfervideos_dialogto ); 
	        myAlertDialog.setPositiveButton(R.string.dialog_ok, 
	                new DialogInterface.OnClickListener() 
	        {	
	            public void onClick(DialogInterface arg0, int arg1) 
	            {	               
	            }
	        }); 
	        myAlertDialog.show();		
		}
		// Cleared whether or not it was set, so a recorded completion is shown at most once.
		Globals.transfervideos_showdialog=false;
	}

	/**
	 * Rebuilds the destination list without the chosen source. A fresh populate_from_list has the
	 * same order as the source spinner's list, so pos names the same entry in both; for example,
	 * with valid services A, B and C, picking index 1 leaves A and C as destinations.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) 		
	{	
		if (parent.getId()==R.id.from_spinner)
		{		
			ArrayList<String> clouds = populate_from_list();
			clouds.remove(pos);
			spinnerto.setAdapter(new ArrayAdapter(this,android.R.layout.simple_dropdown_item_1line, clouds));
		}
	}	// onItemSelected
	
	public void onClickTransferVideos(View v)
	{
		// Passes display names; the task's constructor maps them to service ids.
		String from=spinnerfrom.getSelectedItem().toString();
		String to=spinnerto.getSelectedItem().toString();
 		mytransfer = new transferVideos(from, to);  
 		mytransfer.execute();
	}//onClickTransferVideos
 	
	public void onClickCancelVideos(View v)
	{
		final String from=spinnerfrom.getSelectedItem().toString();
		final String to=spinnerto.getSelectedItem().toString();
		// Hidden before the dialog appears, so the user cannot tap cancel a second time while the
		// question is open.
		cancel.setVisibility(View.GONE);	//  hide the cancel button
		// dialog
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
        myAlertDialog.setTitle(context.getString(R.string.transfervideos_cancel_dialogtitle));
        myAlertDialog.setMessage(context.getString(R.string.transfervideos_cancel_dialogmessage) 
        						 + " "+from + " " +context.getString(R.string.transfervideos_to)+ " "+to ); 
        myAlertDialog.setPositiveButton(R.string.transfervideos_cancel_ok, 
                new DialogInterface.OnClickListener() 
        
        {	
            public void onClick(DialogInterface arg0, int arg1) 
            {	                
                mycancel = new cancelVideos(from,to);
          		// From HONEYCOMB on, plain execute() runs tasks one at a time on a single
          		// background thread; transferVideos is still polling there, so cancelVideos is put
          		// on the thread pool to run alongside it.
          		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) mycancel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); else mycancel.execute();
            }
        });    	        
        myAlertDialog.setNegativeButton(R.string.transfervideos_cancel_cancel, new DialogInterface.OnClickListener() 
		 {
		        public void onClick(DialogInterface arg0, int arg1) 
		        {        			        	
		        }
		  });
     myAlertDialog.show();
	}//onClickCancelVideos

	
	public void onNothingSelected(AdapterView<?> arg0) {}
		

	/**
	 * Maps a service id back to its display name, checking the five Globals status objects in a
	 * fixed order; returns an empty string when no id matches.
	 */
	public static String get_cloudname(String id)
	{
		String ret="";
		if(Globals.user_boxstatus.id.equals(id))
		{
			ret="Box";
		}
		else if (Globals.user_dropboxstatus.id.equals(id))
		{
			ret="Dropbox";
		}
		else if (Globals.user_googledrivestatus.id.equals(id))
		{
			ret="Google Drive";
		}
		else if (Globals.user_skydrivestatus.id.equals(id))
		{
			ret="SkyDrive";
		}
		else if (Globals.user_pogoplugstatus.id.equals(id))
		{
			ret="Pogoplug";
		}
		return ret;
	}//get_cloudname
	
	
	/**
	 * Builds a new list on each call, so callers may remove entries freely; it is empty when no
	 * service has state "valid".
	 */
	public static ArrayList<String> populate_from_list()
	{
		ArrayList<String> temp= new ArrayList<String>();
		if (Globals.user_boxstatus.state.equals("valid"))
			temp.add("Box");
 		if (Globals.user_dropboxstatus.state.equals("valid"))
 			temp.add("Dropbox");
 		if (Globals.user_googledrivestatus.state.equals("valid"))
 			temp.add("Google Drive");
 		if (Globals.user_skydrivestatus.state.equals("valid"))
 			temp.add("SkyDrive");
 		if (Globals.user_pogoplugstatus.state.equals("valid"))
 			temp.add("Pogoplug");
 		return temp;
	}//populate_from_list
	
	@Override
	public void onPause()
	{
		super.onPause();
	}//onPause
	
	// AsyncTask: cancel request
	static class cancelVideos extends AsyncTask<String, String, HTTPCalls.HTTPResponse> 
	{			
		/**
		 * Service ids resolved from the display names; a name that matches none of the five leaves
		 * its field null.
		 */
		String id_from, id_to, status;
		/**
		 * Fixed wait of 10000 ms between status requests; unlike the transfer tasks, the server
		 * cannot change it.
		 */
		int polling=10000;	// initialize polling
		
		protected cancelVideos(String from, String to)
		{
			if(from.equals("Box"))
			{
				id_from=Globals.user_boxstatus.id;
			}
			else if (from.equals("Dropbox"))
			{
				id_from=Globals.user_dropboxstatus.id;
			}
			else if (from.equals("Google Drive"))
			{
				id_from=Globals.user_googledrivestatus.id;
			}
			else if (from.equals("SkyDrive"))
			{
				id_from=Globals.user_skydrivestatus.id;
			}
			else if (from.equals("Pogoplug"))
			{
				id_from=Globals.user_pogoplugstatus.id;
			}
			
			if(to.equals("Box"))
			{
				id_to=Globals.user_boxstatus.id;
			}
			else if (to.equals("Dropbox"))
			{
				id_to=Globals.user_dropboxstatus.id;
			}
			else if (to.equals("Google Drive"))
			{
				id_to=Globals.user_googledrivestatus.id;
			}
			else if (to.equals("SkyDrive"))
			{
				id_to=Globals.user_skydrivestatus.id;
			}
			else if (to.equals("Pogoplug"))
			{
				id_to=Globals.user_pogoplugstatus.id;
			}			
		}
				
		@Override
		protected void onPreExecute() 
		{
			// Runs on the UI thread before doInBackground, so the label changes as soon as the
			// cancel is confirmed.
			text.setText(context.getString(R.string.transfervideos_cancel));
		}

		//--The parameters correspond to the array of parameters passed to execute()
		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... parameters) 
		{
			// Asks the server to stop the running move; the status polling below starts only if
			// this request ends with 200.
			HTTPCalls.HTTPResponse myresp=HTTPCalls.cloud_move("cancel=1");
			// On a 449 it logs in and retries once.
			if (myresp.responsecode == 449)			// login and try again
			{
				HTTPCalls.request_login(Globals.user_username,Globals.user_password, null);
				myresp=HTTPCalls.cloud_move("cancel=1");
			}
			
			// keep calling until cancel is finished
			status="canceling";
			if(myresp.responsecode==200)
			{
				// Polls until the server reports exactly "canceled"; each 200 answer is followed
				// by a 10-second sleep.
				while (status.equals("canceled")==false)
				{		
					myresp=HTTPCalls.cloud_move("status=1");
					if (myresp.responsecode == 449)			// login and try again
					{
						HTTPCalls.request_login(Globals.user_username,Globals.user_password, null);
						myresp=HTTPCalls.cloud_move("status=1");
					}
					if(myresp.responsecode==200)
					{
						try 
						{	
							JSONObject jsonObject = new JSONObject(myresp.response.toString());
							// On a JSONException, status keeps its old value, so the loop sleeps
							// and asks again.
							status = jsonObject.getString("status");	// check status					
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
						// wait for the polling time
						try 
						{
							Thread.sleep(polling);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}//if
					else
					{
						// A failed status request ends the loop and returns that response, whose
						// body onPostExecute shows in a toast.
						break;
					}
				}//while
			}//if
			return myresp;	
		}//doInBackground		
		
		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) 
		{
			// Restores the pickers only when the last response was 200 and the server said
			// "canceled"; any other result leaves the busy screen and shows the response body.
			if(myresp.responsecode==200 && status.equals("canceled"))
			{
				// transfer is canceled
				start.setVisibility(View.VISIBLE);
            	spinnerfrom.setClickable(true);
            	spinnerto.setClickable(true);
            	loading.setVisibility(View.GONE);
            	cancel.setVisibility(View.GONE);	//hide cancel button
            	spinnerfrom.setVisibility(View.VISIBLE);
            	spinnerto.setVisibility(View.VISIBLE);
            	textfrom.setVisibility(View.GONE);
        		textto.setVisibility(View.GONE);
            	text.setText(context.getString(R.string.transfervideos_will));
			}
			else
			{
				if (context != null)
				{
					// The toast shows the raw response text from the failing call.
					Toast.makeText(context, myresp.response, Toast.LENGTH_LONG).show();
				}				
			}	
		}//onPostExecute
	}//class cancelVideos	
	
	// async task, to read status of cancel, if page refreshes
	// only started by read_status when a cancel is already in progress
	static class cancelVideos_status extends AsyncTask<String, String, HTTPCalls.HTTPResponse> 
	{				
		HTTPCalls.HTTPResponse myresp;
		/**
		 * Starts at "canceling" so doInBackground polls at once instead of skipping the loop.
		 */
		String status="canceling";
		int polling=10000;	// initialize polling
				
		@Override
		protected void onPreExecute() 
		{
			text.setText(context.getString(R.string.transfervideos_cancel));
		}

		//--The parameters correspond to the array of parameters passed to execute()
		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... parameters) 
		{
			// keep calling until cancel is finished		
			while (status.equals("canceled")==false)
			{		
				// Same 449 login-and-retry as the other calls, then the same 10-second wait
				// between polls as cancelVideos.
				myresp=HTTPCalls.cloud_move("status=1");
				if (myresp.responsecode == 449)			// login and try again
				{
					HTTPCalls.request_login(Globals.user_username,Globals.user_password, null);
					myresp=HTTPCalls.cloud_move("status=1");
				}
				if(myresp.responsecode==200)
				{
					try 
					{	
						JSONObject jsonObject = new JSONObject(myresp.response.toString());
						status = jsonObject.getString("status");	// check status					
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
					// wait for the polling time
					try 
					{
						Thread.sleep(polling);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}//if
				else
				{
					break;
				}
			}//while
			return myresp;	
		}//doInBackground		
		
		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) 
		{
			// Same success test and view reset as cancelVideos.onPostExecute.
			if(myresp.responsecode==200 && status.equals("canceled"))
			{
				// transfer is canceled
				start.setVisibility(View.VISIBLE);
            	spinnerfrom.setClickable(true);
            	spinnerto.setClickable(true);
            	loading.setVisibility(View.GONE);
            	cancel.setVisibility(View.GONE);	//hide cancel button
            	// Like cancelVideos, this swaps the fixed labels back to spinners, which read_status
            	// hid when it resumed.
            	spinnerfrom.setVisibility(View.VISIBLE);
            	spinnerto.setVisibility(View.VISIBLE);
            	textfrom.setVisibility(View.GONE);
        		textto.setVisibility(View.GONE);
            	text.setText(context.getString(R.string.transfervideos_will));
			}
			else
			{
				if (context != null)
				{
					Toast.makeText(context, myresp.response, Toast.LENGTH_LONG).show();
				}				
			}	
		}//onPostExecute
	}//class cancelVideos_status
	
	// AsyncTask: new transfer
	static class transferVideos extends AsyncTask<String, String, HTTPCalls.HTTPResponse> 
	{	
		String status, id_from,id_to;
		HTTPCalls.HTTPResponse myresp;
		
		/**
		 * Runs on the caller's thread, which is the UI thread in onClickTransferVideos, so it can
		 * swap the spinners for fixed labels showing the chosen names before the task starts.
		 */
		public transferVideos (String from, String to)
		{	
			textfrom.setText(from);
			textto.setText(to);
			textfrom.setVisibility(View.VISIBLE);
			textto.setVisibility(View.VISIBLE);
			spinnerfrom.setVisibility(View.GONE);
			spinnerto.setVisibility(View.GONE);
			if(from.equals("Box"))
			{
				id_from=Globals.user_boxstatus.id;
			}
			else if (from.equals("Dropbox"))
			{
				id_from=Globals.user_dropboxstatus.id;
			}
			else if (from.equals("Google Drive"))
			{
				id_from=Globals.user_googledrivestatus.id;
			}
			else if (from.equals("SkyDrive"))
			{
				id_from=Globals.user_skydrivestatus.id;
			}
			else if (from.equals("Pogoplug"))
			{
				id_from=Globals.user_pogoplugstatus.id;
			}
			
			if(to.equals("Box"))
			{
				id_to=Globals.user_boxstatus.id;
			}
			else if (to.equals("Dropbox"))
			{
				id_to=Globals.user_dropboxstatus.id;
			}
			else if (to.equals("Google Drive"))
			{
				id_to=Globals.user_googledrivestatus.id;
			}
			else if (to.equals("SkyDrive"))
			{
				id_to=Globals.user_skydrivestatus.id;
			}
			else if (to.equals("Pogoplug"))
			{
				id_to=Globals.user_pogoplugstatus.id;
			}			
		}// transferVideos
		
		@Override
		protected void onPreExecute() 
		{
			// The spinners are also made unclickable, so the pair cannot change while the transfer
			// runs.
			start.setVisibility(View.GONE);	//hide start button
			spinnerfrom.setClickable(false);
            spinnerto.setClickable(false);
            loading.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);		// show cancel button
			text.setText(context.getResources().getString(R.string.transfervideos_are));
		}

		//--The parameters correspond to the array of parameters passed to execute()
		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... parameters) 
		{
			// Set before the start request; the loop below runs only while this is exactly
			// "in_progress".
			status="in_progress";
			// Starts at 0, so the first status request follows the start request with no wait.
			Integer polling = 0;
			// Sends the two resolved ids as a query string, for example "from=<source
			// id>&to=<destination id>".
			myresp=HTTPCalls.cloud_move("from="+id_from+"&to="+id_to);
			if (myresp.responsecode == 449)			// login and try again
			{
				HTTPCalls.request_login(Globals.user_username,Globals.user_password, null);
				myresp=HTTPCalls.cloud_move("from="+id_from+"&to="+id_to);
			}
			
			// now keep calling until its finished
			if(myresp.responsecode==200)
			{
				// Any other status from the server, such as "finished" or "error", ends the loop
				// and is judged in onPostExecute.
				while (status.equals("in_progress"))
				{		
					myresp=HTTPCalls.cloud_move("status=1");
					if (myresp.responsecode == 449)			// login and try again
					{
						HTTPCalls.request_login(Globals.user_username,Globals.user_password, null);
						myresp=HTTPCalls.cloud_move("status=1");
					}
					if(myresp.responsecode==200)
					{
						try 
						{	
							JSONObject jsonObject = new JSONObject(myresp.response.toString());
							status = jsonObject.getString("status");	// check status
							// The server may set the wait between polls; when the key is missing,
							// polling drops back to 0 and the next request follows at once.
							if (jsonObject.has("polling_seconds"))
							{	
								// re-initialise the polling seconds
								polling = jsonObject.getInt("polling_seconds");
							}
							else
							{
								polling = 0;
							}
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
						// wait for the polling time
						try 
						{
							// polling_seconds is in seconds and sleep takes milliseconds; for
							// example, 5 becomes a 5000 ms sleep.
							Thread.sleep(polling*1000);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}//if
					else
					{
						break;
					}
				}//while
			}//if
			return myresp;	
		}//doInBackground		
		
		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) 
		{
			// Success needs both a 200 response and status "finished"; the dialog names the
			// services through get_cloudname, which maps the stored ids back to names.
			if(myresp.responsecode==200 && status.equals("finished"))
			{
				try
				{
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);	
	                myAlertDialog.setTitle(context.getString(R.string.transfervideos_ok_dialogtitle));
	                myAlertDialog.setMessage(context.getString(R.string.transfervideos_ok_dialogmessage1) + " " + get_cloudname(id_from) +
	                			" " + context.getString(R.string.transfervideos_to) + " " + get_cloudname(id_to)); 
	                myAlertDialog.setPositiveButton(R.string.dialog_ok, 
	                        new DialogInterface.OnClickListener() 
	                {	
	                    public void onClick(DialogInterface arg0, int arg1) 
	                    {	               
	                    }
                });                 
                myAlertDialog.show();
				}catch(WindowManager.BadTokenException e) // only when dialog cant be shown (returning to activity).. eg. app pause 
				{
					// Saved in Globals so onResume can show the same message once the activity is
					// visible again.
					Globals.transfervideos_showdialog = true;
					Globals.transfervideos_dialogto = get_cloudname(id_to);
					Globals.transfervideos_dialogfrom = get_cloudname(id_from);
				}// catch
				
				// after dialog, set the inputs in textboxes to clouds spinner
				start.setVisibility(View.VISIBLE);
            	spinnerfrom.setClickable(true);
            	spinnerto.setClickable(true);
            	loading.setVisibility(View.GONE);
            	cancel.setVisibility(View.GONE);	//hide cancel button
            	spinnerfrom.setVisibility(View.VISIBLE);
            	spinnerto.setVisibility(View.VISIBLE);
            	textfrom.setVisibility(View.GONE);
        		textto.setVisibility(View.GONE);
            	text.setText(context.getString(R.string.transfervideos_will));
			}
			else if ((myresp.responsecode==200 && status.equals("error")) || (myresp.responsecode!=200))
			{
				Toast.makeText(context, "Error transferring videos. Please try again", Toast.LENGTH_LONG).show();
				// the clouds can be picked again for a new try
				start.setVisibility(View.VISIBLE);
            	spinnerfrom.setClickable(true);
            	spinnerto.setClickable(true);
            	loading.setVisibility(View.GONE);
            	cancel.setVisibility(View.GONE);	//hide cancel button
            	spinnerfrom.setVisibility(View.VISIBLE);
            	spinnerto.setVisibility(View.VISIBLE);
            	textfrom.setVisibility(View.GONE);
        		textto.setVisibility(View.GONE);
            	text.setText(context.getString(R.string.transfervideos_will));
			}	
		}//onPostExecute
	}//class transferVideos
	
	// AsyncTask: status request
	// started by read_status when the activity is reopened while
	//  a transfer is currently running
	static class transferVideos_status extends AsyncTask<String, String, HTTPCalls.HTTPResponse> 
	{	
		/**
		 * Holds service ids as read from the server, not display names; get_cloudname turns them
		 * into names for the dialog.
		 */
		String status, id_from, id_to;
		HTTPCalls.HTTPResponse myresp;
		/**
		 * Starts at 0 so the first status request is sent without a wait.
		 */
		int polling=0;
		
		public transferVideos_status(String from, String to)	// from id, to id
		{
			id_from=from;
			id_to=to;
			// Set here so the loop in doInBackground runs at least once.
			status="in_progress";
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Puts the screen in the same busy state transferVideos.onPreExecute uses, since this
			// task resumes a transfer started earlier.
			start.setVisibility(View.GONE);	//hide start button
			spinnerfrom.setClickable(false);
            spinnerto.setClickable(false);
            loading.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);		// show cancel button
			text.setText(context.getResources().getString(R.string.transfervideos_are));
		}

		//--The parameters correspond to the array of parameters passed to execute()
		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... parameters) 
		{
			// now keep calling to check status until finishes
			while (status.equals("in_progress"))
			{		
				myresp=HTTPCalls.cloud_move("status=1");
				if (myresp.responsecode == 449)			// login and try again
				{
					HTTPCalls.request_login(Globals.user_username,Globals.user_password, null);
					myresp=HTTPCalls.cloud_move("status=1");
				}
				if(myresp.responsecode==200)
				{
					try 
					{	
						JSONObject jsonObject = new JSONObject(myresp.response.toString());
						status = jsonObject.getString("status");	// check status
						// As in transferVideos, the server's polling_seconds sets the next wait,
						// and a missing key means no wait.
						if (jsonObject.has("polling_seconds"))
						{	
							// re-initialise the polling seconds
							polling = jsonObject.getInt("polling_seconds");
						}
						else
						{
							polling = 0;
						}
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
					// wait for the polling time
					try 
					{
						Thread.sleep(polling*1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}//if
				else
				{
					break;
				}
			}//while
			return myresp;	
		}//doInBackground		
		
		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) 
		{
			// Same success and error tests as transferVideos.onPostExecute, but the dialog is
			// built only when context is non-null and is not wrapped in a BadTokenException catch.
			if(myresp.responsecode==200 && status.equals("finished"))
			{
				if (context != null)
				{
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);	
			        myAlertDialog.setTitle(context.getString(R.string.transfervideos_ok_dialogtitle));
			        myAlertDialog.setMessage(context.getString(R.string.transfervideos_ok_dialogmessage1) + " " + get_cloudname(id_from) +
			        			" " + context.getString(R.string.transfervideos_to) +" "+ get_cloudname(id_to)); 
			        myAlertDialog.setPositiveButton(R.string.dialog_ok, 
			                new DialogInterface.OnClickListener() 
			        {	
			            public void onClick(DialogInterface arg0, int arg1) 
			            {	               
			            }
			        }); 
			        myAlertDialog.show();
				}// if
				// after dialog, set the inputs in textboxes to clouds spinner
				start.setVisibility(View.VISIBLE);
            	spinnerfrom.setClickable(true);
            	spinnerto.setClickable(true);
            	loading.setVisibility(View.GONE);
            	cancel.setVisibility(View.GONE);	//hide cancel button
            	spinnerfrom.setVisibility(View.VISIBLE);
            	spinnerto.setVisibility(View.VISIBLE);
            	textfrom.setVisibility(View.GONE);
        		textto.setVisibility(View.GONE);
            	text.setText(context.getString(R.string.transfervideos_will));
			}
			else if ((myresp.responsecode==200 && status.equals("error")) || (myresp.responsecode!=200))
			{
				Toast.makeText(context, "Error transferring videos. Please try again", Toast.LENGTH_LONG).show();
				// the clouds can be picked again for a new try
				start.setVisibility(View.VISIBLE);
            	spinnerfrom.setClickable(true);
            	spinnerto.setClickable(true);
            	loading.setVisibility(View.GONE);
            	cancel.setVisibility(View.GONE);	//hide cancel button
            	spinnerfrom.setVisibility(View.VISIBLE);
            	spinnerto.setVisibility(View.VISIBLE);
            	textfrom.setVisibility(View.GONE);
        		textto.setVisibility(View.GONE);
            	text.setText(context.getString(R.string.transfervideos_will));
			}	
		}//onPostExecute
	}//class transferVideos_status
	
	// AsyncTask: status request
	// reads the current transfer status when the activity is created
	static class read_status extends AsyncTask<String, String, HTTPCalls.HTTPResponse> 
	{	
		HTTPCalls.HTTPResponse myresp;
		ProgressDialog mydialog;
				
		@Override
		protected void onPreExecute() 
		{
            // Not cancelable, so the user waits for the status read; onPostExecute dismisses it
            // before doing anything else.
            mydialog = new ProgressDialog(context);
    		mydialog.setTitle("Reading current transfer status");
    		mydialog.setCancelable(false);
    		mydialog.show();
		}
		
		//--The parameters correspond to the array of parameters passed to execute()
		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... parameters) 
		{	
					// Sends a single status request with the usual 449 login and retry; there is
					// no polling here.
					myresp=HTTPCalls.cloud_move("status=1");
					if (myresp.responsecode == 449)			// login and try again
					{
						HTTPCalls.request_login(Globals.user_username,Globals.user_password, mydialog);
						myresp=HTTPCalls.cloud_move("status=1");
					}
			return myresp;
		}//doInBackGround		
		
		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) 
		{
			if (mydialog != null)
 			{
 				mydialog.dismiss();
 			}
			if(myresp.responsecode==200)
			{
            	JSONObject jsonObject;
    			String status="";
    			// Defaults are empty strings, so a response without "from" or "to" keys fails the
    			// id test below.
    			String from_id="", to_id="", from_name="", to_name="";
    			try 
    			{
    				// check current status
    				jsonObject = new JSONObject(myresp.response.toString());
    				status = jsonObject.getString("status");
    				if (jsonObject.has("from"))
    				{
    					from_id= jsonObject.getString("from");
    				}
    				if (jsonObject.has("to"))
    				{
    					to_id= jsonObject.getString("to");
    				}
    			
    			Log.d("transfer", "Transferring from "+from_id+" to "+to_id);
    			// if from and to ids are not empty then still in transferring process
    			if ((from_id.equals("") == false) && (to_id.equals("") == false) && 
    					((status.equals("in_progress") || status.equals("canceling"))))
    			{
    				from_name = get_cloudname(from_id);
    				to_name = get_cloudname(to_id);
    				textfrom.setText(from_name);
        			textto.setText(to_name);
        			textfrom.setVisibility(View.VISIBLE);
        			textto.setVisibility(View.VISIBLE);
        			spinnerfrom.setVisibility(View.GONE);
        			spinnerto.setVisibility(View.GONE);
        			loading.setVisibility(View.VISIBLE);	// keep rotating
            	}
    			
				// A cancel already under way hides both buttons and hands the polling to
				// cancelVideos_status, which restores them when the server reports "canceled".
				if (status.equals("canceling"))
				{
					cancel.setVisibility(View.GONE);
					start.setVisibility(View.GONE);
					cancelVideos_status mycancel = new cancelVideos_status();
            		mycancel.execute();
				}
				else if (status.equals("in_pogress") || status.equals("in_progress"))
				{
					start.setVisibility(View.GONE);
            		cancel.setVisibility(View.VISIBLE);
					transferVideos_status mynew = new transferVideos_status(from_id, to_id);
					mynew.execute();
				}
	            else	// else finished/idle, show everything
	            {
	            	textfrom.setVisibility(View.GONE);
	    			textto.setVisibility(View.GONE);
	    			spinnerfrom.setVisibility(View.VISIBLE);
	    			spinnerto.setVisibility(View.VISIBLE);
	            }        				
    			} catch (JSONException e) 
    			{
    				// A malformed response leaves the screen in its layout state; the listener
    				// below is still set.
    				e.printStackTrace();
    			}
			}
			else
			{
				// The toast shows the raw response text of the failed status request.
				Toast.makeText(context, myresp.response, Toast.LENGTH_LONG).show();
			}	
			// context is the activity set in onCreate, which implements OnItemSelectedListener, so
			// the cast holds; the source listener is set again after the status has been applied.
			spinnerfrom.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) context);
		}//onPostExecute
	}//class read_status
}//class TransferVideos
