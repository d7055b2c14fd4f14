/*
 * Records location fixes from one provider into a bounded in-memory queue while showing an ongoing
 * notification. onStartCommand publishes the running instance through a static field, subscribes
 * to updates using the interval and distance extras, and replays the last known fix. Each
 * onLocationChanged refreshes the notification and appends a timestamped point. getLog drains the
 * queue, so each point is handed out once. All queue access is synchronized on the queue itself.
 * onDestroy clears the queue, removes the listener and drops the static instance.
 */
package ru.jalnenor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

import ru.jalnenor.supporttool.R;
import ru.jalnenor.utils.ValueMap;

public class GPSTrackerService extends Service implements LocationListener
	{
	private static final int NOTIFICATION_ID = 400;
	public static final String PARAM_INTERVAL = "Interval";
	public static final String PARAM_DISTANCE = "MinDistance";
	
	public class TrackEvent
		{
		/**
		 * The time is taken when the event is built, not from the Location's own timestamp.
		 */
		final long WHEN = System.currentTimeMillis();
		final double LAT;
		final double LONG;
		
		public TrackEvent(Location l)
			{
			LAT = l.getLatitude();
			LONG = l.getLongitude();
			}
		}
	
	/**
	 * Capped at 1024 entries by onLocationChanged and emptied by getLog and onDestroy.
	 */
	private Queue<TrackEvent> _log = new LinkedList<TrackEvent>();

	/**
	 * Set in onStartCommand and reset to null in onDestroy, so callers must handle null when the
	 * service is not running.
	 */
	private static GPSTrackerService _instance;
	
	
	public static GPSTrackerService getInstance()
		{
		return _instance;
		}

	@Override
	public IBinder onBind(Intent intent)
		{
		// Binding is refused; other code reaches the service through getInstance instead.
		return null;		
		}
	
	@Override
	public void onCreate()
		{
		super.onCreate();
		}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Published even for a null intent or a disabled provider; in the disabled case stopSelf
		// leads to onDestroy, which resets it.
		_instance = this;
		if (intent != null)
			{
			LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			String provider = intent.hasExtra("Provider") ? intent.getStringExtra("Provider") : LocationManager.GPS_PROVIDER;
			if (mgr.isProviderEnabled(provider))
				{
				// Defaults are a 60000 ms interval and a 1 metre minimum distance when the extras
				// are absent.
				mgr.requestLocationUpdates(provider, intent.getIntExtra(PARAM_INTERVAL, 60000), intent.getFloatExtra(PARAM_DISTANCE, 1), this);
				Notification.Builder b = new Notification.Builder(this);
				b.setContentTitle("GPS");
				b.setSmallIcon(R.drawable.ic_menu_gps);
				// The first notification carries no time; later fixes replace it with one stamped
				// with the current time.
				b.setWhen(0);
				b.setContentText("Запись маршрута включена");
				b.setOngoing(true);
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(NOTIFICATION_ID, b.getNotification());
				// Replaying the cached fix puts a point in the log right away instead of waiting
				// for the first update.
				Location lastLoc = mgr.getLastKnownLocation(provider);
				if (lastLoc != null)
					onLocationChanged(lastLoc);
				}
			else
				stopSelf(startId);
			}
		// A restart after the process is killed can arrive with a null intent, which the check
		// above skips without subscribing.
		return super.onStartCommand(intent, flags, startId);
		}


	@Override
	public void onLocationChanged(Location l)
		{
		Notification.Builder b = new Notification.Builder(this);
		b.setContentTitle("GPS");
		b.setSmallIcon(R.drawable.ic_menu_gps);
		b.setWhen(System.currentTimeMillis());
		b.setContentText("Запись маршрута включена");
		b.setContentInfo("Местоположение изменено");
		b.setOngoing(true);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, b.getNotification());
		synchronized (_log)
			{
			// Keep only the most recent points
			while (_log.size() >= 1024)
				_log.poll();
			_log.add(new TrackEvent(l));
			}
		}
	

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
		{
		System.out.println("Status nchanged");
		}
	

	@Override
	public void onProviderEnabled(String provider)
		{
		}
	

	@Override
	public void onProviderDisabled(String provider)
		{
		// Losing the provider ends recording; onDestroy then unregisters the listener and clears
		// the notification.
		stopSelf();
		}
	
	
	@Override
	public void onDestroy()
		{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
		_instance = null;
		synchronized (_log)
			{
			// Points not yet collected by getLog are discarded here.
			_log.clear();
			}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);
		super.onDestroy();
		}
	
	
	/**
	 * Appends to the caller's list, oldest first, one map per point with Time as a Calendar plus
	 * Latitude and Longitude; the queue is emptied, so a second call returns only points recorded
	 * since.
	 */
	public void getLog(ArrayList<ValueMap> log)
		{
		synchronized (_log)
			{
			while (!_log.isEmpty())
				{
				ValueMap v = new ValueMap();
				TrackEvent e = _log.poll();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(e.WHEN);
				v.put("Time", c);
				v.put("Latitude", e.LAT);
				v.put("Longitude", e.LONG);
				log.add(v);
				}
			}
		}
	}
