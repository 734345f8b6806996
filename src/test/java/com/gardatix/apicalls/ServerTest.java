/*
 * Registers and logs in a new user through the app's HTTP calls, then checks that the login filled
 * the profile globals. A separate check expects code 449 when a call is made without logging in
 * first.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerTest extends BackendTest {

	@Test
	public void registersLogsInAndReadsTheProfile() {
		String name = register("srv");
		logIn(name);
		assertEquals(name, Globals.user_username);
		assertEquals("Full " + name, Globals.user_fullname);
		assertEquals("valid", Globals.user_vilynxstatus.state);
		assertEquals("disabled", Globals.user_dropboxstatus.state);
		// The default cloud account is expected to be the id of the valid account checked just
		// above.
		assertEquals(Globals.user_vilynxstatus.id, Globals.user_defaultcloudaccount);
	}

	@Test
	public void aRequestWithoutASessionIsAnswered449() {
		assertEquals(449, HTTPCalls.get_userinfo().responsecode);
	}
}
