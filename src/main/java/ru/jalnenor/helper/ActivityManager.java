/*
 * Routes many screens through one activity class: each integer id is registered with an
 * ActivityHelper, and starting an id sends an intent to CustomActivity tagged with that id, so the
 * one activity can act as whichever screen the helper describes. An id must be registered before
 * it is started; starting an unknown id does nothing.
 */
package ru.jalnenor.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import gnu.trove.map.hash.TIntObjectHashMap;

import ru.jalnenor.Core;
import ru.jalnenor.ui.CustomActivity;

public class ActivityManager {

	public interface ActivityHelper {
		void					onCreate(Activity a, Bundle icicle);
		void					onSaveInstanceState(Activity a, Bundle outState);
		boolean					onCreateOptionsMenu(Activity a, Menu menu);
		boolean					onOptionsItemSelected(Activity a, MenuItem item);
		void					onActivityResult(Activity a, int requestCode, int resultCode, Intent data);
		void					onStart(Activity a);
		void					onStop(Activity a);
		void					onDestroy(Activity a);
		
		String					getResourcesFolder();
	}
	
	private static ActivityManager _instance = new ActivityManager();
	/**
	 * Registering an id that is already present replaces its helper.
	 */
	private TIntObjectHashMap<ActivityHelper> _activities = new TIntObjectHashMap<ActivityHelper>();
	
	public static ActivityManager getInstance() {
		return _instance;
	}
	
	private ActivityManager() {}
	
	public void registerActivity(int id, ActivityHelper helper) {
		_activities.put(id, helper);
	}
	
	public void startActivityForResult(Activity activity, int id, int requestCode, Intent i) {
		if(_activities.containsKey(id)) {
			// Every registered screen runs in CustomActivity; the "__ACTIVITY_ID__" extra tells it
			// which helper to look up with getHelper.
			// No new task here: a screen in another task could not return its result.
			i.setClass(Core.getInstance(), CustomActivity.class)
			.putExtra("__ACTIVITY_ID__", id);
			activity.startActivityForResult(i, requestCode);
		}
	}

	/**
	 * Starts from the application context rather than an activity, hence the
	 * FLAG_ACTIVITY_NEW_TASK flag; returns false, leaving the intent unchanged, when the id is
	 * unregistered.
	 */
	public boolean startActivity(int id, Intent i) {
		if(_activities.containsKey(id)) {
			i.setClass(Core.getInstance(), CustomActivity.class)
			.putExtra("__ACTIVITY_ID__", id)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Core.getInstance().startActivity(i);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for an id that was never registered.
	 */
	public ActivityHelper getHelper(int id) {
		return _activities.get(id);
	}
}
