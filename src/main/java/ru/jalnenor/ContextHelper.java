/*
 * Holds one process-wide Context in a static field; Core sets it in onCreate, and getContext
 * returns null until then.
 */
package ru.jalnenor;

import android.content.Context;

public class ContextHelper
{
	private static Context _context;
	
	private ContextHelper()
	{}
	
	public static Context getContext()
	{
		return _context;
	}
	
	public static void setContext(Context context)
	{
		_context = context;
	}
}
