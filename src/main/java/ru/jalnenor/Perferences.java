/*
 * Holds app-wide boolean switches as a lazily created singleton. The constructor reads one JSON
 * string from the default shared preferences under "Settings" and loads it into the fields through
 * JObject, using their JSONField names. store writes the whole object back under that key. BindTo
 * view ids link each field to a switch in the UI. Field initializers are the defaults when nothing
 * has been saved.
 */
package ru.jalnenor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import melvavik.annotations.JSONField;
import melvavik.json.JObject;

import ru.jalnenor.supporttool.R;
import ru.jalnenor.utils.Binder;

public class Perferences
	{
	private static final String SETTINGS_NAME = "Settings";

	/**
	 * Created on first getInstance; construction needs Core.getInstance() to return a usable
	 * Context.
	 */
	private static Perferences _instance;

	@JSONField(name = "WebServer")
	@Binder.BindTo(viewId = R.id.sw_webserver)
	private boolean ALLOW_SERVER_CALLS = true;

	@JSONField(name = "WebServerGlobal")
	@Binder.BindTo(viewId = R.id.sw_network)
	private boolean ALLOW_SERVER_OVER_NETWORK = true;
	
	@JSONField(name = "ExecutionLog")
	@Binder.BindTo(viewId = R.id.sw_log)
	private boolean LOG_EXECUTION = false;
	
	@JSONField(name = "ShowNotification")
	@Binder.BindTo(viewId = R.id.sw_show_notification)
	private boolean SHOW_NOTIFICATION = true;
	
	@JSONField(name = "StartOnBoot")
	@Binder.BindTo(viewId = R.id.sw_start_on_boot)
	private boolean START_ON_BOOT = true;
	
	@JSONField(name = "LogLocal")
	@Binder.BindTo(viewId = R.id.sw_log_local)
	private boolean LOG_LOCAL_EVENTS = true;

	public static Perferences getInstance()
		{
		if (_instance == null)
			_instance = new Perferences();
		return _instance;
		}

	private Perferences()
		{
		// Read settings
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(Core.getInstance());
		// Null when settings were never stored, which keeps every field at its initializer value.
		String v = s.getString(SETTINGS_NAME, null);
		if (v != null)
			JObject.load(this, v);
		}

	public void store()
		{
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Core.getInstance()).edit();
		e.putString(SETTINGS_NAME, JObject.store(this).toString());
		// commit writes synchronously, so the new values are on disk once store returns.
		e.commit();
		}

	public boolean AllowWebServer()
		{
		return ALLOW_SERVER_CALLS;
		}
	
	public boolean AllowWebOnNetwork()
		{
		return ALLOW_SERVER_OVER_NETWORK;
		}
	
	public boolean LogExecution()
		{
		return LOG_EXECUTION;
		}
	
	public boolean ShowNotification()
		{
		return SHOW_NOTIFICATION;
		}
	
	public boolean StartOnBoot()
		{
		return START_ON_BOOT;
		}
	
	public boolean LogLocalEvents()
		{
		return LOG_LOCAL_EVENTS;
		}

	}
