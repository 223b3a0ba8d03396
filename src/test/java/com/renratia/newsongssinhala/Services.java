/*
 * The constructor clears static state that an earlier test in the same class loader left behind
 * and records local broadcasts. get builds each service once and registers its binder for the bind
 * actions. start delivers a start intent and destroys a service that stopped itself. pump repeats
 * idling and delivery until a whole round finds nothing to do. A test builds Services before its
 * activities and gets the bound services before a screen binds them.
 */
package com.renratia.newsongssinhala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services in a test: it creates each service once, hands its
 * binder to the activities that bind it, delivers the intents that the app starts, runs the
 * IntentServices' work, and records the local broadcasts.
 */
final class Services {
	/** The actions of the intents that the screens bind the services with. */
	private static final Map<Class<?>, String[]> BIND_ACTIONS = Map.of(
			AudioService.class, new String[]{"com.renratia.newsongssinhala.audio.action.START",
					"com.renratia.newsongssinhala.audio.action.PLAY"},
			AudioCacheService.class, new String[]{"com.renratia.newsongssinhala.AudioCache.action.START"});
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Holds a service from its first get until it stops itself in start; the next get after that
	 * builds a new instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Every matching local broadcast, in the order received; the list is never cleared, so sent
	 * and await see the whole test's history.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Worker threads of IntentServices that start destroyed, which the next pump round joins so
	 * their work is over before it can settle.
	 */
	private final List<Thread> stopping = new ArrayList<>();
	/**
	 * Shared by all services and raised before each delivery, so start ids begin at 1 and never
	 * repeat within one Services.
	 */
	private int startId;

	Services(String... actions) {
		// the app keeps these in static fields, which outlive one test in the same class loader
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		// The next getInstance then builds a new manager, so receivers registered in earlier tests
		// no longer get this test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Podcast39541_PlaylistManager.setCurrentPlaylist(null);
		Shoutcastradio_1602900325_406e579f4a_PlaylistManager.setCurrentPlaylist(null);
		// AsyncTasks then run their background part on the calling thread, finished before execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the device has its storage in place
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A broadcast matches only if every category it carries is in the filter, so this lets
		// intents marked with the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
			// A service with no entry in BIND_ACTIONS gets no binder registered, so binding it
			// finds nothing.
			for (String action : BIND_ACTIONS.getOrDefault(type, new String[0])) {
				Intent intent = new Intent(action, null, app, type);
				// onBind runs here once per action, not when a screen binds; a later bindService
				// with an intent of the same action and class gets this binder.
				shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
						controller.get().onBind(intent));
			}
		}
		return (T) controller.get();
	}

	/**
	 * Delivers one start intent as Android would. A service that calls stopSelf() while it handles
	 * the intent is destroyed; the work its thread already runs goes on to its end.
	 */
	void start(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = get(type);
			// Both shadow fields are reset so that the check below sees only what this intent's
			// handling did.
			ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
			ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
			running.get(type).withIntent(intent).startCommand(0, ++startId);
			// Only a stop that left stopSelfId at 0 destroys the service. Ids handed out start at
			// 1, so a stop that records an id keeps the service running.
			if (shadowOf(service).isStoppedBySelf() && (int) ReflectionHelpers.getField(shadowOf(service), "stopSelfId") == 0) {
				if (service instanceof IntentService) {
					// The worker thread is taken before destroy, because destroy removes the
					// service from running and pump then joins the thread.
					stopping.add(((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread());
				}
				running.remove(type).destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs everything the app has set going until nothing is left: the main thread's messages,
	 * started services, and the work queued on the IntentServices' threads.
	 */
	void pump() {
		Looper main = Looper.getMainLooper();
		// Capping the rounds at 200 makes services that keep starting each other fail with an
		// error instead of looping forever.
		for (int round = 0; round < 200; round++) {
			shadowOf(main).idle();
			boolean busy = false;
			for (Thread thread : stopping) {
				try {
					thread.join(10000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			// Threads that were just joined may have posted to the main looper, so they count as
			// activity and force another round.
			busy = stopping.size() > 0;
			stopping.clear();
			// Delivering an intent can start further services, and the loop keeps taking intents
			// until the queue is empty.
			for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
				start(intent);
				busy = true;
			}
			for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
				if (controller.get() instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
					if (!shadowOf(looper).isIdle()) {
						shadowOf(looper).idle();
						busy = true;
					}
				}
			}
			// Settles only after a whole round did nothing. For example, a service started in this
			// round sets busy, and the next round runs whatever it posted.
			if (!busy && shadowOf(main).isIdle()) {
				return;
			}
		}
		throw new AssertionError("the app's services never settled");
	}

	/**
	 * Delivers the intents started so far, leaving the work they queue on the services' threads to
	 * run on its own.
	 */
	void startPending() {
		// Unlike pump, this never idles the IntentServices' loopers, so their work races the test,
		// which then waits with await.
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
			start(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until a broadcast with this action has been recorded. */
	void await(String action) {
		// Polls at most 500 times, 10 ms apart, about 5 seconds. Local broadcasts are delivered on
		// the main looper, so it is idled after each sleep.
		for (int i = 0; i < 500 && sent(action).isEmpty(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (sent(action).isEmpty()) {
			throw new AssertionError("no " + action);
		}
	}

	/** The view of a list row, laid out as on a small phone screen. */
	static View row(Activity screen, int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// A zero spec is UNSPECIFIED, and the fixed 320 by 800 layout creates holders only for
		// rows that fit; a later index gives a null holder and throws here.
		list.measure(0, 0);
		list.layout(0, 0, 320, 800);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** The entry of a view's context menu with this title, or null. */
	static MenuItem contextMenuItem(Activity screen, View view, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as text with the string resource, and the first match wins.
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** The broadcasts recorded with this action. */
	List<Intent> sent(String action) {
		List<Intent> result = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// The action given must not be null, because it is the receiver of equals.
			if (action.equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}
}
