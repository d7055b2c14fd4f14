/*
 * Simulates a pushed message on the device: it builds a broadcast with the C2DM receive action
 * carrying text, data and a local flag set to true, and sends it through the given context. The
 * two-argument form passes a null base, so no base extra is added.
 */
package ru.jalnenor.utils;

import android.content.Context;
import android.content.Intent;

public class GCMTool {
	private GCMTool() {
	
	}
	/**
	 * Обертка для жесткого локального вызова методов имитирования сообщений через гугл
	 */
	public static void sendMessage(Context context, String message, String data) {
		sendMessage(context, message, data, null);
	}
	
	public static void sendMessage(Context context, String message, String data, String base) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.putExtra("text", message);
		i.putExtra("data", data);
		i.putExtra("local", true);
		if (base != null)
			i.putExtra("base", base);
		context.sendBroadcast(i);
	}
}
