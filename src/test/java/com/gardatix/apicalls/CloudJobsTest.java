/*
 * Drives the cloud and social-account screens end to end against the test server: linking through
 * a played WebView page, unlinking, choosing default clouds, importing videos, moving videos
 * between clouds, and the failures when the session cannot be renewed. Each test logs in a fresh
 * user, builds activities with Robolectric and moves from screen to screen by taking the intent
 * the previous screen started. The helpers find views by text or id, tell whether a status icon
 * shows the check drawable, and wait for or confirm the latest AlertDialog. linkOnServer skips the
 * UI: it calls the server's linking endpoint directly and then reloads the profile into Globals.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Linking, unlinking, default clouds, import from a cloud and transfers between clouds. */
public class CloudJobsTest extends BackendTest {

	/**
	 * The same host and port that pointAppAtServer put in Globals, used for the requests the test
	 * makes itself.
	 */
	static String base() {
		return "https://" + Globals.domain + ":" + Globals.server_port;
	}

	/** Links a service on the server as its linking page does, then reads the profile again. */
	static void linkOnServer(String... services) throws Exception {
		for (String s : services) {
			// The query fields do what the linking page does for the service named; the body is
			// consumed only so the shared client can reuse its connection.
			HttpGet get = new HttpGet(base() + "/set_info.php?type=account&id&name=" + s + "&authenticate=1&account=" + s);
			Globals.httpclient.execute(get).getEntity().consumeContent();
		}
		// Linking changes only the server, so the profile is read again to bring the new account
		// status into Globals for the screens and the assertions.
		assertTrue(ReadResponse.read_userinfo(HTTPCalls.get_userinfo().response));
	}

	/** The activity the given one started, built and set up. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// taken only once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Building with the started intent passes its extras on; setup takes the activity through
		// create, start and resume.
		return Robolectric.buildActivity(cls, i).setup();
	}

	static View withText(View v, String text) {
		// Depth-first search that returns the first view whose text matches exactly, or null when
		// no view in the tree matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void click(Activity a, String text) {
		// performClick returns true only when a click listener ran, so the assert also checks that
		// the view reacts.
		assertTrue(withText(a.getWindow().getDecorView(), text).performClick());
	}

	/** Taps the row that holds the view with this id. */
	static void tapRow(Activity a, int id) {
		// The status icon sits inside the row that carries the listener, so the click goes to its
		// parent.
		assertTrue(((View) a.findViewById(id).getParent()).performClick());
	}

	static boolean checked(Activity a, int id) {
		ImageView v = (ImageView) a.findViewById(id);
		// A missing drawable counts as unchecked; only an icon created from check_icon counts as
		// checked.
		return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.check_icon;
	}

	/** Waits until the screen's progress dialog is gone. */
	static void settle() throws Exception {
		// Also passes when no dialog was ever shown.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static boolean showing(int title) {
		// The title is compared with the text of the string resource, so a different dialog still
		// on screen does not match.
		return dialog() != null && dialog().isShowing() && getString(title).equals(String.valueOf(shadowOf(dialog()).getTitle()));
	}

	static AlertDialog waitForDialog(int title) throws Exception {
		waitFor(() -> showing(title));
		return dialog();
	}

