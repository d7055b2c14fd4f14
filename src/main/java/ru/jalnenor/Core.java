/*
 * Application class that sets up process-wide services on start: a main-thread Handler for posting
 * work, a local broadcast manager, a device ID and the registration of the shared EventReceiver.
 * getInstance returns null until onCreate has run.
 */
package ru.jalnenor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.util.zip.Adler32;

public class Core extends Application
{
	private static Core _instance;
	private Handler _handler;
	private LocalBroadcastManager _broadcast;
	private int _ID;
	
	public static Core getInstance()
	{
		return _instance;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		_handler = new Handler();
		_instance = this;
		_broadcast = LocalBroadcastManager.getInstance(this);
		Adler32 adler = new Adler32();
		adler.update(Build.SERIAL.getBytes());
		// The Adler32 checksum of the device serial fits in 32 bits; the int cast makes values
		// from 0x80000000 up negative, so 0x80000000 becomes Integer.MIN_VALUE.
		_ID = (int) (adler.getValue() & 0xFFFFFFFFL);
		ContextHelper.setContext(this);
		// Эти события приходят только приемникам, зарегистрированным во время работы
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(EventReceiver.SHARED_INSTANCE, filter);
	}
	
	public void invoke(Runnable r)
	{
		_handler.post(r);
	}
	
	/**
	 * Starts a new thread on each call, unlike invoke and invokeLater, which run their work
	 * through the main-thread handler.
	 */
	public void invokeThread(Runnable r)
	{
		new Thread(r).start();
	}
	
	public void invokeLater(Runnable r, long delayMillis)
	{
		_handler.postDelayed(r, delayMillis);
	}
	
	public int getID()
	{
		return _ID;
	}
	
	public void sendLocal(Intent intent)
	{
		_broadcast.sendBroadcast(intent);
	}
}
