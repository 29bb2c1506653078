/*
 * Drives each playlist manager IntentService through load, expand, save and cancel under
 * Robolectric, checking the local broadcasts it sends and the status it reports. The managers give
 * their static helpers different names, so call reaches every helper by its exact return and
 * parameter types. Action and broadcast strings come from a prefix read out of the manager itself.
 * setUp must run first: it fills prefix and extra, registers the receiver that fills received, and
 * clears the shared playlist. Each handle starts a new service instance, so only the static
 * helpers and the saved file carry state between steps.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * LOAD, EXPAND, SAVE and CANCEL through each of the 24 playlist managers, started as the host
 * starts an IntentService. The managers name their static helpers differently, so those are found
 * by signature; intents are built from the manager's own action prefix.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * One row per manager; the constructor joins each id into the class name
	 * Audio<id>_PlaylistManager, so an id with no such class fails at construction with
	 * ClassNotFoundException.
	 */
	private static final String[] IDS = { "151778", "151779", "151780", "151781", "151782", "151784",
			"151785", "151787", "151788", "151789", "151791", "151795", "151796", "151797", "151798",
			"151799", "151801", "151804", "151805", "151808", "151811", "151812", "151814", "151815" };

	/**
	 * The runner makes one test instance per row and uses the id as its name, so a failure names
	 * the manager.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String id : IDS) {
			rows.add(new Object[] { id });
		}
		return rows;
	}

	private final Class<? extends IntentService> manager;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; handle and cancelThenHandle clear it before each run, so it
	 * holds only that run's broadcasts.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Ends in ".PlaylistManager."; actions are prefix + "action." + name and broadcasts are prefix
	 * + "broadcast." + name.
	 */
	private String prefix;
	private String extra;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String id) throws Exception {
		manager = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName()
				+ ".Audio" + id + "_PlaylistManager");
	}

	@Before
	public void setUp() throws Exception {
		// Among the static no-argument String methods, keeps the value ending in
		// ".PlaylistManager." that does not contain "extra". If several match, the last in
		// reflection order wins. If none matches, prefix stays null and the replaceFirst below
		// throws NullPointerException.
		for (Method m : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == String.class
					&& m.getParameterTypes().length == 0) {
				m.setAccessible(true);
				// Each such method must return non-null, since endsWith is called on the result.
				String value = (String) m.invoke(null);
				if (value.endsWith(".PlaylistManager.") && !value.contains("extra")) {
					prefix = value;
				}
			}
		}
		// Drops the Audio<digits> part, e.g. "x.Audio12.PlaylistManager." becomes
		// "x.PlaylistManager.extra."; a prefix without that pattern is kept unchanged.
		extra = prefix.replaceFirst("Audio\\d+\\.PlaylistManager\\.$", "PlaylistManager.extra.");
		IntentFilter filter = new IntentFilter();
		// An intent matches only if every category it carries is in the filter, so broadcasts with
		// no category or only DEFAULT are received.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + b);
		}
		// LocalBroadcastManager delivers on the main looper, so the tests idle that looper after
		// handling before they read received.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Clears the shared playlist through the static void (Playlist) helper, so each test
		// starts with none set.
		call(Void.TYPE, new Object[] { null }, Playlist.class);
	}

	@Test
	public void loadExpandSaveAndReadStatus() throws Exception {
		// The static (Context, String) helper builds a LOAD intent; for an absent file the service
		// answers PLAYLIST_NOT_LOADED with status NOT_FOUND, and the status getter agrees.
		Intent loadMissing = call(Intent.class, new Object[] { app, "missing.json" }, Context.class, String.class);
		assertEquals("NOT_FOUND", handle(loadMissing, "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		// An empty FILENAME is not reported as a missing file: the only broadcast is ERROR, with
		// ERROR_LOADING.
		assertEquals("ERROR_LOADING", handle(action("LOAD").putExtra(extra + "FILENAME", ""), "ERROR")
				.getStringExtra(extra + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		// Each String instance field of Playlist is set to its own name (id to "id", title to
		// "title"), so a field equal to its name after expanding came from this container.
		Playlist container = new Playlist();
		for (Field f : metadata()) {
			f.set(container, f.getName());
		}
		call(Void.TYPE, new Object[] { container }, Playlist.class);
		// EXPAND reads four parallel string arrays by resource id; with SAVE_AFTER_EXPANDING it
		// also writes birds.json, so exactly PLAYLIST_EXPANDED then PLAYLIST_SAVED must arrive.
		handle(action("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.files)
				.putExtra(extra + "TITLES_RES_ID", R.array.titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.types)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true)
				.putExtra(extra + "FILENAME", "birds.json"), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = shared();
		assertTracksFromArrays(expanded);
		assertSame("the audio service has the expanded tracks", expanded, AudioService.playlist);
		// Counts the fields that are non-null after expanding; each of them must still hold its
		// own name.
		int copied = 0;
		for (Field f : metadata()) {
			if (f.get(expanded) != null) {
				assertEquals(f.getName(), f.getName(), f.get(expanded));
				copied++;
			}
		}
		assertTrue("id, title and metadata carried over", copied >= 5 && expanded.title != null);

		// Clears the shared playlist, so whatever shared() returns next can only come from loading
		// birds.json.
		call(Void.TYPE, new Object[] { null }, Playlist.class);
		Intent load = call(Intent.class, new Object[] { app, "birds.json" }, Context.class, String.class);
		// "id" because the container's id field was set to its own name before expanding.
		assertEquals("id", handle(load, "PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
		Playlist loaded = shared();
		assertTracksFromArrays(loaded);
		// Every String field must round-trip through the saved file unchanged, including the ones
		// that are null.
		for (Field f : metadata()) {
			assertEquals(f.getName(), f.get(expanded), f.get(loaded));
		}

		// Backdates the file by 60000 ms; with MAX_AGE_MILLISECS 1000 the load reports STALE,
		// since 60000 > 1000.
		new File(app.getFilesDir(), "birds.json").setLastModified(System.currentTimeMillis() - 60000L);
		assertEquals("STALE", handle(action("LOAD").putExtra(extra + "FILENAME", "birds.json")
				.putExtra(extra + "MAX_AGE_MILLISECS", 1000L), "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));

		// With the shared playlist cleared, SAVE ends in a single ERROR broadcast and the status
		// ERROR_SAVING.
		call(Void.TYPE, new Object[] { null }, Playlist.class);
		handle(action("SAVE").putExtra(extra + "FILENAME", "birds.json"), "ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void cancelMakesTheNextLoadAndExpandEndCancelled() throws Exception {
		Intent load = call(Intent.class, new Object[] { app, "missing.json" }, Context.class, String.class);
		cancelThenHandle(load);
		// The cancel decides the outcome: the status is CANCELLED_LOADING, not the NOT_FOUND that
		// a plain load of this file gives.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(extra + "STATUS"));

		Playlist container = new Playlist();
		container.id = "id";
		call(Void.TYPE, new Object[] { container }, Playlist.class);
		// No SAVE_AFTER_EXPANDING and no FILENAME here, so only the expand itself can send a
		// broadcast.
		cancelThenHandle(action("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.files)
				.putExtra(extra + "TITLES_RES_ID", R.array.titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.types));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// Exactly one broadcast, the ERROR; no PLAYLIST_EXPANDED is sent.
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(extra + "STATUS"));
	}

	/** A CANCEL reaches the service before the queued intent is handled. */
	private void cancelThenHandle(Intent intent) {
		// create() alone leaves the intent unhandled, so the CANCEL can reach the same instance
		// first.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
		// The test relies on the manager acting on CANCEL inside onStartCommand, before
		// handleIntent runs the queued intent.
		controller.get().onStartCommand(action("CANCEL"), 0, 1);
		// Drops any broadcast caused by the cancel itself, so only the handled intent's broadcasts
		// are checked.
		received.clear();
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Explicit intent to the manager class with no data URI, e.g. action("LOAD") gives prefix +
	 * "action.LOAD".
	 */
	private Intent action(String name) {
		return new Intent(prefix + "action." + name, null, app, manager);
	}

	/** Handles the intent in a new service instance; returns the last of the expected broadcasts. */
	private Intent handle(Intent intent, String... broadcasts) {
		received.clear();
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<String>();
		for (Intent i : received) {
			// Strips the prefix, e.g. prefix + "broadcast.PLAYLIST_SAVED" becomes
			// "PLAYLIST_SAVED"; the filter admits only prefixed actions, so the substring always
			// fits.
			actions.add(i.getAction().substring(prefix.length() + "broadcast.".length()));
		}
		// Compares the whole sequence, so an extra, missing or reordered broadcast fails. At least
		// one broadcast must be expected, because the last one is returned.
		assertEquals(Arrays.asList(broadcasts), actions);
		return received.get(received.size() - 1);
	}

	private Intent last(String broadcast) {
		Intent intent = received.get(received.size() - 1);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	private PlaylistStatus status() throws Exception {
		// The parameter type must be exactly ContextWrapper; a helper declared with Context would
		// not match.
		return call(PlaylistStatus.class, new Object[] { app }, ContextWrapper.class);
	}

	private Playlist shared() throws Exception {
		return call(Playlist.class, new Object[0]);
	}

	/** Calls the manager's one static method of this signature (the names differ per manager). */
	@SuppressWarnings("unchecked")
	private <T> T call(Class<T> returns, Object[] args, Class<?>... params) throws Exception {
		// Matches on the exact return type and exact parameter array, and invokes the first match
		// in reflection order. Void.TYPE selects void methods. new Object[] { null } passes one
		// null argument, not none.
		for (Method m : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
					&& Arrays.equals(m.getParameterTypes(), params)) {
				m.setAccessible(true);
				return (T) m.invoke(null, args);
			}
		}
		throw new AssertionError(manager.getSimpleName() + " has no static " + returns + Arrays.toString(params));
	}

	/**
	 * Only fields declared on Playlist itself, non-static and of type String, in reflection order.
	 */
	private static List<Field> metadata() {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : Playlist.class.getDeclaredFields()) {
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
				fields.add(f);
			}
		}
		return fields;
	}

	private void assertTracksFromArrays(Playlist playlist) {
		assertNotNull(playlist);
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.files);
		// Tracks must match the arrays one to one, by index, in count and in path, title,
		// description and type.
		assertEquals(files.length, playlist.tracks.size());
		for (int i = 0; i < files.length; i++) {
			AudioItem item = playlist.tracks.get(i);
			assertEquals(files[i], item.path);
			assertEquals(res.getStringArray(R.array.titles)[i], item.title);
			assertEquals(res.getStringArray(R.array.descriptions)[i], item.description);
			assertEquals(res.getStringArray(R.array.types)[i], item.type);
		}
	}
}
