/*
 * Drives each kind of share as a user would and checks the result in three places: Home's cache,
 * the local database, and other users' lists on the server. The helpers chain together. player
 * fills Home's cache from the server so the Player can find the hash, share opens the Share screen
 * from the Player, and inList and stored read the outcome remotely and locally. inList logs in as
 * the user it reads for, so a test that acts as the owner afterwards must log back in.
 */
package com.gardatix.apicalls;

import static com.gardatix.apicalls.CloudJobsTest.checked;
import static com.gardatix.apicalls.FriendsJobsTest.request;
import static com.gardatix.apicalls.PlaybackJobsTest.clip;
import static com.gardatix.apicalls.PlaybackJobsTest.hashOf;
import static com.gardatix.apicalls.PlaybackJobsTest.shows;
import static com.gardatix.apicalls.PlaybackJobsTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing from the Player's share item: all friends, chosen friends and groups, resharing, social networks, e-mail. */
public class SharingJobsTest extends BackendTest {

	/**
	 * Contact globals and the fake contacts provider are emptied and registered again, so contact
	 * rows added by one test never reach the next.
	 */
	@Before
	public void newInstall() {
		Globals.user_contactemails.clear();
		Globals.user_contactnames.clear();
		FriendsJobsTest.Contacts.rows.clear();
		Robolectric.setupContentProvider(FriendsJobsTest.Contacts.class, ContactsContract.AUTHORITY);
	}

	/** Reads the user's videos as Home does and opens the video on the Player screen. */
	static Player player(String hash) {
		// The Player looks its video up in Home's cache by hash. The cache is therefore filled,
		// keyed by hash, from the current session's server list before the screen is built.
		for (viwindow v : HTTPCalls.getVideos("").mylist) Globals.home_viwindowCache.put(v.read_hash(), v);
		return Robolectric.buildActivity(Player.class, new Intent().putExtra("hash", hash)).setup().get();
	}

	/** The Player's share item, which must show, and the Share screen it opens. */
	static Share share(String hash) throws Exception {
		Player p = player(hash);
		// The share item must be visible before it is clicked. The Share screen is then built from
		// the intent that started yields for the Player.
		assertTrue(shows(p.getWindow().getDecorView(), R.id.player_menu_share));
		shadowOf(p).clickMenuItem(R.id.player_menu_share);
		return Robolectric.buildActivity(Share.class, started(p, Share.class)).setup().get();
	}

	/** The video in the user's list from the server, or null. */
	static viwindow inList(String user, String hash) {
		// Logging in switches the session to user. The caller stays logged in as that user
		// afterwards and must log in again to act as anyone else.
		logIn(user);
		for (viwindow v : HTTPCalls.getVideos("").mylist) if (v.read_hash().equals(hash)) return v;
		return null;
	}

	/**
	 * Reads the local database rather than Home's cache, to show that an outcome was saved on the
	 * device. Returns null when the hash is absent.
	 */
	static viwindow stored(String hash) {
		for (viwindow v : Globals.db.getAllViwindows("")) if (v.read_hash().equals(hash)) return v;
		return null;
	}

	static boolean ticked(ListView list, int row) {
		// Idling the main looper first lets the adapter's posted updates reach the row. A row
		// counts as ticked only if its check image was created from check_icon; an empty or
		// different drawable means unticked.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView check = (ImageView) list.getChildAt(row).findViewById(R.id.friends_rowlayout_check);
		return check.getDrawable() != null && shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.check_icon;
	}

	static void tap(ListView list, int row) {
		// Idles first so the row's child view is in place, then clicks with the row number as both
		// position and id.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(row), row, row);
	}

	static String text(int id) {
		return Globals.context.getString(id);
	}

