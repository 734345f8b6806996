/*
 * Wraps each server endpoint in a blocking static method that builds an HTTPS URL from
 * Globals.domain and Globals.server_port, sends it through the shared Globals.httpclient and hands
 * back a status code together with the body, a parsed value, an image or a list of viwindow.
 * Transport failures never escape as exceptions: they are folded into the code as -1 or -2,
 * usually paired with one of the two localized strings below, so callers branch on the code alone.
 * getVideos streams the video listing through create_viwindow, get_video writes a download to disk
 * and into Globals.Video_SlowCache, and request_login lazily sets up Globals.mMixpanel and may
 * broadcast an upgrade. Every method does network I/O on the calling thread, which Android rejects
 * on the main thread.
 */
package com.gardatix.apicalls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPCalls {

	/**
	 * Read once when the class is first loaded, so Globals.context must already be set by then;
	 * most methods return it as the body when the request fails with an IOException, pairing it
	 * with code -1 or -2.
	 */
	static String lost = Globals.context.getString(R.string.httpcalls_lostinternet);
	/**
	 * The body paired with protocol failures and other local errors, and with any non-200 reply in
	 * search_vilynxusers.
	 */
	static String  ko = Globals.context.getString(R.string.httpcalls_ko);


	/**
	 * Result of getVideos: mylist is null whenever the server answered with anything but 200, and
	 * responsecode is 0 when the request threw before any status arrived.
	 */
	static class HTTPGetVideosResponse {
		List<viwindow> mylist;
		Integer responsecode;

		public HTTPGetVideosResponse(List<viwindow> mlist, Integer mcode) {
			mylist=mlist;
			responsecode=mcode;
		}
	}

	/**
	 * Result of getImage: image is non-null only after a 200, and can still be null then because
	 * BitmapFactory.decodeStream yields null for bytes it cannot decode.
	 */
	static class HTTPBitmapResponse {
		int responsecode;
		Bitmap image;

		public HTTPBitmapResponse(int myresponsecode, Bitmap myimage) {
			responsecode=myresponsecode;
			image=myimage;
		}
	}

	/**
	 * Common result holder: responsecode is an HTTP status, a local failure code (-1 or -2), or
	 * Globals.HTTPResponseUpdateAPI from request_login; response holds the body text, a parsed
	 * value or a localized message, depending on the method.
	 */
	static class HTTPResponse {
		String response;
		int responsecode;

		public HTTPResponse(int myresponsecode, String myresponse) {
			response=myresponse;
			responsecode=myresponsecode;
		}
		/**
		 * Reads the field from the argument rather than from this instance, logging it on the way,
		 * so any HTTPResponse can be passed in.
		 */
		public String response(HTTPResponse x) {
			Log.d("mylogs", "HTTPResponse, response: " + x.response);
			return x.response;
		}
		/**
		 * Same pattern as response: returns the argument's code, not this instance's.
		 */
		public int responsecode(HTTPResponse x) {
			Log.d("mylogs", "HTTPResponse, responsecode: " + x.responsecode);
			return x.responsecode;
		}
		/**
		 * Replaces the body in place, so a caller can rewrite the text while keeping the code.
		 */
		public void setresponse(String myresp) {
			Log.d("mylogs", "HTTPResponse, setresponse: " + myresp);
			response=myresp;
		}
	}


	/**
	 * Fetches get_info.php without a hash and returns the status with the full body for any code,
	 * 200 or not; only an exception yields -1 with the lost message.
	 */
	public static HTTPResponse get_userinfo() {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_info.php");
		Log.d("mylogs","get_info: https://" + Globals.domain+":"+Globals.server_port+"/get_info.php");
		StringBuilder builder = new StringBuilder();
		try {
			HttpResponse response = Globals.httpclient.execute(httpget);
			int myresponsecode = response.getStatusLine().getStatusCode();
			Log.v("mylogs","get_info responsecode: " + myresponsecode);
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			// No Accept-Encoding is sent here, yet the reply is still unwrapped if the server
			// marks it gzip, so a compressed body is never handed on as raw bytes.
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				content=new GZIPInputStream(content);
			}
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			// readLine drops the line terminators, so a body of two lines "a" and "b" comes back
			// as "ab"; every reader loop below joins lines the same way.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			// Consuming the entity finishes the response so the shared client's connection can be
			// reused by the next call.
			entity.consumeContent();
			return(new HTTPResponse(myresponsecode,builder.toString()));
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// Reached only after an exception, since the try block returns on every normal path.
		return(new HTTPResponse(-1,lost));
	}


	/**
	 * Resolves a hash to a display name: on 200 it returns "full" when that field is non-empty and
	 * "name" otherwise, and null on any other status, on an exception, or on JSON lacking either
	 * key. For example {"name":"nick","full":""} gives "nick", while {"name":"nick","full":"N K"}
	 * gives "N K".
	 */
	public static String get_fullname(String hash) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_info.php?hash="+hash);
		Log.d("mylogs","get_info: https://" + Globals.domain+":"+Globals.server_port+"/get_info.php?hash="+hash);
		String mylog = null;
		StringBuilder builder = new StringBuilder();
		// Requests compression; the Content-Encoding check below unwraps the stream only when the
		// server actually used gzip.
		httpget.addHeader("Accept-Encoding", "gzip");
		try {
			HttpResponse response = Globals.httpclient.execute(httpget);
			int myresponsecode = response.getStatusLine().getStatusCode();
			Log.v("mylogs","get_fullname responsecode: " + myresponsecode);
			if (myresponsecode==200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					content=new GZIPInputStream(content);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				content.close();
				entity.consumeContent();
				try {
					JSONObject jsonObject;
					jsonObject = new JSONObject(builder.toString());
					// getString throws when a key is absent, so both "name" and "full" must be
					// present; a body with only "name" ends in the catch and yields null.
					mylog = jsonObject.getString("name");
					String basename = jsonObject.getString("full");
					if (!basename.equals("")) {
						mylog=basename;
					}
				} catch (JSONException e) {
					mylog = null;
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return mylog;
	}


	/**
	 * Posts the credentials as a form and reads the body for any status. A non-200 returns that
	 * status with the server's text. A 200 is parsed for "hash" and "api": a version mismatch
	 * dismisses the dialog, broadcasts com.package.ACTION_UPDATE and returns
	 * Globals.HTTPResponseUpdateAPI with an empty body, while a match identifies the user in
	 * Mixpanel and returns 200 with the hash as body. A 200 whose body cannot be parsed, or an
	 * exception, ends with -1 and the lost message.
	 */
	public static HTTPResponse request_login(String username, String password, ProgressDialog mydialog) {
		HttpPost httppost = new HttpPost("https://" + Globals.domain+":"+Globals.server_port+"/do_login.php");
		int myresponsecode;
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("applogin", "1"));

		Log.d("mylogs","HTTPCalls. request_login");
		// Mixpanel is created lazily on the first login, with the test or production key chosen by
		// Globals.isTesting; the identify calls further down depend on this instance existing.
		if(Globals.mMixpanel==null) {
			if(Globals.isTesting) {
				Log.d("mylogs","HTTPCalls. Mixpanel test");
				Globals.mMixpanel = MixpanelAPI.getInstance(Globals.context, Globals.MIXPANEL_API_TEST);
			}
			else {
				Log.d("mylogs","HTTPCalls. Mixpanel production");
				Globals.mMixpanel = MixpanelAPI.getInstance(Globals.context, Globals.MIXPANEL_API);
			}	
		}

		try {
			Log.d("mylogs","HTTPCalls. UrlEncodedFormEntity i httppost");
			// If the entity cannot be built the exception is swallowed and the post goes out
			// without a body.
			UrlEncodedFormEntity posit = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(posit);
		} catch (UnsupportedEncodingException e1) {
		}

		StringBuilder builder = new StringBuilder();

		try {
			HttpResponse response = Globals.httpclient.execute(httppost);
			Log.e("mylogs", " "+response);
			myresponsecode = response.getStatusLine().getStatusCode();
			Log.d("mylogs","HTTPCalls. Response to request login is "+myresponsecode);
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			entity.consumeContent();
			if (myresponsecode == 200) { //theoric success
				String mystr = builder.toString();
				if (mystr!=null) {
					try {
						JSONObject jsonObject = new JSONObject(builder.toString());
						String user_hash = jsonObject.getString("hash");
						JSONObject myapi = jsonObject.getJSONObject("api");
						// Both numbers must match exactly, in either direction: a client at 2.3
						// talking to a server at 2.4 or 2.2 is sent to the upgrade path, and the
						// login hash is not returned.
						if (Globals.MajorAPIVersion != myapi.getInt("major") || Globals.MinorAPIVersion != myapi.getInt("minor")) {
							Log.d("mylogs","Detected mandatory upgrade of API to " + myapi.getInt("major") + " : " + myapi.getInt("minor") + " (HTTPCalls.java)");
							// The dialog is optional; getImage passes null when it signs in again
							// in the background.
							if (mydialog != null) mydialog.dismiss();
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.package.ACTION_UPDATE");
							Globals.context.sendBroadcast(broadcastIntent);
							return(new HTTPResponse(Globals.HTTPResponseUpdateAPI,""));
						}
						Log.e("mylogs","HTTPCalls request_login. myresponsecode: "+myresponsecode);
						Log.d("mylogs", "Globals.mMixpanel " + Globals.mMixpanel);
						// Ties both the event stream and the people profile to the username, so
						// later tracking is attributed to this account.
						Globals.mMixpanel.identify(username);
						Globals.mMixpanel.getPeople().identify(username);
						return(new HTTPResponse(myresponsecode, user_hash));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached only when a 200 body failed JSON parsing; control falls out of the try
				// to the final -1 return.
				Log.e("mylogs","HTTPCalls requiest_login. hi ha d'haver un missatge d'error aqui");
			}
			else {
				Log.e("mylogs","HTTPCalls requiest_login. myresponse= "+myresponsecode);
				return new HTTPResponse(myresponsecode, builder.toString());
			}
		}	catch (ClientProtocolException e) {
			Log.e("mylogs","protocol EX"+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("mylogs","IOEX: "+e.getMessage());
			Log.e("mylogs","IOEX: "+e.toString());

		}

		return(new HTTPResponse(-1, lost));
	}


	/**
	 * Returns true only when do_logout.php answers 200; any other status or an exception returns
	 * false, and the body is always discarded.
	 */
	public static Boolean logout() {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/do_logout.php");
		HttpResponse response;
		Boolean mylog = false;
		try {
			response = Globals.httpclient.execute(httpget);
			int myresponsecode = response.getStatusLine().getStatusCode();
			response.getEntity().consumeContent();
			if (myresponsecode != 200) {
				//Oops something went wrong
			} else {
				Log.d("mylogs","User logged out");
				mylog = true;
			}
		} catch (ClientProtocolException e) {
			Log.e("mylogs","protocol EX"+e.getMessage());
		} catch (IOException e) {
			Log.e("mylogs","IO EX"+e.getMessage());
		}
		return mylog;	
	}


	/**
	 * Posts the registration form with both password fields and returns the status with the
	 * server's body for any code; an exception yields -1 with the ko message rather than the lost
	 * one.
	 */
	public static HTTPResponse request_register(String username,String fullname, String password, String password2, String email) {
		HttpPost httppost = new HttpPost("https://" + Globals.domain+":"+Globals.server_port+"/do_register.php");
		int myresponsecode;
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("fullname", fullname));
		nameValuePairs.add(new BasicNameValuePair("password1", password));
		nameValuePairs.add(new BasicNameValuePair("password2", password2));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("appregister", "1"));
		try {
			UrlEncodedFormEntity posit = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(posit);
		} catch (UnsupportedEncodingException e1) {
		}

		StringBuilder builder = new StringBuilder();
		try {
			HttpResponse response = Globals.httpclient.execute(httppost);
			myresponsecode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			entity.consumeContent();
			return(new HTTPResponse(myresponsecode, builder.toString()));
		}catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return(new HTTPResponse(-1, ko));
	}


	/**
	 * An empty id is only logged; the request is still sent with an empty id. A protocol error
	 * returns -1 with an empty body and an IOException returns -2 with the lost message; the reply
	 * body is always discarded.
	 */
	public static HTTPResponse setdefaultcloud(String id, String type) {
		if (id.equals("")) Log.e("mylogs","Error, default storage account not found (HTTPCalls.java)");
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/set_info.php?type="+type+"&id="+id);
		int myresponsecode;
		HTTPResponse myresp;
		try {
			HttpResponse response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			response.getEntity().consumeContent();
			myresp = new HTTPResponse(myresponsecode,"");
		}  catch (ClientProtocolException e) {
			myresp = new HTTPResponse(-1,"");
		} catch (IOException e) {
			myresp = new HTTPResponse(-2,lost);
		}	
		return(myresp);
	}


	/**
	 * params is appended verbatim after the question mark, so the caller must supply an already
	 * formed and encoded query string such as a=1&b=2. Returns the code and body for any status.
	 */
	public static HTTPResponse cloud_move(String params) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/cloud_move.php?"+params);
		int myresponsecode;
		HTTPResponse myresp;
		try {
			HttpResponse response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();

			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			entity.consumeContent();
			myresp = new HTTPResponse(myresponsecode,builder.toString());
		}  catch (ClientProtocolException e) {
			myresp = new HTTPResponse(-1,"");
		} catch (IOException e) {
			myresp = new HTTPResponse(-2,lost);
		}
		return(myresp);
	}


	/**
	 * Unlinks a storage account. A 200 reports the localized success text, any other code passes
	 * the server's body through, and exceptions give -1.
	 */
	public static HTTPResponse unregistercloud(String id) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&delete=1&id="+id);
		int myresponsecode;
		HTTPResponse myresp;
		try {
			HttpResponse response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			// EntityUtils.toString reads the whole body and releases the entity, and it runs
			// before the code check so the connection is freed on both branches.
			String body = EntityUtils.toString(response.getEntity());
			// A refusal carries the server's own text; only a 200 is reported as unlinked.
			myresp = new HTTPResponse(myresponsecode,myresponsecode==200 ? Globals.context.getString(R.string.clouds_unregistered_ok) : body);
		}  catch (ClientProtocolException e) {
			myresp = new HTTPResponse(-1, "e.getMessage");
		} catch (IOException e) {
			// Unlike most sibling methods, an IOException here maps to -1 rather than -2.
			myresp = new HTTPResponse(-1, lost);
		}

		return myresp;
	}


	/**
	 * Asks get_url.php for a playable address. The token is added only when non-null and
	 * non-empty. A non-200 returns that code with an empty body, a 200 returns 200 with the "url"
	 * field as the body, JSON without "url" returns -1 with "Error JSON", and exceptions return -1
	 * with the lost message.
	 */
	public static HTTPResponse get_video_url(String hash, String type, String format, String token) {
		int myresponsecode;
		HttpGet httpget; 
		if (token!=null && !token.equals("")) {
			httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_url.php?hash="+hash+"&type="+type+"&format="+format+"&token="+token);
		}
		else {
			httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_url.php?hash="+hash+"&type="+type+"&format="+format);
		}

		String urliam = "";
		StringBuilder builder = new StringBuilder();
		try {
			HttpResponse response = Globals.httpclient.execute(httpget);
			Log.d("mylogs","Response from get_url"+response);
			myresponsecode = response.getStatusLine().getStatusCode();
			// The entity is consumed before the early return so the connection goes back to the
			// shared client.
			if (myresponsecode != 200) {
				response.getEntity().consumeContent();
				return(new HTTPResponse(myresponsecode,""));
			} else {
				String line;
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				content.close();
				entity.consumeContent();
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(builder.toString());
					urliam = jsonObject.getString("url");
					Log.d("geturl",urliam);
					if (urliam!=null) {
						return(new HTTPResponse(200,urliam));
					}
				} catch (JSONException e) {
					return(new HTTPResponse(-1,"Error JSON"));
				}
			}
		} catch (ClientProtocolException e) {
			Log.e("mylogs","Error protocol EX:"+e.getMessage());
		} catch (IOException e) {
			Log.e("mylogs","Error IOExx:"+e.getMessage());
		}
		return(new HTTPResponse(-1,lost));
	}


	/**
	 * Returns the listing body as plain text, whereas getVideos parses it. addon is appended right
	 * after the .php path, so it must start with "?" when it carries parameters; a non-200 returns
	 * that code with the body "Error".
	 */
	public static HTTPResponse getVideos_backup(String addon) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_videos.php"+addon);

		HttpResponse responseGET;
		StringBuilder builder = new StringBuilder();

		try {
			responseGET = Globals.httpclient.execute(httpget);
			int myresponsecode = responseGET.getStatusLine().getStatusCode();
			Log.d("mylogs","response:"+myresponsecode);
			if (myresponsecode!=200) {
				return(new HTTPResponse(myresponsecode,"Error"));
			} else {
				String line;
				HttpEntity entity = responseGET.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				content.close();
				entity.consumeContent();
				reader.close();
				return(new HTTPResponse(myresponsecode,builder.toString()));
			}
		} catch (ClientProtocolException e) {
			Log.e("mylogs","Error protocol EX:"+e.getMessage());
		} catch (IOException e) {
			Log.e("mylogs","Error IOExx:"+e.getMessage());
		}
		return(new HTTPResponse(-1,lost));
	}


	/**
	 * Flattens one video's JSON arrays into string lists and builds the viwindow. mindex, mmap and
	 * mauth must be non-null; only mshare may be null. Height is ten per map row and width is ten
	 * per character of the last row, so map ["0101","0110","1111"] gives height 30 and width 40.
	 * numvideos counts every index entry, including any that fail to parse.
	 */
	public static viwindow create_viwindow(String mhash, String mtitle, String mowner, String mrcvfrom, String mrecorded, String mreceived, String mprocessed, String mlastrcv, String mlastcached, String mlocation, JSONArray mindex, JSONArray mmap, JSONArray mshare,JSONArray mauth, int twitter_shares, int facebook_shares, String sharemessage, String videopath) {
		ArrayList<String> start_times = new ArrayList<String>();
		ArrayList<String> stop_times = new ArrayList<String>();
		ArrayList<String> start_times_original = new ArrayList<String>();
		ArrayList<String> stop_times_original = new ArrayList<String>();
		ArrayList<String> mapping = new ArrayList<String>();
		ArrayList<String> sharing = new ArrayList<String>();
		ArrayList<String> auth = new ArrayList<String>();
		int numvideos = mindex.length();
		int imagewidth;
		int imageheight = mmap.length()*10;

		// A null share array is replaced by an empty one so the loop below can run over it.
		if (mshare == null || mshare.length()==0) {
			mshare = new JSONArray();
		}

		for (int i = 0; i < mindex.length(); i++) {
			JSONArray onebit_times;
			try {
				// Each index element is itself an array; getString renders it as JSON text, which
				// is parsed back here. It needs at least four values: start, stop, original start
				// and original stop, in that order.
				onebit_times = new JSONArray(mindex.getString(i));
				start_times.add(onebit_times.getString(0));
				stop_times.add(onebit_times.getString(1));
				start_times_original.add(onebit_times.getString(2));
				stop_times_original.add(onebit_times.getString(3));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Width is overwritten on every row, so only the last row's length counts; with an empty
		// map both width and height stay 0.
		imagewidth = 0;
		for (int i = 0; i < mmap.length(); i++) {
			String viwindow_row;
			try {
				viwindow_row = mmap.getString(i);
				imagewidth =  viwindow_row.length()*10;
				mapping.add(viwindow_row);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for (int i = 0; i < mshare.length(); i++) {
			String viwindow_row_share;
			try {
				viwindow_row_share = mshare.getString(i);
				sharing.add(viwindow_row_share);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for (int i = 0; i < mauth.length(); i++) {
			String viwindow_row_auth;
			try {
				viwindow_row_auth = mauth.getString(i);
				auth.add(viwindow_row_auth);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		viwindow myvi = new viwindow(mhash,mtitle,mowner,mrcvfrom,mrecorded,mreceived,mprocessed,mlastrcv,mlastcached,mlocation,numvideos,imagewidth,imageheight,start_times,stop_times,start_times_original,stop_times_original,mapping,auth,sharing,twitter_shares,facebook_shares,sharemessage,videopath);
		return(myvi);
	}


	/**
	 * Streams the get_videos.php listing with a JsonReader instead of loading it whole. Only the
	 * top-level "video" key is read; it must be an array of objects, and every other key is
	 * skipped. Each object fills local fields that default to "", 0 or an empty array, then
	 * create_viwindow turns them into one entry. A non-200 returns a null list with the code, and
	 * an exception returns a null list with code 0.
	 */
	public static HTTPGetVideosResponse getVideos(String addon) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_videos.php"+addon);
		Log.v("mylogs","HTTPCalls, getVideos, httpget a: https://" + Globals.domain+":"+Globals.server_port+"/get_videos.php"+addon);
		httpget.setHeader("Accept-Encoding", "gzip");
		int myresponsecode;

		HttpResponse responseGET;
		JsonReader reader;
		try {
			responseGET = Globals.httpclient.execute(httpget);
			myresponsecode = responseGET.getStatusLine().getStatusCode();
			Log.v("mylogs","HTTPCalls, getVideos, response: "+myresponsecode);
			if (myresponsecode==200) {
				HttpEntity entity = responseGET.getEntity();
				InputStream in = entity.getContent();
				Log.d("mylogs","entity "+entity.toString());
				Header contentEncoding = responseGET.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in); 
					Log.d("mylogs","inputstream "+in.toString());
				}
				// The charset is given explicitly so the listing is decoded as UTF-8 whatever the
				// platform default is.
				reader = new JsonReader(new InputStreamReader(in,"UTF-8"));
				List<viwindow> viwindows = new ArrayList<viwindow>();
				reader.beginObject();
				Log.d("mylogs","reader: "+reader);
				while (reader.hasNext())  {
					String name = reader.nextName();
					Log.v("mylogs","HTTPCalls, getVideos, name: "+name);
					boolean isNull = false;
					// A null value matches none of the branches below, because each requires
					// isNull to be false, so it falls to skipValue, which consumes the null.
					if (reader.peek()==JsonToken.NULL) {
						isNull = true;
					}

					if (name.equals("video") && ! isNull) {

						reader.beginArray();
						while (reader.hasNext())  {
							reader.beginObject();

							String video_hash = "";
							String video_title = "";
							String video_owner = "";
							String video_rcvfrom = "";
							String video_recorded = "";
							String video_received = "";
							String video_location = "";
							String video_processed = "";
							String video_lastrcv = "";
							int facebook_times = 0;
							int twitter_times = 0;

							JSONArray indexjArray = new JSONArray();
							JSONArray proindexjArray = new JSONArray();
							JSONArray mapjArray = new JSONArray();
							JSONArray promapjArray = new JSONArray();
							JSONArray sharejArray = new JSONArray();
							JSONArray authjArray = new JSONArray();

							// Loop over one video's fields; each is handled by name, and any
							// unknown or null one is skipped so the reader stays positioned on the
							// next name.
							while (reader.hasNext())  {
								try {
									name = reader.nextName();
									isNull = false;
									if (reader.peek()==JsonToken.NULL) {
										isNull = true;
									}
									if (name.equals("hash") && ! isNull) {
										video_hash= reader.nextString();
									}
									else if (name.equals("title") && ! isNull) {
										video_title= reader.nextString();
									}
									else if (name.equals("owner") && ! isNull) {
										video_owner = reader.nextString();
									}
									else if (name.equals("rcvfrom") && ! isNull) {
										video_rcvfrom = reader.nextString();
									}
									else if (name.equals("facebook") && ! isNull) {
										// The share counts are read as ints; a non-numeric value
										// throws inside the try and is handled by the catch below.
										facebook_times = reader.nextInt();
									}

									else if (name.equals("twitter") && ! isNull) {
										twitter_times = reader.nextInt();
									}
									else if (name.equals("recorded") && ! isNull) {
										video_recorded = reader.nextString();
									}
									else if (name.equals("received") && ! isNull) {
										video_received = reader.nextString();
									}
									else if (name.equals("processed") && ! isNull) {
										video_processed = reader.nextString();
									}
									else if (name.equals("lastrcv") && ! isNull) {
										video_lastrcv = reader.nextString();
									}
									else if (name.equals("location") && ! isNull) {
										video_location = reader.nextString();
									}
									else if (name.equals("allauth") && ! isNull) {
										authjArray = new JSONArray();
										reader.beginArray();
										while (reader.hasNext())  {
											String authentication= reader.nextString();
											authjArray.put(authentication);
										}
										reader.endArray();
									}
									else if (name.equals("index") && ! isNull) {
										indexjArray = new JSONArray();
										reader.beginArray();
										// Each inner array of numbers is stored as strings via
										// nextDouble, so [0,5,10,15] becomes
										// ["0.0","5.0","10.0","15.0"], the shape create_viwindow
										// later parses back.
										while (reader.hasNext())  {
											JSONArray thisarray = new JSONArray();
											reader.beginArray();
											while (reader.hasNext())  {
												double numero = reader.nextDouble();
												thisarray.put(String.valueOf(numero));
											}
											indexjArray.put(thisarray);
											reader.endArray();
										}
										reader.endArray();
									}
									else if (name.equals("proindex") && ! isNull) {
										proindexjArray = new JSONArray();
										reader.beginArray();
										while (reader.hasNext())  {
											JSONArray thisarray = new JSONArray();
											reader.beginArray();
											while (reader.hasNext())  {
												double numero = reader.nextDouble();
												thisarray.put(String.valueOf(numero));
											}
											proindexjArray.put(thisarray);
											reader.endArray();
										}
										reader.endArray();
									}

									else if (name.equals("map") && ! isNull) {
										mapjArray = new JSONArray();
										reader. beginArray();
										while (reader.hasNext())  {
											String maping= reader.nextString();
											mapjArray.put(maping);
										}
										reader.endArray();
									}
									else if (name.equals("promap") && ! isNull) {
										promapjArray = new JSONArray();
										reader.beginArray();
										while (reader.hasNext())  {
											String promaping= reader.nextString();
											promapjArray.put(promaping);
										}
										reader.endArray();
									}
									else if (name.equals("share") && ! isNull) {
										sharejArray = new JSONArray();
										reader.beginArray();
										while (reader.hasNext())  {
											String sharing= reader.nextString();
											sharejArray.put(sharing);
										}
										reader.endArray();
									}

									else {
										reader.skipValue();
									}
								} catch(Exception e) {
									// On a parse failure the reader tries to skip the current
									// value and carry on with the next field rather than abandon
									// the listing.
									reader.skipValue();
								}
							}
							reader.endObject();
							// Last cached time, share message and video path are passed as empty
							// strings; the share counts go in twitter then facebook order,
							// matching the parameter list.
							viwindow mviwindow = create_viwindow(video_hash, video_title, video_owner, video_rcvfrom, video_recorded, video_received, video_processed, video_lastrcv,"",video_location,indexjArray,mapjArray,sharejArray,authjArray,twitter_times,facebook_times,"","");
							viwindows.add(mviwindow);
						}
						reader.endArray();
					}

					else {
						reader.skipValue();
					}
				}

				// Closing the reader also closes the underlying stream before the entity is
				// consumed.
				reader.endObject();
				reader.close();
				entity.consumeContent();
				return(new HTTPGetVideosResponse(viwindows,myresponsecode));
			} else {
				responseGET.getEntity().consumeContent();
				return(new HTTPGetVideosResponse(null,myresponsecode));	
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("mylogs","Error protocol EX:"+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("mylogs","Error IOExx:"+e.getMessage());
		}
		return(new HTTPGetVideosResponse(null,0));

	}


	/**
	 * Downloads the mp4 into the file whose path is given in video_url, then stores that File in
	 * Globals.Video_SlowCache under hash. A non-200 returns the code with an empty body. A file
	 * shorter than Content-Length is deleted and reported as -1; for example 5,000,000 bytes
	 * expected and 4,200,000 written. Exceptions return -1 with the ko message.
	 */
	public static HTTPResponse get_video(String hash, String video_url, String type, String token) {
		int myresponsecode;
		String filename = video_url;
		String url_string;
		if (token!=null && !token.equals("")) {
			url_string = "https://" + Globals.domain+":"+Globals.server_port+"/get_file.php?format=mp4&type="+type+"&hash="+hash+"&token="+token;
		}
		else {
			url_string = "https://" + Globals.domain+":"+Globals.server_port+"/get_file.php?format=mp4&type="+type+"&hash="+hash;
		}
		HttpGet httpget = new HttpGet(url_string);
		Log.d("mylogs","This is my httpgethttps://" + Globals.domain+":"+Globals.server_port+"/get_file.php?format=mp4&type="+type+"&hash="+hash);
		Log.d("GetViwindowVideoBits", "httpget: https://" + Globals.domain+":"+Globals.server_port+"/get_file.php?format=mp4&type="+type+"&hash="+hash);
		// Zero marks a length not yet known; the catch blocks only delete a file once a real
		// length was received.
		Long entity_length = (long) 0;//Length defaults to 0 in order not to run into trouble
		Long file_length = (long) 0;
		File file = null; 
		
		try {
			HttpResponse response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			if (myresponsecode != 200) {
				return(new HTTPResponse(myresponsecode,""));
			} else { 
				Log.d("mylogs", "Got response from server, everything ok");
				Log.d("GetViwindowVideoBits", "Got response from server, everything ok");
				HttpEntity entity = response.getEntity();
				// getContentLength is -1 when the server sends no length, so the shortness check
				// below then always passes.
				entity_length = entity.getContentLength();
				file = new File(filename);
				BufferedInputStream is = new BufferedInputStream(entity.getContent(),
						Globals.IO_BIG_BUFFER_SIZE);
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file),
						Globals.IO_BIG_BUFFER_SIZE);
				int len;
				byte[] buf = new byte[Globals.IO_BIG_BUFFER_SIZE];
				// read returns -1 at end of stream, which ends the loop; each pass copies at most
				// IO_BIG_BUFFER_SIZE bytes.
				while((len = is.read(buf)) > 0) {
					os.write(buf, 0, len); //(stream, offset in mstream, length to write) 
				}
				Log.d("mylogs","Finished download");
				// Flushing and closing the output before reading file.length makes the size
				// include every buffered byte.
				os.flush();
				os.close();
				is.close();
				entity.consumeContent();
				file_length = file.length();	
				if(file_length < entity_length) {
					//If this happens something is wrong with connection
					file.delete(); //Delete current file, it's incomplete
					Log.e("mylogs", "something went very wrong");
					return (new HTTPResponse(-1,""));
				}
				Globals.Video_SlowCache.put(hash,file);
				Log.d("VideoCache","Storing video on Cache");
				return(new HTTPResponse(myresponsecode,""));
			}
		} catch (ClientProtocolException e) {
			// file_length is only set after a complete copy, so on an exception it is still 0 and
			// the partial file is deleted whenever a positive Content-Length had arrived.
			if (entity_length !=0 && (entity_length>file_length) && file!=null) file.delete();
			httpget.abort();
			Log.e("mylogs","Error"+e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			if (entity_length !=0 && (entity_length>file_length) && file!=null) file.delete(); //Delete current file, it's incomplete 
			httpget.abort();
			Log.e("mylogs","Error"+e.getMessage());
		} finally {
			// Aborting on every exit also releases the connection on the non-200 return, where the
			// entity is never read.
			httpget.abort(); //Aixi cancel·lem la descarrega
		}
		return(new HTTPResponse(-1,ko));
	}


	/**
	 * Sends the delete and returns the server's code with an empty body, discarding the reply; a
	 * protocol error gives -1 with ko and an IOException -2 with lost.
	 */
	public static HTTPResponse delete_video(String hash) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/set_video.php?hash="+hash+"&delete=1");
		Log.d("delete", "Started delete_video from: https://" + Globals.domain+":"+Globals.server_port+"/set_video.php?hash="+hash+"&delete=1");
		int myresponsecode;
		HttpResponse response;
		try {
			response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			response.getEntity().consumeContent();
			Log.d("delete", "Got response from server " + myresponsecode);
		} catch (ClientProtocolException e) {
			Log.e("delete", "Error: protocol EX" + e.getMessage());
			return(new HTTPResponse(-1,ko));
		} catch (IOException e) {
			return(new HTTPResponse(-2,lost));
		}
		return(new HTTPResponse(myresponsecode,""));
	}


	/**
	 * Fetches a jpg and decodes it. With a non-empty token the first request is replaced before
	 * being sent. A 200 returns the decoded bitmap, other codes return that code with no image,
	 * and 449 aborts, signs in again with the stored credentials and returns the default -1 with
	 * no image without retrying, so the caller must ask again. Exceptions also give -1.
	 */
	public static HTTPBitmapResponse getImage(String hash, String type, String token) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_file.php?format=jpg&type="+type+"&hash="+hash);
		Log.d("mylogs","HTTPCalls, getImage, httpget a  https://" + Globals.domain+":"+Globals.server_port+"/get_file.php?format=jpg&type="+type+"&hash="+hash);
		if (token!=null && !token.equals("")) {
			httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_file.php?format=jpg&type="+type+"&hash="+hash+"&token="+token);
			Log.d("mylogs","HTTPCalls, getImage, httpget a  https://" + Globals.domain+":"+Globals.server_port+"/get_file.php?format=jpg&type="+type+"&hash="+hash);
		}
		int myresponsecode;
		HttpResponse response;
		HttpEntity entity;
		Bitmap myimage = null;	
		// Default result, returned after the 449 sign-in and after any exception.
		HTTPBitmapResponse myresp = new HTTPBitmapResponse(-1, null);

		try {
			response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			Log.v("mylogs","HTTPCalls, getImage, response: " + myresponsecode);
			if (myresponsecode != 200) {
				if (myresponsecode == 449) {
					httpget.abort();
					request_login(Globals.user_username, Globals.user_password,null);	//There isn't going to be a progress dialog if it is attempted to resign in
				} else {
					return (new HTTPBitmapResponse(myresponsecode, null)); 
				}
			} else {
				entity = response.getEntity();
				InputStream content = entity.getContent();
				// decodeStream reads the stream itself; its result may be null, and the response
				// keeps code 200 in that case.
				myimage = BitmapFactory.decodeStream(content);
				if (content != null)
					content.close();
				entity.consumeContent();
				myresp = new HTTPBitmapResponse(myresponsecode, myimage);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("mylogs","IOEX Client Protocol" + e.getMessage());
			httpget.abort();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("mylogs","IOEX IOEX " + e.getMessage());
			httpget.abort();
		} catch (Exception e) {
			Log.e("mylogs","This is my exception"+e.getMessage());
			httpget.abort();
		} finally {
			httpget.abort();
		}

		return myresp;   
	}


	/**
	 * Both values are form-encoded with the platform default charset before going into the query,
	 * so spaces become plus signs: "a b" is sent as a+b. Returns the code and body for any status;
	 * -1 with ko or -2 with lost on exceptions.
	 */
	public static HTTPResponse invite_contact(String email, String name) {
		String mname = URLEncoder.encode(name);
		String memail = URLEncoder.encode(email);
		Log.d("mylog","HTTP Request: " + "https://" + Globals.domain+":"+Globals.server_port+"/set_info.php?type=invite&email="+memail+"&name="+mname);
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/set_info.php?type=invite&email="+memail+"&name="+mname);
		HttpResponse response;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();
		HTTPResponse myresp;
		try {
			response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			entity.consumeContent();
			Log.d("search","Invite user response" + myresponsecode + ": " + builder.toString());
			myresp =  new HTTPResponse(myresponsecode,builder.toString());
		} catch (ClientProtocolException e) {
			myresp = new HTTPResponse(-1,ko);
		} catch (IOException e) {
			myresp = new HTTPResponse(-2,lost);
		}
		return myresp;
	}


	/**
	 * Requests get_info.php with both hash and token and returns the code and body for any status;
	 * the log line leaves the token out.
	 */
	public static HTTPResponse get_info_unauthenticated(String hash, String token) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/get_info.php?hash="+hash+"&token="+token);
		Log.d("mylogs","get_info: https://" + Globals.domain+":"+Globals.server_port+"/get_info.php?hash="+hash);
		HttpResponse response;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();
		HTTPResponse myresp;
		try {
			response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			Log.v("mylogs","get_info_unauthenticated responsecode: " + myresponsecode);
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			entity.consumeContent();
			return(new HTTPResponse(myresponsecode,builder.toString()));
		} catch (ClientProtocolException e) {
			myresp = new HTTPResponse(-1,ko);
		} catch (IOException e) {
			myresp = new HTTPResponse(-2,lost);
		}
		return myresp;
	}


	/**
	 * Sends a search as a form post. With filter "" or "hash" the URL has no query; otherwise
	 * filter itself becomes the query string. The match goes in field "hash" when filter is
	 * "hash", otherwise in "find": filter "hash" posts hash=match to get_info.php, filter "type=x"
	 * posts find=match to get_info.php?type=x. A 200 returns the decompressed body; any other code
	 * returns that code with ko.
	 */
	public static HTTPResponse search_vilynxusers(String match, String filter) {
		Log.d("mylogs","Called search_vilynxusers (HTTPCalls.java)");
		HttpPost httppost;
		if (filter.equals("") || filter.equals("hash")) {
			httppost = new HttpPost("https://" + Globals.domain+":"+Globals.server_port+"/get_info.php");
			Log.d("mylogs","get_info: https://" + Globals.domain+":"+Globals.server_port+"/get_info.php");
		}
		else {
			httppost = new HttpPost("https://" + Globals.domain+":"+Globals.server_port+"/get_info.php?"+filter);
			Log.d("mylogs","get_info: https://" + Globals.domain+":"+Globals.server_port+"/get_info.php?"+filter);
		}

		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		httppost.setHeader("Accept-Encoding", "gzip");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		if (filter.equals("hash")) {
			nameValuePairs.add(new BasicNameValuePair("hash",match));
		}
		else {
			nameValuePairs.add(new BasicNameValuePair("find",match));
		}
		try {
			UrlEncodedFormEntity posit = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(posit);
		} catch (UnsupportedEncodingException e) {
			Log.d("mylogs","unsupported encoding problem");
			e.printStackTrace();
		}

		Log.d("mylogs","Here (HTTPCalls.java)");
		HttpResponse response;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();
		try {
			response = Globals.httpclient.execute(httppost);
			myresponsecode = response.getStatusLine().getStatusCode();
			Log.d("mylogs","Response from get_info.php"+myresponsecode+" (HTTPCalls.java)");
			if (myresponsecode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					content=new GZIPInputStream(content);
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				content.close();
				entity.consumeContent();
				return(new HTTPResponse(myresponsecode,builder.toString()));
			}

			else {
				Log.d("mylogs","problem with search gardatix!! (HTTPCalls.java)");
				// The error body is drained so the connection is released, but it is only logged;
				// callers get ko instead.
				builder = new StringBuilder();
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				content.close();
				entity.consumeContent();
				Log.d("search",builder.toString());
				return(new HTTPResponse(myresponsecode,ko));
			}	
		}	catch (ClientProtocolException e) {
			Log.e("mylogs","protocol EX"+e.getMessage());
		} catch (IOException e) {
			Log.e("mylogs","IOEX"+e.getMessage());
		}
		return(new HTTPResponse(-1,ko ));
	}


	/**
	 * A delete sends a GET with delete=1 and only the id. Otherwise the id and name go in the
	 * query and the contacts string is posted as the single form field contact. Both return the
	 * code with the body; a protocol error returns -1 with ko and an IOException -1 with lost.
	 */
	public static HTTPResponse edit_group(String name, String id, String contacts, Boolean delete) {
		HttpGet httpget = null;
		HttpPost httppost = null;

		if (delete) {
			httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/set_info.php?delete=1&type=group&id="+id);
			Log.d("groups","Deleting group");
		}
		else {
			httppost = new HttpPost("https://" + Globals.domain+":"+Globals.server_port+"/set_info.php?type=group&id="+id+"&name="+name);
			Log.d("mylogs","set_info.php?type=group&id="+id+"&name="+name+" (HTTPCalls.java)");
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("contact",contacts));
			try {
				UrlEncodedFormEntity posit = new UrlEncodedFormEntity(nameValuePairs);
				httppost.setEntity(posit);
			} catch (UnsupportedEncodingException e1) {
			}
		}

		HttpResponse response;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();
		try {
			// delete decides which of the two requests was built; the other reference stays null.
			if (delete) {
				response = Globals.httpclient.execute(httpget);
			}
			else {
				response = Globals.httpclient.execute(httppost);
			}
			myresponsecode = response.getStatusLine().getStatusCode();
			Log.d("groups","Response: "+myresponsecode);
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			entity.consumeContent();
			return(new HTTPResponse(myresponsecode,builder.toString()));
		}	catch (ClientProtocolException e) {
			return(new HTTPResponse(-1,ko));
		} catch (IOException e) {
			return(new HTTPResponse(-1,lost));
		}
	}


	/**
	 * On 200 the body is discarded and returned empty; any other code carries the server's text.
	 * Exceptions return -1 with ko or lost.
	 */
	public static HTTPResponse send_friendrequest(String hash, String name) {
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/set_info.php?type=friend&contact="+hash);
		HttpResponse response;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();
		HTTPResponse responsetoreturn;
		try {
			response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			if (myresponsecode !=200) {						//Else success
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				content.close();
				entity.consumeContent();
				responsetoreturn= new HTTPResponse(myresponsecode,builder.toString());
			} else {
				response.getEntity().consumeContent();
				responsetoreturn= new HTTPResponse(myresponsecode,"");
			}

		} catch (ClientProtocolException e) {
			responsetoreturn= new HTTPResponse(-1,ko);
		} catch (IOException e) {
			responsetoreturn= new HTTPResponse(-1,lost);
		}
		return(responsetoreturn);
	}


	/**
	 * action is placed directly in the type parameter, so one method serves every contact action
	 * the server takes by that name. The body is discarded; a non-200 is logged and returned with
	 * an empty body, a protocol error gives -1 and an IOException -2 with lost.
	 */
	public static HTTPResponse answer_friendrequest(String action, String hash, String name) {
		int myresponsecode;
		HTTPResponse responsetoreturn;
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/set_info.php?type="+action+"&contact="+hash);
		StringBuilder builder = new StringBuilder();
		HttpResponse response;
		try {
			response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			response.getEntity().consumeContent();
			if (myresponsecode !=200) {			
				Log.e("mylogs","Error "+action+"ing "+hash+" (HTTPCalls.java)");
			}
			responsetoreturn = new HTTPResponse(myresponsecode,"");
		} catch (ClientProtocolException e) {
			responsetoreturn = new HTTPResponse(-1,"");
		} catch (IOException e) {
			responsetoreturn = new HTTPResponse(-2,lost);
		}
		return responsetoreturn;
	}


	/**
	 * Appends params raw after the hash, so it must already be an encoded query fragment like
	 * a=1&b=2. Returns the code and body for any status; a protocol error gives -1 with ko, an
	 * IOException -2 with lost.
	 */
	public static HTTPResponse set_video(String hash, String params) {
		String paramsencoded;
		try {
			paramsencoded = URLEncoder.encode(params, "UTF-8");
			HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/set_video.php?hash="+hash+"&"+params);
			Log.d("important","https://" + Globals.domain+":"+Globals.server_port+"/set_video.php?hash="+hash+"&"+params);
			HttpResponse response;
			int myresponsecode;
			StringBuilder builder = new StringBuilder();
			try {
				response = Globals.httpclient.execute(httpget);
				myresponsecode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				// The first line is read before the loop so it can be logged next to the code; the
				// loop then appends it and keeps reading.
				line=reader.readLine();
				Log.i("mylogs","HTTPCalls set_video. responsecode: "+myresponsecode+", line: "+line);
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}
				content.close();
				entity.consumeContent();
				return(new HTTPResponse(myresponsecode,builder.toString()));
			} catch (ClientProtocolException e) {
				Log.e("mylogs","Error "+e.getMessage());
				return(new HTTPResponse(-1,ko));
			} catch (IOException e) {
				Log.e("mylogs","Error2 "+e.getMessage());
				return(new HTTPResponse(-2,lost));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return(new HTTPResponse(-1,ko));
		}
	}


	/**
	 * Rewrites the caller's list in place, so share must be mutable. With reshareable true the
	 * current user's hash is put first if absent and the same comma list goes in both share and
	 * auth; otherwise the user's hash is removed and auth is sent empty. For example ["a","b"]
	 * with user "u" becomes "u,a,b" in both fields.
	 */
	public static HTTPResponse share_video(String hash, List<String> share, Boolean reshareable) {
		int myresponsecode;
		String mystr;
		HttpResponse response;
		StringBuilder builder = new StringBuilder();
		HTTPResponse returnthis;

		HttpPost httppost = new HttpPost("https://" + Globals.domain+":"+Globals.server_port+"/set_video.php?hash="+hash);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		List<NameValuePair> nameValuePairs;
		if (reshareable) {
			if (!share.contains(Globals.user_hash)) {
				share.add(0,Globals.user_hash);
			}

			// List.toString gives "[u, a, b]"; stripping the brackets and the space after each
			// comma yields "u,a,b".
			mystr=share.toString();
			mystr=mystr.replace("[", "");
			mystr=mystr.replace("]", "");
			mystr=mystr.replace(", ", ",");
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("share",mystr));
			nameValuePairs.add(new BasicNameValuePair("auth",mystr));
		}

		else {
			if (share.contains(Globals.user_hash)) {
				// remove(Object) drops only the first occurrence, so a hash listed twice leaves
				// one copy.
				share.remove(Globals.user_hash);
			}
			mystr=share.toString();
			mystr=mystr.replace("[", "");
			mystr=mystr.replace("]", "");
			mystr=mystr.replace(", ", ",");
			nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("share",mystr));
			nameValuePairs.add(new BasicNameValuePair("auth",""));
			Log.d("mylogs","My video new share "+share+" and auth  (HTTPCalls.java)");
		}
		try {
			UrlEncodedFormEntity posit = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(posit);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			response = Globals.httpclient.execute(httppost);
			myresponsecode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			entity.consumeContent();
			returnthis = new HTTPResponse(myresponsecode,builder.toString());
		}  catch (ClientProtocolException e) {
			Log.e("mylogs","Error "+e.getMessage() + " (HTTPCalls.java)");
			returnthis = new HTTPResponse(-1,ko);
		} catch (IOException e) {
			returnthis = new HTTPResponse(-2,lost);
		}	
		return returnthis;
	}


	/**
	 * Title and comment are form-encoded; service, hash and cid go in raw. A JSON body with result
	 * true returns the code with "true"; false with a 200 returns 400 with the server's message,
	 * and false with any other code returns that code with "false". A body that is not such JSON
	 * returns the code with the raw text; exceptions give -1 with lost.
	 */
	public static HTTPResponse do_share_video_service(String hash, String cid, String mtitle, String comment, String service) {
		String title = URLEncoder.encode(mtitle);
		HttpGet httpget = new HttpGet("https://" + Globals.domain+":"+Globals.server_port+"/do_share.php?service="+service+"&hash="+hash+"&cid="+cid+"&title="+title+"&comment="+URLEncoder.encode(comment));
		HttpResponse response;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();

		try {
			response = Globals.httpclient.execute(httpget);
			myresponsecode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			String mynot = builder.toString();
			if (builder.toString() != null) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(builder.toString());
					Boolean result = jsonObject.getBoolean("result");
					String myres = jsonObject.getString("message");	 
					Log.d("mylogs","Result: "+result+" and message "+myres+" (HTTPCalls.java)");
					if (result) {
						return(new HTTPResponse(myresponsecode, result.toString()));
					}
					else {
						// Turning a 200 into 400 lets callers treat a refused share like an HTTP
						// error by checking the code alone.
						if (myresponsecode == 200) {
							return(new HTTPResponse(400,myres));
						}
						else {
							return(new HTTPResponse(myresponsecode, result.toString()));
						}
					}
				} catch (JSONException e) {}
			}
			content.close();
			entity.consumeContent();
			return(new HTTPResponse(myresponsecode,mynot));
		}	catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return(new HTTPResponse(-1,lost));
	}


	/**
	 * The message travels in the title query parameter while email and name are posted as form
	 * fields. A 200 with a JSON result returns 200 with "true" or "false", a 200 without one
	 * returns -1, another code returns that code, and exceptions return -1 or -2; the body is
	 * empty apart from the result.
	 */
	public static HTTPResponse share_video_contacts(String hash, String email, String name, String mmessage) {
		String message = URLEncoder.encode(mmessage);
		HttpResponse response;
		HTTPResponse myreturn=null;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();
		HttpPost httppost = new HttpPost("https://" + Globals.domain+":"+Globals.server_port+"/do_share.php?hash="+hash+"&service=email&title="
				+message);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("email",email));
		nameValuePairs.add(new BasicNameValuePair("name",name));
		try {
			UrlEncodedFormEntity posit = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(posit);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			response = Globals.httpclient.execute(httppost);
			myresponsecode = response.getStatusLine().getStatusCode();
			if (myresponsecode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				content.close();
				entity.consumeContent();

				if (builder.toString() != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(builder.toString());
						Boolean result = jsonObject.getBoolean("result");
						return(new HTTPResponse(myresponsecode, result.toString()));
					} catch (JSONException e) {}
				}
				// Reached when the 200 body lacked a boolean result.
				myreturn = new HTTPResponse(-1,"");

			}

			else {
				response.getEntity().consumeContent();
				myreturn = new HTTPResponse(myresponsecode,"");
			}		
		}	catch (ClientProtocolException e) {
			myreturn = new HTTPResponse(-1,"");
		} catch (IOException e) {
			myreturn = new HTTPResponse(-2,"");
		}
		return myreturn;
	}


	/**
	 * cid must be non-null; an empty cid leaves it out, so operation "x" with cid "7" gives
	 * cloud_scan.php?operation=x&cid=7 and with cid "" just cloud_scan.php?operation=x. Posted
	 * with no body; returns the code and body, or -1 with ko and -2 with lost.
	 */
	public static HTTPResponse cloud_scan(String cid, String operation) {
		String url = "https://" + Globals.domain+":"+Globals.server_port+"/cloud_scan.php?operation="+operation;
		if (cid.length()>0) {
			url+="&cid="+cid;
		}
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		HttpResponse response;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();

		try {
			response = Globals.httpclient.execute(httppost);
			myresponsecode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			content.close();
			entity.consumeContent();
			return(new HTTPResponse(myresponsecode, builder.toString()));
		}  catch (ClientProtocolException e) {
			Log.e("cloudscan","Error " + e.getMessage());
			return(new HTTPResponse(-1, ko));
		} catch (IOException e) {
			return(new HTTPResponse(-2, lost));
		}
	}


	/**
	 * Uploads one chunk of a file: reqEntity holds the bytes, and start, end and filelength tell
	 * put_file.php where the chunk sits in the whole. An abort through Globals.request surfaces as
	 * an IOException and returns -2 with the exception text.
	 */
	public static HTTPResponse file_upload(ByteArrayEntity reqEntity, String name, long start, long end, long filelength) {
		reqEntity.setContentType("video/mp4");
		String name_ok = URLEncoder.encode(name);
		HttpPost httppost = new HttpPost("https://" + Globals.domain+":"+Globals.server_port+"/put_file.php?name="+name_ok+"&size="+filelength+"&start="+start+"&end="+end);
		Log.i("mylogs","HTTPCalls, file_upload, https://" + Globals.domain+":"+Globals.server_port+"/put_file.php?name="+name_ok+"&size="+filelength+"&START="+start+"&end="+end);
		Globals.request = httppost; //Assigne the request we are doing to the Global variable in order to be able to abort it if called from outside this method
		httppost.setHeader("Content-Type", "video/mp4");
		httppost.setEntity(reqEntity);
		Log.d("mylogs","reqEntity: " +reqEntity.toString()+", httppost: "+httppost.toString());
		HttpResponse response;
		int myresponsecode;
		StringBuilder builder = new StringBuilder();
		String line;

		try {
			Log.i("mylogs","dins el try");
			response = Globals.httpclient.execute(httppost);
			Log.d("mylogs","HTTPCalls, file_upload, response: "+response.toString());
			myresponsecode = response.getStatusLine().getStatusCode();
			Log.i("mylogs","HTTPCalls, file_upload. myresponsecode= "+myresponsecode);
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				Log.d("mylogs","HTTPCalls, file_upload. Line= "+line);
			}
			reader.close();
			content.close();
			entity.consumeContent();
			Log.i("mylogs","builder.toString()= "+builder.toString());
			return (new HTTPResponse(myresponsecode, builder.toString()));
		} catch (ClientProtocolException e) {

			e.printStackTrace();
			Log.e("mylogs","HTTPCalls, file_upload. exception "+e.getMessage());
			return (new HTTPResponse(-1, ""));

		} catch (IOException e) {                   //If we abort transfer or there is any kind of error...
			Log.d("mylogs", "This is a new -2 message"+e.getMessage()+" (HTTPCalls.java)");
			return (new HTTPResponse(-2, e.getMessage()));
		} catch (NetworkOnMainThreadException e) {
			// Android throws this when the call runs on the main thread; it is reported as -2 like
			// an I/O failure.
			Log.e("mylogs","HTTPCalls, file_upload. NetworkOnMainThreadException "+e.getMessage());
			return (new HTTPResponse(-2, e.getMessage()));
		} catch (Exception e) {
			// Any other runtime failure is also mapped to -2 with its message, so this method
			// never throws to its caller.
			Log.e("mylogs","HTTPCalls, file_upload. exception "+e.getMessage());
			return (new HTTPResponse(-2, e.getMessage()));
		}	
	}



}
