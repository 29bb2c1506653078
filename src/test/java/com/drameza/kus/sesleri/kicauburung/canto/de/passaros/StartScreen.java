package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a screen under Robolectric (the host), runs the services it starts, and prints the
 * screen's title and the tracks it lists:
 * <pre>mvn -q test -Dtest=StartScreen [-Dscreen=Audio151779]</pre>
 * (the screen defaults to Audio151778). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio151778");
		Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		new Host().runServices();
		System.out.println(activity.getTitle());
		ListView tracks = activity.findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getCount(); i++) {
			AudioItem track = (AudioItem) tracks.getItemAtPosition(i);
			System.out.println("  " + track.title + " - " + track.description + " (" + track.path + ")");
		}
	}
}