	@Test
	public void allFriendsRowSharesWithEveryFriendAndUnsharesAgain() throws Exception {
		String owner = register("al"), one = register("al"), two = register("al");
		request(one, owner, true);
		request(two, owner, true);
		String ownerHash = hashOf(owner);
		String hash = upload(clip(30));
		final Share s = share(hash);
		// A fresh upload starts unticked. The tap raises a confirmation dialog, accepted by its
		// title, and the tick appears once the share has gone through.
		assertFalse(checked(s, R.id.share_allfriends_status));
		s.share_allfriends.performClick();
		accept(text(R.string.sharevideo_all_dialogtitle));
		waitFor(() -> checked(s, R.id.share_allfriends_status));
		// While the video is shared with all friends, the chosen-friends row is disabled. The
		// share list must be identical in Home's cache and the local database.
		assertFalse(s.share_friends.isEnabled());
		assertEquals(Arrays.asList("2"), Globals.home_viwindowCache.get(hash).read_share());
		assertEquals(Arrays.asList("2"), stored(hash).read_share());
		assertEquals(ownerHash, inList(one, hash).rcvfrom);
		assertEquals(ownerHash, inList(two, hash).rcvfrom);

		// inList left the session as two, so the owner logs back in before unsharing.
		logIn(owner);
		s.share_allfriends.performClick();
		accept(text(R.string.unsharevideo_all_dialogtitle));
		// Unsharing reverses everything: the tick clears, the friends row is enabled again, the
		// stored list empties and the friend no longer has the video.
		waitFor(() -> !checked(s, R.id.share_allfriends_status));
		assertTrue(s.share_friends.isEnabled());
		assertTrue(stored(hash).read_share().isEmpty());
		assertNull(inList(one, hash));
	}

