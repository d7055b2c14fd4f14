package ru.jalnenor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ru.jalnenor.helper.ActivityManager;
import ru.jalnenor.helper.ActivityManager.ActivityHelper;

/**
 * Экран, поведение которого задает помощник, зарегистрированный в {@link ActivityManager}
 * под идентификатором из параметра "__ACTIVITY_ID__". Без помощника экран сразу закрывается.
 */
public class CustomActivity extends Activity
{
	private ActivityHelper _helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_helper = ActivityManager.getInstance().getHelper(getIntent().getIntExtra("__ACTIVITY_ID__", 0));
		if (_helper == null)
		{
			finish();
			return;
		}
		_helper.onCreate(this, savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (_helper != null)
		{
			_helper.onSaveInstanceState(this, outState);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return _helper != null && _helper.onCreateOptionsMenu(this, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return _helper != null && _helper.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (_helper != null)
		{
			_helper.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if (_helper != null)
		{
			_helper.onStart(this);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if (_helper != null)
		{
			_helper.onStop(this);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (_helper != null)
		{
			_helper.onDestroy(this);
		}
	}
}
