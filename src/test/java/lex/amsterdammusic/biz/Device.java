/*
 * Runs the app under Robolectric as a device would. start() clears static state left in the class
 * loader and registers binders for AudioService and AudioCacheService. settle() then alternates
 * idling the main looper with taking the next recorded startService intent and passing it to
 * deliver(). deliver() drops records that are really binds, runs each start on a cached
 * ServiceController with a rising start id, drains an IntentService's own looper, and destroys a
 * service that stopped itself. The services, startId and lastStartIds state is built up across
 * these calls, so one Device serves one test run.
 */
package lex.amsterdammusic.biz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The device's part of running the app, which Robolectric leaves out: real service instances for
 * the intents the app starts and the services it binds, media that MediaPlayer can play, and the
 * main looper run until the app is quiet. The start and the tests share it.
 */
public final class Device {
	/** Every track lasts this long for MediaPlayer. */
	public static final int TRACK_MS = 2000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, made on first need by controller() and dropped only when
	 * destroyIfStopped ends that service.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * One counter for all services, so every delivered start gets a distinct id starting at 1.
	 */
	private int startId;
	/**
	 * The id of the latest start per class, compared with the id a service passed to stopSelf to
	 * tell whether it stopped after its last intent.
	 */
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/** Robolectric records each bindService as a start too: these intents are left out. */
	private final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * An identity set, not an equals set: the PLAY record that appears twice is one object, so its
	 * second record is skipped, while a separate but equal intent is still delivered.
	 */
	private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	private Device() {
	}

	/**
	 * Clears the static state left by an earlier test in this class loader, and makes
	 * AudioService and AudioCacheService ready to be bound.
	 */
	public static Device start() {
		// With the singleton nulled, the next getInstance builds a new manager, so receivers
		// registered in an earlier test do not hear this test's broadcasts.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(AudioCacheService.class, "cacheRegistry", null);
		setStatic(Audio46037_PlaylistManager.class, "currentPlaylist", null);
		((Map<?, ?>) getStatic(AudioService.class, "playlists")).clear();
		// Every data source reports a duration of TRACK_MS and no preparation delay, so any track
		// can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// AsyncTask work runs on the calling thread, so it is finished by the time the looper idle
		// in settle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final Device device = new Device();
		// PLAY is registered for binding as well, but bindable keeps it out of bindIntents so that
		// its start record is still delivered.
		device.bindable(AudioService.class, "lex.amsterdammusic.biz.audio.action.START", "lex.amsterdammusic.biz.audio.action.PLAY");
		// The cast passes one null action rather than a null array, so bindable's loop runs once
		// and registers the bare intent that carries only the component.
		device.bindable(AudioCacheService.class, (String) null);
		return device;
	}

	public ActivityController<Audio46037> launch() {
		return launch(null);
	}

	/** Creates, starts, resumes and shows the screen, then settles. */
	public ActivityController<Audio46037> launch(final Intent intent) {
		// setup() leaves the service starts made by the activity unrun; settle() delivers them.
		final ActivityController<Audio46037> controller = Robolectric.buildActivity(Audio46037.class, intent).setup();
		settle();
		return controller;
	}

	/**
	 * Runs the main looper and hands each service intent the app started to its service, until
	 * nothing is left to do.
	 */
	public void settle() {
		// 500 rounds put a bound on a loop of starts that keep posting further starts; reaching
		// the bound fails the test.
		for (int round = 0; round < 500; round++) {
			// Idling first records starts posted by handlers before the queue of started services
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(app).getNextStartedService();
			// No pending start right after an idle means that both the looper and the start queue
			// are empty.
			if (intent == null) {
				return;
			}
			deliver(intent);
		}
		throw new AssertionError("the app did not settle");
	}

	/** Settles until cond holds, giving threads of the app time to work; false on timeout. */
	public boolean waitFor(final BooleanSupplier cond, final long ms) {
		// Wall-clock time, not the looper clock, because cond may depend on threads that the
		// looper does not run.
		final long end = System.currentTimeMillis() + ms;
		while (true) {
			settle();
			if (cond.getAsBoolean()) {
				return true;
			}
			// Checked after cond, so a condition that holds at the deadline still returns true.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// A short real sleep lets the app's background threads make progress between
				// settles.
				Thread.sleep(20);
			} catch (final InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The live instance of a service, created when there is none. */
	public <T extends Service> T service(final Class<T> cls) {
		return cls.cast(controller(cls).get());
	}

	private ServiceController<? extends Service> controller(final Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return controller;
	}

	private void bindable(final Class<? extends Service> cls, final String... actions) {
		// onBind is called once, on the live instance, and that binder is handed to every matching
		// bindService, so binding never builds a second instance of the service.
		final IBinder binder = controller(cls).get().onBind(new Intent(app, cls));
		final ComponentName name = new ComponentName(app, cls);
		for (final String action : actions) {
			final Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
			// Only PLAY is also started by the app, so it alone must stay deliverable.
			if (!"lex.amsterdammusic.biz.audio.action.PLAY".equals(action)) {
				bindIntents.add(intent);
			}
		}
	}

	/**
	 * The app binds with the START intent and the bare cache intent only; the PLAY intent that it
	 * both starts and binds is the same object twice, so only its first record is a start.
	 */
	private void deliver(final Intent intent) {
		// filterEquals ignores extras, so a bind record is dropped whatever extras it carries.
		for (final Intent bind : bindIntents) {
			if (bind.filterEquals(intent)) {
				return;
			}
		}
		if (!delivered.add(intent)) {
			return;
		}
		final Class<? extends Service> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (final ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// A service that already stopped itself is destroyed first, so this start builds a new
		// instance, as the platform would.
		destroyIfStopped(cls);
		// Example: the third start of any service gets id 3, and lastStartIds records 3 for that
		// class.
		final int id = ++startId;
		lastStartIds.put(cls, id);
		controller(cls).withIntent(intent).startCommand(0, id);
		final Service service = controller(cls).get();
		if (service instanceof IntentService) {
			// An IntentService handles its intent on its own looper; idling that looper runs
			// onHandleIntent now, and the service is then checked for the stopSelf it makes after
			// its last intent.
			shadowOf((Looper) getField(IntentService.class, service, "mServiceLooper")).idle();
			destroyIfStopped(cls);
		}
	}

	/** A service that stopped itself after its last intent is gone, unless it is bound. */
	private void destroyIfStopped(final Class<? extends Service> cls) {
		final ServiceController<? extends Service> controller = services.get(cls);
		if (controller != null && cls != AudioService.class && cls != AudioCacheService.class
				&& (shadowOf(controller.get()).isStoppedBySelf() || lastStartIds.get(cls).equals(shadowOf(controller.get()).getStopSelfId()))) {
			controller.destroy();
			services.remove(cls);
		}
	}

	private static Object getStatic(final Class<?> cls, final String name) {
		return getField(cls, null, name);
	}

	/**
	 * Reflection failures become AssertionError, so a renamed field fails the test at once.
	 */
	private static Object getField(final Class<?> cls, final Object target, final String name) {
		try {
			final Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void setStatic(final Class<?> cls, final String name, final Object value) {
		try {
			final Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
