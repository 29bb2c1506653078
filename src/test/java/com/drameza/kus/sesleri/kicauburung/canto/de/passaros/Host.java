package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of the Android host that Robolectric leaves to the test: runs the services the app has
 * started, as the system would, until none is left. An IntentService is created, handles the
 * intent and is destroyed; any other service is created once and then gets each of its start
 * commands. The main looper is idled before and after each, so local broadcasts are delivered.
 */
final class Host {

	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();

	private int startId;

	/**
	 * Runs the started services; returns their intents, in the order run.
	 */
	@SuppressWarnings("unchecked")
	List<Intent> runServices() throws ClassNotFoundException {
		List<Intent> run = new ArrayList<Intent>();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent()
						.destroy();
			} else {
				if (!running.containsKey(name)) {
					running.put(name, Robolectric.buildService(type, intent).create());
				}
				running.get(name).withIntent(intent).startCommand(0, ++startId);
			}
			run.add(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return run;
	}

	/**
	 * Destroys the services still running, as the system does when the app goes.
	 */
	void stopServices() {
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
		running.clear();
	}
}
