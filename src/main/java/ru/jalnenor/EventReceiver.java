/*
 * Reacts to system broadcasts: a boot event may start WebService, a connectivity change restarts
 * it when it is already running, and Bluetooth state changes are tracked. Its one shared instance
 * is the receiver that Core registers at runtime.
 */
package ru.jalnenor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

public class EventReceiver extends BroadcastReceiver
{
	public static final EventReceiver SHARED_INSTANCE = new EventReceiver();
	
	/**
	 * Last seen Bluetooth enabled state; it is null until the first state-change broadcast and is
	 * then updated only when the value differs.
	 */
	private Boolean _btState;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			if (Perferences.getInstance().StartOnBoot())
			{
				context.startService(new Intent(context, WebService.class));
			}
		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			if (WebService.STARTED)
			{
				// Sent only while WebService.STARTED is true, so a change in connectivity never
				// starts a stopped service.
				context.startService(new Intent(context, WebService.class).putExtra(WebService.RESTART, true));
			}
			
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
			{
				cm.getActiveNetworkInfo().getType();
			}
		}
		else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ||
				Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
		{
			// события экрана не обрабатываются
		}
		else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
		{
			intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		}
		else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
		{
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (_btState == null || _btState.booleanValue() != btAdapter.isEnabled())
			{
				_btState = btAdapter.isEnabled();
			}
		}
	}
}
