/*
 * Exercises the friends features against the test server: the friends list with its friends,
 * invites and sent groups, accepting and ending friendships, searching users and phone contacts,
 * invites by e-mail, groups, and how each job ends when the session cannot be renewed. A fake
 * Contacts provider, registered before every test, supplies the phone's contacts from a static
 * list the test fills. Tests register fresh users and build server state with request, which
 * changes the logged-in user as it goes, then log in as the user whose screens are tested. Some
 * assertions then log in as the other side to read the server's view.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendsJobsTest extends BackendTest {

	/** Stands in for the phone's contacts: e-mail rows, filtered by a "name%" prefix when asked. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so a test can fill it before the app queries the provider; newInstall clears it.
		 */
		static final List<String[]> rows = new ArrayList<String[]>(); // id, name, e-mail

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any URI other than the e-mail content URI gets null.
			if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) return null;
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : rows) {
				// Only args[0] is used: its "%" signs are removed and the row's name must start
				// with the rest, ignoring case; with null args every row is returned.
				if (args != null && !row[1].toLowerCase().startsWith(args[0].replace("%", "").toLowerCase())) continue;
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// data1 gets the e-mail, contact_id the id, and any other requested column the
					// name. Example: projection {contact_id, display_name, data1} on row {"1",
					// "Ann", e-mail} gives {"1", "Ann", e-mail}.
					values[i] = projection[i].equals("data1") ? row[2] : projection[i].equals("contact_id") ? row[0] : row[1];
				}
				c.addRow(values);
			}
			return c;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void newInstall() {
		Globals.home_userCache.clear();
		Globals.user_groups.clear();
		Contacts.rows.clear();
		// Registered under the contacts authority, so the app's ContactsContract queries reach
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	static String hash(String name) {
		// Leaves that user logged in; callers log in their own user afterwards.
		logIn(name);
		return Globals.user_hash;
	}

	/** from asks to for friendship; to accepts when asked. */
	static void request(String from, String to, boolean accept) {
		// to logs in first, only to get its hash; from logs in second, so the request goes out
		// under from's session.
		String toHash = hash(to), fromHash = hash(from);
		assertEquals(200, HTTPCalls.send_friendrequest(toHash, toHash).responsecode);
		if (accept) {
			// Accepting needs to's session.
			logIn(to);
			assertEquals(200, HTTPCalls.answer_friendrequest("accept", fromHash, "").responsecode);
		}
	}

	static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The search starts at the view with id parent, and the first match is clicked; with no
		// match, get(0) throws.
		a.findViewById(R.id.parent).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(text, found.get(0).performClick());
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Reset, so a later getLatestAlertDialog returns only a dialog opened after this click.
		ShadowAlertDialog.reset();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickRow(final ListView list, final int position) throws Exception {
		// Lists fill from background loads, so the helper waits until the adapter holds the
		// position.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		// A new row view is built for the click, and the id passed is the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static View row(ViewFriends vf, int flat) {
		// Idling lets the expandable list lay out its rows before getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		// The flat position counts group headers as well as the children of expanded groups.
		return vf.mylist.getChildAt(flat);
	}

	static String childName(ViewFriends vf, int group, int child) {
		// Each child is a map, and the shown name is its value under ViewFriends.NAME.
		return (String) ((java.util.Map<?, ?>) vf.mylist.getExpandableListAdapter().getChild(group, child)).get(ViewFriends.NAME);
	}

	ViewFriends openFriends() throws Exception {
		// ViewFriends is reached through ManageFriends, so the test uses the intent ManageFriends
		// itself starts.
		ManageFriends manage = Robolectric.buildActivity(ManageFriends.class).setup().get();
		click(manage, "Friends");
		final ViewFriends vf = next(manage, ViewFriends.class);
		// The adapter is set once the lists are loaded, so its presence means the screen is ready.
		waitFor(() -> vf.mylist.getExpandableListAdapter() != null);
		return vf;
	}

	@Test
	public void friendsListShowsTheThreeGroupsAndOpensAFriendsVideos() throws Exception {
		String me = register("fl"), friend = register("fl"), asker = register("fl"), asked = register("fl");
		// friend accepts me, asker's request stays pending, and mine to asked stays pending, which
		// fills groups 0, 1 and 2.
		request(friend, me, true);
		request(asker, me, false);
		request(me, asked, false);
		String friendHash = hash(friend);
		logIn(me);
		final ViewFriends vf = openFriends();
		assertEquals("Full " + friend, childName(vf, 0, 0));
		assertEquals("Full " + asker, childName(vf, 1, 0));
		assertEquals("Full " + asked, childName(vf, 2, 0));
		final ImageView icon = (ImageView) row(vf, 1).findViewById(R.id.friends_rowlayout_icon);
		// Waits until the avatar is no longer the placeholder bitmap, which shows the friend's
		// profile fetch has finished.
		waitFor(() -> !((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(Globals.mPlaceHolderBitmapUser));
		// Flat row 1 is the first friend; clicking it opens FriendsVideos with that friend's hash.
		vf.mylist.performItemClick(row(vf, 1), 1, 0);
		Intent open = shadowOf(vf).getNextStartedActivity();
		assertEquals(FriendsVideos.class.getName(), open.getComponent().getClassName());
		assertEquals(friendHash, open.getStringExtra("hash"));
	}

	@Test
	public void acceptingAnInviteMakesFriendsOnBothSides() throws Exception {
		String me = register("ac"), asker = register("ac");
		request(asker, me, false);
		final String askerHash = hash(asker);
		logIn(me);
		String meHash = Globals.user_hash;
		final ViewFriends vf = openFriends();
		vf.mylist.performItemClick(row(vf, 1), 1, 1); // opens Invites
		// With the Friends group empty and Invites expanded, flat row 2 is the first invite;
		// clicking it asks whether to accept.
		vf.mylist.performItemClick(row(vf, 2), 2, 0);
		confirm();
		waitFor(() -> Globals.user_friends.contains(askerHash));
		assertEquals("Full " + asker, childName(vf, 0, 0));
		// Accepting moves the asker out of Invites and into Friends.
		assertEquals(0, vf.mylist.getExpandableListAdapter().getChildrenCount(1));
		// Logging in as the asker reloads that profile from the server, which must now list me.
		logIn(asker);
		assertTrue(Globals.user_friends.contains(meHash));
	}

	@Test
	public void unfriendEndsTheFriendshipOnBothSides() throws Exception {
		String me = register("uf"), friend = register("uf");
		request(friend, me, true);
		logIn(me);
		final ViewFriends vf = openFriends();
		// The unfriend button is inside the friend's row; confirming removes the friendship on the
		// server.
		row(vf, 1).findViewById(R.id.friends_rowlayout_unfriend).performClick();
		confirm();
		waitFor(() -> Globals.user_friends.isEmpty());
		assertEquals(0, vf.mylist.getExpandableListAdapter().getChildrenCount(0));
		logIn(friend);
		assertTrue(Globals.user_friends.isEmpty());
	}

	SearchFriends search(String text) {
		SearchFriends sf = Robolectric.buildActivity(SearchFriends.class).setup().get();
		sf.mytext.setText(text);
		shadowOf(sf).setCurrentFocus(sf.mytext); // the user has tapped the field
		return sf;
	}

	@Test
	public void searchFindsUsersAndContactsAndSendsAFriendRequest() throws Exception {
		String me = register("se"), stem = uniqueName("st"), met = uniqueName("se");
		// the app takes only top-level domains of 2 to 4 letters for an address
		assertEquals(200, HTTPCalls.request_register(met, "Full " + met, "secret1", "secret1", met + "@mail.test").responsecode);
		// Four users share the stem, and the search is expected to list three of them.
		for (int k = 0; k < 4; k++) register(stem);
		// Only the first contact's name starts with the stem, so only it passes the provider's
		// prefix filter.
		Contacts.rows.add(new String[] {"1", stem + " Pal", "pal" + stem + "@mail.example"});
		Contacts.rows.add(new String[] {"2", "Zoe", "zoe" + stem + "@mail.example"});
		logIn(me);
		String meHash = Globals.user_hash;
		final SearchFriends sf = search("");
		click(sf, "Search");
		// An empty search shows a prompt toast and asks the server nothing.
		assertEquals(sf.getString(R.string.searchfriends_enter), ShadowToast.getTextOfLatestToast());
		sf.mytext.setText(stem);
		click(sf, "Search");
		waitFor(() -> sf.notvilynx.getVisibility() == View.VISIBLE);
		assertEquals(3, sf.listhashes_gardatix.size());
		assertTrue(sf.listvalues_gardatix.get(0).startsWith("Full " + stem));
		assertEquals(Arrays.asList(stem + " Pal"), sf.listvalues_notvilynx);
		// An address searches by e-mail, and the keyboard's done action starts the search just as
		// the button does.
		sf.mytext.setText(met + "@mail.test");
		sf.mytext.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> sf.gardatix.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("Full " + met), sf.listvalues_gardatix);
		clickRow(sf.listViewGardatix, 0);
		// Confirming the row's dialog sends the request; the toast text is the full name between
		// the two string parts.
		confirm();
		final String sent = sf.getString(R.string.sendrequest_ok1) + "Full " + met + sf.getString(R.string.sendrequest_ok2);
		waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		logIn(met);
		// The receiver holds exactly one invite, and it comes from me.
		assertEquals(Arrays.asList(meHash), Globals.user_friendinvites);
	}

	@Test
	public void invitesByEmailAndShowsTheServersRefusals() throws Exception {
		String me = register("in"), stem = uniqueName("iv");
		String fresh = stem + "new@mail.test";
		// This contact's address has no top-level domain, so the server's refusal can be checked.
		Contacts.rows.add(new String[] {"1", stem + " Bad", stem + "@nowhere"});
		Contacts.rows.add(new String[] {"2", stem + " New", fresh});
		logIn(me);
		final SearchFriends sf = search(stem);
		click(sf, "Search");
		waitFor(() -> sf.notvilynx.getVisibility() == View.VISIBLE);
		// Both names start with the stem and rows keep insertion order, so position 1 is the New
		// contact.
		clickRow(sf.listViewNotGardatix, 1);
		assertEquals(sf.getString(R.string.invite_ok) + stem + " New", result());
		clickRow(sf.listViewNotGardatix, 0);
		// The bad address gives invite_ko, the contact's name and the string asking to check the
		// address.
		assertEquals(sf.getString(R.string.invite_ko) + " " + stem + " Bad " + sf.getString(R.string.invitecontacts_iscorrect), result());
		sf.mytext.setText(fresh);
		click(sf, "Search");
		waitFor(() -> sf.inviteemaillayout.getVisibility() == View.VISIBLE);
		assertEquals(fresh, sf.inviteemailnew.getText().toString());
		// The address was invited a moment ago, so the server answers that it is already invited.
		sf.inviteemaillayout.performClick();
		assertEquals(sf.getString(R.string.invite_already1) + " " + fresh + " " + sf.getString(R.string.invite_already2), result());
	}

	/** Confirms the open dialog and returns the message of the dialog that answers. */
	static String result() throws Exception {
		// confirm resets the latest dialog, so the wait returns only the dialog that answers.
		confirm();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void findsContactsWhoUseTheAppAndSendsThemRequests() throws Exception {
		String me = register("fc"), user = register("fc"), friend = register("fc");
		request(friend, me, true);
		// Ann's address belongs to user, Bob's to friend, and Cid's to no registered account.
		String userHash = hash(user), friendHash = hash(friend);
		Contacts.rows.add(new String[] {"1", "Ann", user + "@mail.example"});
		Contacts.rows.add(new String[] {"2", "Bob", friend + "@mail.example"});
		Contacts.rows.add(new String[] {"3", "Cid", "cid" + me + "@mail.example"});
		logIn(me);
		String meHash = Globals.user_hash;
		final SearchFriends sf = search("");
		click(sf, "Find contacts");
		waitFor(() -> sf.gardatix.getVisibility() == View.VISIBLE);
		// Contacts who have accounts are listed by hash in contact order, and only the existing
		// friend is in the checks list.
		assertEquals(Arrays.asList(userHash, friendHash), sf.listhashes_gardatix);
		assertEquals(Arrays.asList(friendHash), sf.listchecks_gardatix);
		// A contact with no account is kept by its e-mail address.
		assertEquals(Arrays.asList("cid" + me + "@mail.example"), sf.listhashes_notvilynx);
		ManageFriends manage = Robolectric.buildActivity(ManageFriends.class).setup().get();
		click(manage, "From contacts");
		// From contacts asks first, and confirming opens SendFriendRequests.
		confirm();
		SendFriendRequests send = next(manage, SendFriendRequests.class);
		clickRow(send.listView, 0);
		confirm();
		final String sent = sf.getString(R.string.sendrequest_ok1) + "Full " + user + sf.getString(R.string.sendrequest_ok2);
		waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		// One row is left after the request is sent.
		assertEquals(1, send.listView.getAdapter().getCount());
		logIn(user);
		assertEquals(Arrays.asList(meHash), Globals.user_friendinvites);
	}

	@Test
	public void groupsAreMadeRenamedDeletedAndOfferedForSharing() throws Exception {
		String me = register("gr"), friend = register("gr");
		request(friend, me, true);
		String friendHash = hash(friend);
		logIn(me);
		ManageFriends manage = Robolectric.buildActivity(ManageFriends.class).setup().get();
		click(manage, "Groups");
		ManageGroups groups = next(manage, ManageGroups.class);
		click(groups, groups.getString(R.string.managegroups_newgroup));
		final EditGroup edit = next(groups, EditGroup.class);
		// Saving without a name is refused with a toast.
		shadowOf(edit).clickMenuItem(R.id.editgroup_menu_save);
		assertEquals(edit.getString(R.string.editgroup_needname), ShadowToast.getTextOfLatestToast());
		edit.name.setText("Team");
		click(edit, "Add friends");
		// The picker is started for a result; the test builds it from that intent and hands its
		// result back itself.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		AddFriends add = Robolectric.buildActivity(AddFriends.class, pick).setup().get();
		clickRow(add.mycontactslist, 0);
		shadowOf(add).clickMenuItem(R.id.editgroup_menu_save);
		// receiveResult delivers AddFriends' result code and intent to EditGroup, which fills
		// hashes from them.
		shadowOf(edit).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(Arrays.asList(friendHash), edit.hashes);
		shadowOf(edit).clickMenuItem(R.id.editgroup_menu_save);
		// The static groupid starts as "newgroup" and takes the server's id once the save returns.
		waitFor(() -> !"newgroup".equals(EditGroup.groupid) && Globals.user_groups.containsKey(EditGroup.groupid));
		final String id = EditGroup.groupid;
		edit.name.setText("Team B");
		// Pressing back with an unsaved change shows the cancel dialog instead of leaving.
		edit.onBackPressed();
		assertEquals(edit.getString(R.string.editgroup_dialogcanceltitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(edit).clickMenuItem(R.id.editgroup_menu_save);
		waitFor(() -> "Team B".equals(Globals.user_groups.get(id).name));
		assertTrue(ReadResponse.read_userinfo(HTTPCalls.get_userinfo().response));
		assertEquals("Team B", Globals.user_groups.get(id).name);
		assertEquals(Arrays.asList(friendHash), Globals.user_groups.get(id).contacts);

		// Takes the user's first video from the server and caches it under its hash, the same key
		// that is passed as the extra.
		viwindow video = HTTPCalls.getVideos("").mylist.get(0);
		Globals.home_viwindowCache.put(video.read_hash(), video);
		ShareSelectedFriends share = Robolectric.buildActivity(ShareSelectedFriends.class,
				new Intent(Globals.context, ShareSelectedFriends.class).putExtra("hash", video.read_hash())).setup().get();
		// The group is offered as a sharing target under its new name, at the position of its id
		// in listhashes.
		assertEquals("Team B", label(share.listViewfriends, share.listhashes.indexOf(id)));

		ManageGroups again = Robolectric.buildActivity(ManageGroups.class).setup().get();
		ListView list = (ListView) again.findViewById(R.id.managegroups_list);
		// Clicking the row's text opens EditGroup for that group.
		list.getAdapter().getView(0, null, list).findViewById(R.id.group_rowlayout_text).performClick();
		EditGroup edit2 = next(again, EditGroup.class);
		assertEquals("Team B", edit2.name.getText().toString());
		shadowOf(edit2).clickMenuItem(R.id.editgroup_menu_delete);
		confirm();
		// Deleting after confirmation removes the group locally, and the reload checks that the
		// server dropped it too.
		waitFor(() -> !Globals.user_groups.containsKey(id));
		assertTrue(ReadResponse.read_userinfo(HTTPCalls.get_userinfo().response));
		assertTrue(Globals.user_groups.isEmpty());
	}

	static String label(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.friends_rowlayout_label)).getText().toString();
	}

	@Test
	public void aSessionThatCannotBeRenewedEndsEachFriendsJob() throws Exception {
		String me = register("rn"), one = register("rn"), two = register("rn"), other = register("rn");
		request(one, me, true);
		request(two, me, true);
		// Ann's address is other's account, and the Inv contact has no account, so it is used for
		// the e-mail invite.
		String oneHash = hash(one), twoHash = hash(two), otherHash = hash(other);
		Contacts.rows.add(new String[] {"1", "Ann", other + "@mail.example"});
		Contacts.rows.add(new String[] {"2", other + " Inv", other + "inv@mail.example"});
		logIn(me);
		final ViewFriends vf = openFriends();
		final SendFriendRequests send = Robolectric.buildActivity(SendFriendRequests.class).setup().get();
		// other is the only contact with an account who is not yet a friend, so one row is
		// expected.
		waitFor(() -> send.listView.getAdapter() != null && send.listView.getAdapter().getCount() == 1);
		final SearchFriends sf = search(other);
		click(sf, "Search");
		waitFor(() -> sf.notvilynx.getVisibility() == View.VISIBLE);
		// From here on, every attempt to renew the session is refused.
		Globals.user_password = "wrong";
		Globals.httpclient.getCookieStore().clear();

		// Toasts are reset before each action, so each wait sees only the toast that action shows.
		ShadowToast.reset();
		clickRow(send.listView, 0);
		confirm();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		ShadowToast.reset();
		clickRow(sf.listViewGardatix, 0);
		confirm();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		clickRow(sf.listViewNotGardatix, 0);
		// The failed e-mail invite is reported in a dialog whose message starts with
		// invitebyemail_failed_dialogmessage.
		assertTrue(result().startsWith(sf.getString(R.string.invitebyemail_failed_dialogmessage)));
		click(sf, "Search");
		// A search that fails still closes its progress dialog.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// The hash matches no user and the session is refused; the task must still reach FINISHED.
		final GetUserInfo info = new GetUserInfo(null, Arrays.asList(otherHash + "x"));
		info.execute();
		waitFor(() -> info.getStatus() == AsyncTask.Status.FINISHED);

		// The expected toast is friends_ko followed by the first friend's name, read before the
		// click changes the list.
		final String failed = vf.getString(R.string.friends_ko) + childName(vf, 0, 0);
		row(vf, 1).findViewById(R.id.friends_rowlayout_unfriend).performClick();
		confirm();
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

		// a fetch that fails leaves one friend out of the cache; each friend still has its row
		Globals.home_userCache.remove(oneHash);
		ViewFriends again = openFriends();
		assertEquals(2, again.mylist.getExpandableListAdapter().getChildrenCount(0));
		// A friend missing from the cache shows its raw hash as the name.
		assertEquals(oneHash, childName(again, 0, Globals.user_friends.indexOf(oneHash)));
		assertEquals("Full " + two, childName(again, 0, Globals.user_friends.indexOf(twoHash)));

		final SendFriendRequests send2 = Robolectric.buildActivity(SendFriendRequests.class).setup().get();
		// When its load fails, the screen finishes itself.
		waitFor(() -> send2.isFinishing());
	}

	@Test
	public void pickingFriendsForAGroupWithoutListsOrWithoutAnId() throws Exception {
		String me = register("pk"), friend = register("pk");
		request(friend, me, true);
		String friendHash = hash(friend);
		logIn(me);
		group g = new group("g1", "Old", new ArrayList<String>(), new ArrayList<String>());
		g.tempcontacts = g.contacts = null; // as a group read back without its lists
		Globals.user_groups.put("g1", g);
		AddFriends add = Robolectric.buildActivity(AddFriends.class,
				new Intent(Globals.context, AddFriends.class).putExtra("groupid", "g1")).setup().get();
		// Picking adds the friend to tempcontacts even though both lists started as null.
		clickRow(add.mycontactslist, 0);
		assertEquals(Arrays.asList(friendHash), g.tempcontacts);
		add.onBackPressed();
		// Back hands the picks over with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// With no groupid extra, saving only finishes the screen.
		AddFriends none = Robolectric.buildActivity(AddFriends.class).setup().get();
		shadowOf(none).clickMenuItem(R.id.editgroup_menu_save);
		assertTrue(none.isFinishing());
	}

	@Test
	public void aSearchedUserWithoutAStateIsSkipped() {
		// The entry with no state field is dropped, and the one with state valid is kept.
		List<user> found = ReadResponse.read_searchfriendsresponse(
				"[{\"fullname\":[{\"hash\":\"a1\",\"full\":\"No State\"},{\"hash\":\"b2\",\"full\":\"Valid\",\"state\":\"valid\"}]}]", "fullname");
		assertEquals(1, found.size());
		assertEquals("b2", found.get(0).hash);
	}
}
