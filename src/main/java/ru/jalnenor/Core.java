package ru.jalnenor;

import android.app.Application;
import android.content.Intent;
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
		_ID = (int) (adler.getValue() & 0xFFFFFFFFL);
	}
	
	public void invoke(Runnable r)
	{
		_handler.post(r);
	}
	
	public void invokeThread(Runnable r)
	{
		new Thread(r).start();
	}
	
	public void invokeLater(Runnable r, long second)
	{
		_handler.postDelayed(r, second);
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