	static void confirm() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the WebView: loads the page the registration screen opened, with the cookies it copied
	 * into the WebView, and hands the app's WebViewClient the callback address the page goes on to.
	 */
	static void playLinkPage(MyWebViewRegistration reg) throws Exception {
		// The WebView may be added after setup, so the test waits until it is the first child of
		// the content view.
		waitFor(() -> ((ViewGroup) reg.findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
		WebView web = (WebView) ((ViewGroup) reg.findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(web).getLastLoadedUrl();
		URLConnection c = new URL(url).openConnection();
		// Sends the cookies the app copied into CookieManager, so the server sees the same session
		// as the app.
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		String page;
		try (InputStream in = c.getInputStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The first href on the page is taken as the callback path; base() makes it absolute
		// before the client sees it.
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		// Robolectric loads no pages, so the test hands the address to the app's client itself;
		// true means the app took the address over.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base() + m.group(1)));
	}

	@Test
	public void cloudIsLinkedThroughItsPageAndUnlinked() throws Exception {
		logIn(register("cld"));
		// Set first, so the test can see a successful link clear it.
		Globals.CloudFull = true;
		Activity tools = Robolectric.buildActivity(Tools.class).setup().get();
		click(tools, "Clouds");
		ActivityController<ViewClouds> clouds = next(tools, ViewClouds.class);
		ViewClouds vc = clouds.get();
		// Waits for the status load's progress dialog to close before reading the icons.
		settle();
		assertFalse(checked(vc, R.id.viewclouds_box_status));

		tapRow(vc, R.id.viewclouds_box_status);
		MyWebViewRegistration reg = next(vc, MyWebViewRegistration.class).get();
		playLinkPage(reg);
		assertEquals("You've been authenticated. Thanks", ShadowToast.getTextOfLatestToast());
		assertFalse(Globals.CloudFull);
		// Linking must also start the NextUpload service and finish the registration screen.
		assertEquals(NextUpload.class.getName(), shadowOf(reg.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(reg.isFinishing());

		// Restarting and resuming makes the screen read the status again, as when the user comes
		// back from the linking screen.
		clouds.pause().stop().restart().resume();
		waitFor(() -> checked(vc, R.id.viewclouds_box_status));
		// A newly linked account reports 0% used, and the usage line becomes visible.
		assertEquals("Used 0%", vc.box_storageuse.getText().toString());
		assertEquals(View.VISIBLE, vc.box_storageuse.getVisibility());

		tapRow(vc, R.id.viewclouds_box_status);
		// Tapping the row of a linked account asks for confirmation before it unlinks.
		confirm();
		waitFor(() -> !checked(vc, R.id.viewclouds_box_status));
		assertEquals(View.GONE, vc.box_storageuse.getVisibility());
		// The profile is reloaded to check that the server itself recorded the unlink, not only
		// the screen.
		assertTrue(ReadResponse.read_userinfo(HTTPCalls.get_userinfo().response));
		assertEquals("disabled", Globals.user_boxstatus.state);
	}

	@Test
	public void socialAccountIsLinkedAndUnlinked() throws Exception {
		logIn(register("soc"));
		Activity tools = Robolectric.buildActivity(Tools.class).setup().get();
		click(tools, "Social networks");
		ActivityController<ViewSocial> social = next(tools, ViewSocial.class);
		ViewSocial vs = social.get();
		settle();

		tapRow(vs, R.id.viewclouds_facebook_status);
		playLinkPage(next(vs, MyWebViewRegistration.class).get());
		social.pause().stop().restart().resume();
		waitFor(() -> checked(vs, R.id.viewclouds_facebook_status));
		assertFalse(checked(vs, R.id.viewclouds_twitter_status));

		tapRow(vs, R.id.viewclouds_facebook_status);
		confirm();
		waitFor(() -> !checked(vs, R.id.viewclouds_facebook_status));
		assertTrue(ReadResponse.read_userinfo(HTTPCalls.get_userinfo().response));
		assertEquals("disabled", Globals.user_facebookstatus.state);
	}

	@Test
	public void defaultCloudsAreSetAndKept() throws Exception {
		logIn(register("def"));
		ViewClouds vc = Robolectric.buildActivity(ViewClouds.class).setup().get();
		settle();
		click(vc, "Default clouds");
		// With no linked accounts the button shows a dialog and opens no screen.
		assertEquals(getString(R.string.clouds_noaccounts_title), shadowOf(dialog()).getTitle().toString());
		assertNull(shadowOf(vc).getNextStartedActivity());

		// Links two clouds directly on the server, so the button now has accounts to offer.
		linkOnServer("box", "dropbox");
		click(vc, "Default clouds");
		DefaultClouds dc = next(vc, DefaultClouds.class).get();
		assertFalse(checked(dc, R.id.defaultclouds_box_storagestatus));
		tapRow(dc, R.id.defaultclouds_box_storagestatus);
		waitFor(() -> checked(dc, R.id.defaultclouds_box_storagestatus));
		tapRow(dc, R.id.defaultclouds_dropbox_streamingstatus);
		waitFor(() -> checked(dc, R.id.defaultclouds_dropbox_streamingstatus));
		// Choosing Dropbox for streaming leaves Box's streaming icon off, so each role holds one
		// account.
		assertFalse(checked(dc, R.id.defaultclouds_box_streamingstatus));

		assertTrue(ReadResponse.read_userinfo(HTTPCalls.get_userinfo().response));
		// The storage choice is read back as user_defaultcloudaccount and the streaming choice as
		// user_defaultsharingaccount, from the server's profile.
		assertEquals(Globals.user_boxstatus.id, Globals.user_defaultcloudaccount);
		assertEquals(Globals.user_dropboxstatus.id, Globals.user_defaultsharingaccount);
	}

	@Test
	public void importScanIsPickedUpStartedAndCancelled() throws Exception {
		logIn(register("imp"));
		linkOnServer("box", "dropbox");
		ViewClouds vc = Robolectric.buildActivity(ViewClouds.class).setup().get();
		settle();
		// The scan is started on the server before the screen opens, so ImportFromCloud has to
		// pick up a job already running.
		assertEquals(200, HTTPCalls.cloud_scan(Globals.user_dropboxstatus.id, "request").responsecode);
		click(vc, getString(R.string.menu_import));
		ImportFromCloud imp = next(vc, ImportFromCloud.class).get();
		Set<String> seen = new HashSet<>();
		// The progress text changes while the screen polls, so every value seen is kept and
		// checked after the final dialog.
		waitFor(() -> {
			seen.add(imp.dropbox_message.getText().toString());
			return showing(R.string.importfromcloud_finished_dialogtitle);
		});
		assertEquals("3 videos were added.", shadowOf(dialog()).getMessage().toString());
		// Either text is accepted, because polling once a second may skip one of the steps.
		assertTrue(seen.toString(), seen.contains("3 videos found") || seen.contains("3 of 3 videos added"));
		dialog().dismiss();
		assertEquals(View.VISIBLE, imp.box_layout.getVisibility());

		// Starting a Box scan hides the Dropbox row; a second tap and confirm cancels the scan,
		// which the cancelled dialog shows.
		tapRow(imp, R.id.importfromcloud_box_status);
		confirm();
		waitFor(() -> imp.active_status == ImportFromCloud.ScanCloudAccountStatus.Requested);
		assertEquals(View.GONE, imp.dropbox_layout.getVisibility());
		tapRow(imp, R.id.importfromcloud_box_status);
		confirm();
		waitForDialog(R.string.importfromcloud_cancelled_dialogtitle);
	}

	@Test
	public void transferIsPickedUpStartedAndCancelled() throws Exception {
		logIn(register("mov"));
		linkOnServer("box", "dropbox");
		ViewClouds vc = Robolectric.buildActivity(ViewClouds.class).setup().get();
		settle();
		// A move requested before the screen opens has to be found and reported as finished.
		assertEquals(200, HTTPCalls.cloud_move("from=" + Globals.user_boxstatus.id + "&to=" + Globals.user_dropboxstatus.id).responsecode);
		click(vc, "Transfer videos");
		TransferVideos tv = next(vc, TransferVideos.class).get();
		assertEquals("Your videos were transferred from Box to Dropbox",
				shadowOf(waitForDialog(R.string.transfervideos_ok_dialogtitle)).getMessage().toString());
		dialog().dismiss();

		// Choosing the second source reverses the direction, so the next transfer goes from
		// Dropbox to Box.
		TransferVideos.spinnerfrom.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		TransferVideos.start.performClick();
		assertEquals("Your videos were transferred from Dropbox to Box",
				shadowOf(waitForDialog(R.string.transfervideos_ok_dialogtitle)).getMessage().toString());
		dialog().dismiss();
		assertEquals(View.VISIBLE, TransferVideos.spinnerfrom.getVisibility());
		assertEquals(View.GONE, TransferVideos.textfrom.getVisibility());

		TransferVideos.start.performClick();
		// Polls the server until the move is running, so the cancel reaches an active job.
		waitFor(() -> HTTPCalls.cloud_move("status=1").response.contains("in_progress"));
		tv.findViewById(R.id.transfervideos_cancel).performClick();
		confirm();
		waitFor(() -> TransferVideos.start.getVisibility() == View.VISIBLE);
		assertEquals(getString(R.string.transfervideos_will), TransferVideos.text.getText().toString());
		assertTrue(HTTPCalls.cloud_move("status=1").response.contains("canceled"));
		assertEquals(View.VISIBLE, TransferVideos.spinnerto.getVisibility());
		assertEquals(View.GONE, TransferVideos.textto.getVisibility());

		// a transfer the server refuses leaves the clouds to be picked again
		assertEquals(200, HTTPCalls.unregistercloud(Globals.user_dropboxstatus.id).responsecode);
		TransferVideos.start.performClick();
		waitFor(() -> TransferVideos.start.getVisibility() == View.VISIBLE);
		assertEquals("Error transferring videos. Please try again", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, TransferVideos.spinnerfrom.getVisibility());
		assertEquals(View.GONE, TransferVideos.loading.getVisibility());
	}

	@Test
	public void eachCloudJobEndsWhenTheSessionCannotBeRenewed() throws Exception {
		logIn(register("ses"));
		linkOnServer("box", "facebook");
		ViewClouds vc = Robolectric.buildActivity(ViewClouds.class).setup().get();
		settle();
		ViewSocial vs = Robolectric.buildActivity(ViewSocial.class).setup().get();
		settle();
		// A wrong stored password together with no cookies means every attempt to renew the
		// session is refused.
		Globals.user_password = "wrong";
		Globals.httpclient.getCookieStore().clear();

		tapRow(vc, R.id.viewclouds_box_status);
		confirm();
		settle();
		// The refused unlink leaves the account checked.
		assertTrue(checked(vc, R.id.viewclouds_box_status));
		assertEquals("Session expired", ShadowToast.getTextOfLatestToast()); // the refusal, not "Account unlinked"
		tapRow(vs, R.id.viewclouds_facebook_status);
		confirm();
		settle();
		assertTrue(checked(vs, R.id.viewclouds_facebook_status));
		assertEquals("Session expired", ShadowToast.getTextOfLatestToast());

		// Each new screen fails its first status load and reports it: an alert on the two account
		// screens, a toast on import and transfer.
		Robolectric.buildActivity(ViewClouds.class).setup();
		waitForDialog(R.string.cloud_ko_alerttitle).dismiss();
		Robolectric.buildActivity(ViewSocial.class).setup();
		waitForDialog(R.string.cloud_ko_alerttitle).dismiss();
		Robolectric.buildActivity(ImportFromCloud.class).setup();
		waitFor(() -> getString(R.string.importfromcloud_status_check_failed_message).equals(ShadowToast.getTextOfLatestToast()));
		Robolectric.buildActivity(TransferVideos.class).setup();
		waitFor(() -> "Session expired".equals(ShadowToast.getTextOfLatestToast()));
		settle();
	}

	static String getString(int id) {
		// Reads strings through the context held in Globals, so no activity is needed.
		return Globals.context.getString(id);
	}
}
