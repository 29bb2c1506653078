/*
 * Tests PlaylistLoader and PlaylistExpander directly, without a manager service, on files in the
 * app's files directory under Robolectric.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Playlist.PlaylistExpander;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.Playlist.PlaylistLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader's and expander's own rules: missing or unreadable file, file age, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loadOfAMissingFileIsNotFoundAndOfABrokenOneAnIOException() throws Exception {
		PlaylistLoader missing = new PlaylistLoader();
		try {
			missing.load(context, "missing.json");
			fail();
		} catch (FileNotFoundException e) {
			// A missing file throws FileNotFoundException and marks the loader as failed.
			assertTrue(missing.hasFailed());
		}
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "broken.json"));
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		PlaylistLoader broken = new PlaylistLoader();
		try {
			broken.load(context, "broken.json");
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException e) {
			assertTrue(broken.hasFailed());
		}
	}

	@Test
	public void timestampIsWhenTheFileWasSaved() throws Exception {
		Playlist playlist = new Playlist();
		playlist.id = "birds";
		new PlaylistLoader(playlist).save(context, "birds.json");
		// Rounded down to whole seconds, e.g. 123456 ms becomes 123000, so the value survives file
		// systems that keep only seconds; three days are 259200 s.
		long threeDaysAgo = (System.currentTimeMillis() / 1000L - 3L * 86400L) * 1000L;
		assertTrue(new File(context.getFilesDir(), "birds.json").setLastModified(threeDaysAgo));
		PlaylistLoader loader = new PlaylistLoader();
		loader.load(context, "birds.json");
		// The loader's timestamp comes from the file's modification time, not from when save ran.
		assertEquals(threeDaysAgo, loader.timestamp);
		assertEquals("birds", loader.toPlaylist(context).id);
	}

	@Test
	public void cancelledLoaderAndExpanderStop() throws Exception {
		new PlaylistLoader(new Playlist()).save(context, "birds.json");
		PlaylistLoader loader = new PlaylistLoader();
		// Cancelled before loading, so load returns without throwing and toPlaylist gives null.
		loader.state = PlaylistLoader.LoaderState.CANCELLED;
		loader.load(context, "birds.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.toPlaylist(context));

		// Cancelled before expanding with one-element arrays; expand still returns the expander,
		// which reports cancelled, and build yields no tracks.
		PlaylistExpander expander = new PlaylistExpander("birds", "Birds");
		expander.cancel();
		String[] row = { "x" };
		assertTrue(expander.expand(row, row, row, row).isCancelled());
		assertTrue(expander.build().tracks.isEmpty());
	}
}
