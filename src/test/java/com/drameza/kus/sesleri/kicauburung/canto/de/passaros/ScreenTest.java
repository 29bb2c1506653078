package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen as a new user meets it, with the services it starts run and the stand-in sound
 * server (stubs/) served on its port. A screen is added by adding its class to SCREENS.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(
			Audio151778.class, Audio151779.class, Audio151780.class, Audio151781.class, Audio151782.class,
			Audio151784.class, Audio151785.class, Audio151787.class, Audio151788.class, Audio151789.class,
			Audio151791.class, Audio151795.class, Audio151796.class, Audio151797.class, Audio151798.class,
			Audio151799.class, Audio151801.class, Audio151804.class, Audio151805.class, Audio151808.class,
			Audio151811.class, Audio151812.class, Audio151814.class, Audio151815.class);

	private static final String EXTRA = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Class<? extends Activity> screen : SCREENS) {
			rows.add(new Object[] { screen.getSimpleName(), screen });
		}
		return rows;
	}

	private final Class<? extends Activity> screen;
	private final Host host = new Host();
	private HttpServer server;

	/**
	 * Gives the downloaded file of tone A an artist and an album, and makes reading the tags of
	 * any other downloaded file throw.
	 */
	private final BroadcastReceiver tagger = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DataSource file = DataSource.toDataSource(intent.getStringExtra(EXTRA + "TO_PATH"));
			if (intent.getStringExtra(EXTRA + "FROM_URI").endsWith("/tone_a.wav")) {
				ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
				ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
			} else {
				ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("not audio"));
			}
		}
	};

	public ScreenTest(String name, Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8731), 0);
			server.createContext("/", exchange -> {
				File file = new File("stubs", exchange.getRequestURI().getPath());
				if (file.isFile()) {
					exchange.sendResponseHeaders(200, file.length());
					Files.copy(file.toPath(), exchange.getResponseBody());
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			});
			server.start();
		} catch (BindException e) {
			server = null; // the stand-in sound server (stubs/README.md) is up already, serving the same files
		}
		IntentFilter filter = new IntentFilter(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.AudioCache.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(tagger, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(tagger);
		host.stopServices();
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * The first start lists the tracks of the expanded playlist, the next lists them from the saved
	 * file. A tap shows the progress dialog, then the info dialog: title and tags (blank where the
	 * file has none), or the title only when reading the tags throws. A 404 ends in the toast.
	 */
	@Test
	public void listsTracksAndShowsTheirInfo() throws Exception {
		ActivityController<? extends Activity> first = Robolectric.buildActivity(screen).setup();
		host.runServices();
		assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C"), titles(first.get()));
		first.pause().stop().destroy();

		ActivityController<? extends Activity> next = Robolectric.buildActivity(screen).setup();
		for (Intent intent : host.runServices()) {
			assertFalse(intent.getAction(), intent.getAction().endsWith("action.EXPAND"));
		}
		assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C"), titles(next.get()));

		assertTrue(tap(next.get(), 0) instanceof ProgressDialog);
		host.runServices();
		assertNull(shadowOf(next.get()).getDialogById(3));
		String info = info(next.get());
		assertTrue(info, info.startsWith(infoStarts()[0]));

		tap(next.get(), 1);
		host.runServices();
		info = info(next.get());
		assertTrue(info, info.startsWith(infoStarts()[1]));

		((AudioItem) list(next.get()).getItemAtPosition(2)).path = "http://localhost:8731/sounds/missing.wav";
		tap(next.get(), 2);
		host.runServices();
		assertNull(shadowOf(next.get()).getDialogById(3));
		assertNull(shadowOf(next.get()).getDialogById(2));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		next.pause().stop().destroy();
	}

	/**
	 * How the info texts of tones A and B start: title, artist, album and two more fields, unless the
	 * screen's dialog shows others.
	 */
	private String[] infoStarts() {
		if (screen == Audio151791.class) { // title, title tag, album, genre, notes
			return new String[] { "Tone A\n\nAn Album\n\n\n", "Tone B\n\n\n\n\n" };
		}
		if (screen == Audio151805.class) { // URL, title tag, artist, album, note
			String sounds = "http://localhost:8731/sounds/";
			return new String[] { sounds + "tone_a.wav\n\nAn Artist\nAn Album\n\n", sounds + "tone_b.wav\n\n\n\n\n" };
		}
		return new String[] { "Tone A\nAn Artist\nAn Album\n\n\n", "Tone B\n\n\n\n\n" };
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.tracks);
	}

	static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list(activity).getCount(); i++) {
			titles.add(((AudioItem) list(activity).getItemAtPosition(i)).title);
		}
		return titles;
	}

	/**
	 * Taps the track; returns the dialog then showing.
	 */
	private static Dialog tap(Activity activity, int position) {
		list(activity).performItemClick(null, position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * The text of the info dialog, showing; then closes it. (Robolectric's showDialog prepares a
	 * dialog only when it creates it, and its removeDialog doesn't dismiss, so this does both.)
	 */
	private static String info(Activity activity) {
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		activity.removeDialog(2);
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
