/*
 * Turns an Initializer and an Executor into a service. The constructor lets the Initializer fill a
 * ServiceDescriptor, registers it with Services and then keeps the Executor. invoke runs the
 * Executor and tags its output with the descriptor's endpoint. The static methods wrap an
 * EventReceiver as a global or local BroadcastReceiver.
 */
package ru.jalnenor.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ru.jalnenor.Core;
import ru.jalnenor.ServiceDescriptor;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

public class ScriptHelper extends ServiceHelper{
	private ServiceDescriptor _descriptor = new ServiceDescriptor(this);
	private Executor _executor;

	public interface Initializer {
		void onInit(ServiceDescriptor descr);
	}
	public interface EventReceiver {
		void onReceive(Context context, Intent intent);
	}
	public interface Executor {
		ValueMap onExecute(Context ctx, ValueMap in);
	}
	
	public ScriptHelper(Initializer init, Executor executor) {
		// If the Initializer or the registration throws, the exception is dropped and _executor
		// stays null, so invoke then answers with E_INVALID_SERVICE.
		try {
			init.onInit(_descriptor);
			Services.getInstance().addService(_descriptor);
			_executor = executor;
		} catch (Exception e) {
		}
	}

	@Override
	public ServiceDescriptor getDescriptor() {
		return _descriptor;
	}

	@Override
	public ValueMap invoke(Context ctx, ValueMap in) {
		ValueMap out;
		if(_executor == null) {
			out = new ValueMap();
			out.put("Service", _descriptor.ENDPOINT);
			out.put("Result", E_INVALID_SERVICE);
		} else {
			// The Executor must return a non-null map, because put is then called on it; the
			// "Service" key it may have set is overwritten.
			out = _executor.onExecute(ctx, in);
			out.put("Service", _descriptor.ENDPOINT);
		}
		return out;
	}

	public static void registerReceiver(final EventReceiver r, IntentFilter filter) {
		Core.getInstance().registerReceiver(
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					r.onReceive(context, intent);
				}
			}, filter);
	}

	public static void registerLocalReceiver(final EventReceiver r, IntentFilter filter) {
		LocalBroadcastManager.getInstance(Core.getInstance()).registerReceiver(
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					r.onReceive(context, intent);
				}
			}, filter);
	}
}