	@Test
	public void chosenFriendsAndGroupsAreTickedAndReceiveTheVideo() throws Exception {
		// Only three goes into the group, so three can receive the video only through it.
		String owner = register("sf"), one = register("sf"), two = register("sf"), three = register("sf");
		for (String f : new String[] {one, two, three}) request(f, owner, true);
		String oneHash = hashOf(one), twoHash = hashOf(two), threeHash = hashOf(three);
		logIn(owner);
		// edit_group creates the group on the server. Logging in again reloads user_groups, whose
		// first key is taken as the group's id.
		assertEquals(200, HTTPCalls.edit_group("Team", "", threeHash, false).responsecode);
		logIn(owner);
		String team = Globals.user_groups.keySet().iterator().next();
		String hash = upload(clip(30));
		Share s = share(hash);
		s.share_friends.performClick();
		final ShareSelectedFriends sel = Robolectric.buildActivity(ShareSelectedFriends.class, started(s, ShareSelectedFriends.class)).setup().get();
		final ListView list = sel.listViewfriends;
		// The group comes first, then the friends in the order they were added, so rows 0 to 3 are
		// team, one, two and three.
		assertEquals(Arrays.asList(team, oneHash, twoHash, threeHash), sel.listhashes);
		final ImageView photo = (ImageView) list.getChildAt(1).findViewById(R.id.friends_rowlayout_icon);
		// Names and photos arrive asynchronously. The wait ends when row 1 shows one's full name
		// and a photo other than the placeholder bitmap.
		waitFor(() -> ("Full " + one).contentEquals(((TextView) list.getChildAt(1).findViewById(R.id.friends_rowlayout_label)).getText())
				&& !((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(Globals.mPlaceHolderBitmapUser));
		assertEquals("Team", ((TextView) list.getChildAt(0).findViewById(R.id.friends_rowlayout_label)).getText().toString());
		ImageView groupIcon = (ImageView) list.getChildAt(0).findViewById(R.id.friends_rowlayout_icon);
		assertEquals(R.drawable.tools_menugroups_selector, shadowOf(groupIcon.getDrawable()).getCreatedFromResId());
		// Ticks one, the group and two, then unticks two, which leaves rows 0 and 1 ticked.
		tap(list, 1);
		tap(list, 0);
		tap(list, 2);
		assertTrue(ticked(list, 2));
		tap(list, 2);
		assertFalse(ticked(list, 2));
		assertTrue(ticked(list, 0) && ticked(list, 1));
		shadowOf(sel).clickMenuItem(R.id.menu_share);
		waitFor(() -> sel.isFinishing());
		// The stored list follows tick order, not row order: row 1 was tapped before row 0, so one
		// comes before the group.
		assertEquals(Arrays.asList(oneHash, team), stored(hash).read_share());
		// The owner's hash is read now, before inList switches sessions.
		String ownerHash = Globals.user_hash;
		assertEquals(ownerHash, inList(one, hash).rcvfrom);
		assertEquals(ownerHash, inList(three, hash).rcvfrom);
		assertNull(inList(two, hash));
	}

	@Test
	public void theOwnerLetsFriendsReshareAndAReceiverPassesTheVideoOn() throws Exception {
		String owner = register("rs"), receiver = register("rs"), third = register("rs");
		request(receiver, owner, true);
		request(third, receiver, true);
		String receiverHash = hashOf(receiver), thirdHash = hashOf(third);
		logIn(owner);
		String hash = upload(clip(30));
		// The owner first shares directly with receiver, so receiver has the video to pass on.
		assertEquals(200, HTTPCalls.share_video(hash, new ArrayList<String>(Arrays.asList(receiverHash)), false).responsecode);
		final Share s = share(hash);
		assertFalse(checked(s, R.id.share_reshare_status));
		// The reshare tick is saved on the server, so a Share screen opened afresh must also show
		// it ticked.
		s.share_reshare.performClick();
		waitFor(() -> checked(s, R.id.share_reshare_status));
		assertTrue(checked(share(hash), R.id.share_reshare_status)); // as the server has it now

		logIn(receiver);
		Share r = share(hash);
		// The reshare row is hidden on the receiver's screen, while the owner's screen showed it.
		assertEquals(View.GONE, r.share_reshare.getVisibility());
		r.share_friends.performClick();
		final ShareSelectedFriends sel = Robolectric.buildActivity(ShareSelectedFriends.class, started(r, ShareSelectedFriends.class)).setup().get();
		// The third user's row is found by hash in listhashes, not by a fixed index.
		tap(sel.listViewfriends, sel.listhashes.indexOf(thirdHash));
		shadowOf(sel).clickMenuItem(R.id.menu_share);
		waitFor(() -> sel.isFinishing());

		// inList leaves third logged in, so the Player below opens the video as third.
		viwindow got = inList(third, hash);
		assertEquals(receiverHash, got.rcvfrom);
		assertTrue(got.is_reshared());
		final Player p = player(hash);
		waitFor(() -> p.player_rcvfromname.getText().toString().endsWith("Full " + receiver)); // "via " only for a sender known before
	}

	@Test
	public void socialRowsLeadToLinkingThenPostTheMessageAndCount() throws Exception {
		logIn(register("so"));
		String hash = upload(clip(30));
		final Share s = share(hash);
		// A 12-character message must leave 88 on the counter.
		s.message.setText("Look at this");
		assertEquals("88 characters remaining", s.counter.getText().toString());
		// Facebook is not linked yet, so the tap raises the no-facebook dialog, and accepting it
		// leads to ViewSocial.
		s.share_facebook.performClick();
		accept(text(R.string.sharevideo_nofacebook_dialogtitle));
		ActivityController<ViewSocial> social = CloudJobsTest.next(s, ViewSocial.class);
		CloudJobsTest.settle();
		// Each network is linked in turn by tapping its row and playing through the registration
		// page that opens.
		for (int row : new int[] {R.id.viewclouds_facebook_status, R.id.viewclouds_twitter_status}) {
			CloudJobsTest.tapRow(social.get(), row);
			CloudJobsTest.playLinkPage(CloudJobsTest.next(social.get(), MyWebViewRegistration.class).get());
		}
		// Cycling ViewSocial through pause, stop, restart and resume makes it read both statuses
		// again, and both must then show as linked.
		social.pause().stop().restart().resume();
		waitFor(() -> checked(social.get(), R.id.viewclouds_twitter_status) && checked(social.get(), R.id.viewclouds_facebook_status));

		// Once linked, each tap raises the share dialog, and accepting it ticks the row.
		s.share_facebook.performClick();
		accept(text(R.string.sharevideo_facebook_dialogtitle));
		waitFor(() -> checked(s, R.id.share_facebook_status));
		s.share_twitter.performClick();
		accept(text(R.string.sharevideo_twitter_dialogtitle));
		waitFor(() -> checked(s, R.id.share_twitter_status));
		// The local copy keeps the message. Both counts must be 1 locally and also on the server,
		// whose copy is fetched by hash.
		viwindow kept = stored(hash), onServer = HTTPCalls.getVideos("?hash=" + hash).mylist.get(0);
		assertEquals("Look at this", kept.message_share);
		assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(kept.facebook_shares, kept.twitter_shares, onServer.facebook_shares, onServer.twitter_shares));
	}

	@Test
	public void contactsRowMailsTheTickedAddressesAndUnticksThoseThatWent() throws Exception {
		String owner = register("em"), friend = register("em");
		// Only the first contact's address belongs to a registered user. The other two are
		// addresses the server refuses.
		FriendsJobsTest.Contacts.rows.add(new String[] {"1", "Ann", friend + "@mail.example"});
		FriendsJobsTest.Contacts.rows.add(new String[] {"2", "Bad", "bad@nowhere"});
		FriendsJobsTest.Contacts.rows.add(new String[] {"3", "Bad2", "bad2@nowhere"});
		String ownerHash = hashOf(owner);
		String hash = upload(clip(30));
		Share s = share(hash);
		s.share_contacts.performClick();
		final ShareContacts sc = Robolectric.buildActivity(ShareContacts.class, started(s, ShareContacts.class)).setup().get();
		ListView list = (ListView) sc.findViewById(R.id.shareemailcontacts_mylist);
		// Clearing the dialogs first lets a null latest dialog prove that pressing share with
		// nothing ticked sends nothing.
		ShadowDialog.reset();
		shadowOf(sc).clickMenuItem(R.id.menu_share);
		assertNull(ShadowDialog.getLatestDialog()); // nothing ticked, nothing sent
		tap(list, 0);
		tap(list, 1);
		tap(list, 2);
		assertTrue(ticked(list, 0) && ticked(list, 1) && ticked(list, 2));
		shadowOf(sc).clickMenuItem(R.id.menu_share);
		// The dialog closing marks the end of the sends. Only the address that went through is
		// unticked.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ticked(list, 0));
		assertTrue(ticked(list, 1) && ticked(list, 2)); // refused by the server, without tying up the client's two connections
		assertEquals(ownerHash, inList(friend, hash).rcvfrom);
	}

	@Test
	public void aSessionThatCannotBeRenewedEndsEachShareWithItsFailure() throws Exception {
		// Three shares are prepared (a ticked friend, a ticked contact and Facebook) and the
		// session is broken before any of them is sent.
		String owner = register("ls"), friend = register("ls");
		request(friend, owner, true);
		FriendsJobsTest.Contacts.rows.add(new String[] {"1", "Ann", friend + "@mail.example"});
		logIn(owner);
		String hash = upload(clip(30));
		final Share s = share(hash);
		s.share_friends.performClick();
		final ShareSelectedFriends sel = Robolectric.buildActivity(ShareSelectedFriends.class, started(s, ShareSelectedFriends.class)).setup().get();
		tap(sel.listViewfriends, 0);
		s.share_contacts.performClick();
		final ShareContacts sc = Robolectric.buildActivity(ShareContacts.class, started(s, ShareContacts.class)).setup().get();
		ListView list = (ListView) sc.findViewById(R.id.shareemailcontacts_mylist);
		tap(list, 0);
		// The real Facebook status is kept for the finally block. The replacement is a valid
		// account, so the Facebook row goes straight to its share dialog.
		cloudaccount facebook = Globals.user_facebookstatus;
		Globals.user_facebookstatus = new cloudaccount("facebook", "1", "valid", "Ann", false, "", "", "");
		// A wrong password and an empty cookie store leave a session that can neither be used nor
		// renewed.
		Globals.user_password = "wrong";
		Globals.httpclient.getCookieStore().clear();
		try {
			shadowOf(sel).clickMenuItem(R.id.menu_share);
			// The friend share fails with its toast, and the selection screen stays open.
			waitFor(() -> text(R.string.sharevideo_selected_ko).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(sel.isFinishing());
			shadowOf(sc).clickMenuItem(R.id.menu_share);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// The contact share ends with its dialog closed and the address still ticked.
			assertTrue(ticked(list, 0));
			s.share_facebook.performClick();
			accept(text(R.string.sharevideo_facebook_dialogtitle));
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			// The Facebook share closes its dialog but leaves its row unticked.
			assertFalse(checked(s, R.id.share_facebook_status));
		} finally {
			Globals.user_facebookstatus = facebook;
		}
	}
}
