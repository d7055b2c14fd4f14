/*
 * Builds the intents exchanged with the support service under one action name. Commands carry a
 * scanner id and an action code, results also carry a status, and either may carry a value in the
 * Data extra. Both kinds share the action name, so isResult tells them apart by the presence of
 * Status.
 */
package ru.jalnenor;

import android.content.Intent;

import melvavik.json.JObject;

public class Controls
{
	public static final String COMMAND_INTENT_NAME = "ru.jalnenor.control";
	public static final String SUPPORT_SERVICE = "ru.jalnenor.hwsupport";
	
	public static final String STATUS = "Status";
	public static final String SCANER_ID_EX = "Scanner";
	public static final String ACTION = "Action";
	public static final String DATA_EX = "Data";
	
	public static final int STATUS_OK = 0;
	
	public static final int ACTION_CONFIG = 0;
	public static final int ACTION_POWER = 1;
	public static final int ACTION_SCAN = 2;
	public static final int ACTION_AUTO_SCAN = 3;

	public static final int ACTION_SILENT_MODE = 10;
	
	private Controls()
	{}
	
	/**
	 * The scanner id goes under the Scanner key and the action code under Action; no Status is
	 * set, so isResult returns false for these intents.
	 */
	public static Intent createCommandIntent(int id, int action)
	{
		Intent intent = new Intent(COMMAND_INTENT_NAME);
		intent.putExtra(SCANER_ID_EX, id);
		intent.putExtra(ACTION, action);
		return intent;
	}
	
	public static Intent createCommandIntent(int id, int action, boolean value)
	{
		return createCommandIntent(id, action).putExtra(DATA_EX, value);
	}
	
	public static Intent createCommandIntent(int id, int action, int value)
	{
		return createCommandIntent(id, action).putExtra(DATA_EX, value);
	}
	
	public static Intent createCommandIntent(int id, int action, String value)
	{
		return createCommandIntent(id, action).putExtra(DATA_EX, value);
	}
	
	/**
	 * Objects are not put as extras directly but as the string form of JObject.store(value), so
	 * receivers read Data as a String.
	 */
	public static Intent createCommandIntent(int id, int action, Object value)
	{
		return createCommandIntent(id, action).putExtra(DATA_EX, JObject.store(value).toString());
	}
	
	public static Intent createResultIntent(int id, int action, int resultStatus)
	{
		Intent intent = new Intent(COMMAND_INTENT_NAME);
		intent.putExtra(SCANER_ID_EX, id);
		intent.putExtra(STATUS, resultStatus);
		intent.putExtra(ACTION, action);
		return intent;
	}

	public static Intent createResultIntent(int id, int action, int resultStatus, boolean value)
	{
		Intent intent = createResultIntent(id, action, resultStatus);
		intent.putExtra(DATA_EX, value);
		return intent;
	}

	public static Intent createResultIntent(int id, int action, int resultStatus, String value)
	{
		Intent intent = createResultIntent(id, action, resultStatus);
		intent.putExtra(DATA_EX, value);
		return intent;
	}
	
	/**
	 * There is no result overload that takes an int value, so an int passed here boxes to Integer
	 * and lands in this Object overload.
	 */
	public static Intent createResultIntent(int id, int action, int resultStatus, Object value)
	{
		Intent intent = createResultIntent(id, action, resultStatus);
		intent.putExtra(DATA_EX, JObject.store(value).toString());
		return intent;
	}
	
	public static boolean isResult(Intent intent)
	{
		return intent.hasExtra(STATUS);
	}
}
