package com.valralor.pass;

import org.junit.After;
import org.junit.Before;

import stubs.StandInServer;

/** Runs each test with the server stand-in (stubs/) on localhost:3000, where raw/pass points. */
public abstract class ServerTest extends AppTest {

	@Before
	public void startServer() throws Exception {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}
}
