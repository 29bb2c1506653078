/*
 * Checks TrackFetcher's failure path under Robolectric. The callback records each call in order,
 * and Host runs the services that fetch started before the list is compared. The expected list is
 * exactly an error with code -1 followed by a null result.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackFetcherTest {

	/**
	 * With no server at the URL's port, the fetcher reports the error with code -1, then a null
	 * result.
	 */
	@Test
	public void serverDownGivesErrorThenNoResult() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Port 1 on localhost, where the test expects no server to be listening.
		new TrackFetcher(RuntimeEnvironment.getApplication(), "http://localhost:1/sounds/tone_a.wav",
				new TrackFetcher.TrackCallback() {
					@Override
					public void onResult(TrackResult result) {
						calls.add("result " + result);
					}

					@Override
					public void onError(String message, int code) {
						calls.add("error " + code);
					}
				}).fetch();
		Host host = new Host();
		host.runServices();
		// Destroys any non-IntentService the fetch started, so none outlives the test.
		host.stopServices();
		assertEquals(Arrays.asList("error -1", "result null"), calls);
	}
}
