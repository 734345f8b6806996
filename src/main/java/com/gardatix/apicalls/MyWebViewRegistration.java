/*
 * Connects a cloud or social service to the user's account through a web sign-in page. It reads
 * the page URL, a regex and a service key from the launching intent, logs in over HTTP in the
 * background, copies the resulting session cookies into the WebView cookie store and then shows
 * the page. When a navigated URL matches the regex, sign-in counts as done: the upload service is
 * started and the screen closes.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;

public class MyWebViewRegistration extends BaseActivity {
	
	Context context;
	String url = "";
	String mypattern = "";
	String service = "";
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.webview);
		context = this;
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			url = extras.getString("url");
			mypattern = extras.getString("mypattern");
			service = extras.getString("service");
			// All three extras are needed; if any is missing the cloud list opens instead and this
			// screen stays behind it.
			if(url != null && service != null && mypattern != null){
				registerCloud mytask = new registerCloud(url, mypattern, service);
				mytask.execute();
			}
			else {
				Intent i = new Intent(Home.context, ViewClouds.class);
				startActivity(i);
			}
		}
	}
	public class registerCloud extends AsyncTask<Void, Void, Void> {
		HTTPCalls.HTTPResponse myresp;
		Boolean result = false;
		String url, pattern, service; 
		registerCloud(String myurl, String mypattern, String myservice) {
			url = myurl;
			pattern = mypattern;
			service = myservice;
		}    
		@Override
		protected Void doInBackground(Void... params) {
	    	// With neither wifi nor mobile data the login is skipped, myresp stays null and
	    	// onPostExecute shows the connection error.
	    	if (Globals.wifi || Globals.mobile) {
	    		myresp = HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
	    	}
			return null;

		}
		@Override
		protected void onPostExecute(Void params) {
			if (myresp != null && myresp.responsecode == 200) {
				List<Cookie> cookies = Globals.httpclient.getCookieStore().getCookies();
				CookieSyncManager.createInstance(MyWebViewRegistration.this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeSessionCookie();
				SystemClock.sleep(100);
				// Each HttpClient cookie is rewritten as name=value; domain=... for the server's
				// https root, so the WebView sends the same session as the login request.
				if (!cookies.isEmpty()) {
					cookieManager.removeAllCookie();
			        for(Cookie cookie : cookies) {
			        	Cookie sessionInfo = cookie;
			        	String cookieString = sessionInfo.getName() + "=" + sessionInfo.getValue() + "; domain=" + sessionInfo.getDomain();
			        	cookieManager.setCookie("https://"+Globals.domain+":"+Globals.server_port+"/", cookieString);
			        	CookieSyncManager.getInstance().sync();
			        }
				}
				WebView webview = new WebView(MyWebViewRegistration.this);
				webview.getSettings().setJavaScriptEnabled(true);
				webview.getSettings().setBuiltInZoomControls(true);
				webview.setWebViewClient(new WebViewClient() {
					@Override
	    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    				view.loadUrl(url);
	    				// mypattern here is the activity's field, same value as the task's
	    				// pattern; it is compiled anew per navigation and matched anywhere in the
	    				// URL via find().
	    				Pattern p = Pattern.compile(mypattern);
	    				Matcher m = p.matcher(url);
	    				if(m.find()) {
	    					Toast.makeText(MyWebViewRegistration.this, "You've been authenticated. Thanks", Toast.LENGTH_SHORT).show();
	    					// Clearing CloudFull lets NextUpload, started below, go on to start
	    					// uploading.
	    					Globals.CloudFull = false;
	    					if (service.equals("facebook")) Globals.mMixpanel.track("Connect to Facebook", null);
	    					else if(service.equals("twitter")) Globals.mMixpanel.track("Connect to Twitter", null);
	    					else if(service.equals("googledrive")) Globals.mMixpanel.track("Connect to Google Drive", null);
	    					else if(service.equals("skydrive")) Globals.mMixpanel.track("Connect to SkyDrive", null);
	    					else if(service.equals("dropbox")) Globals.mMixpanel.track("Connect to Dropbox", null);
	    					else if(service.equals("box")) Globals.mMixpanel.track("Connect to Box", null);
	    					else if(service.equals("youtube")) Globals.mMixpanel.track("Connect to YouTube (Private)", null);
	    					Intent i = new Intent(Globals.context, NextUpload.class);
	    					Globals.context.startService(i);
	    					MyWebViewRegistration.this.finish();
	    					return true;
	    				}

	    				return true;
	    			}
	    		});
				webview.loadUrl(url);
				setContentView(webview);
			} else {
				Toast.makeText(MyWebViewRegistration.this, getString(R.string.connection_ko),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
