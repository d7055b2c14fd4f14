package ru.jalnenor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ru.jalnenor.ACodeLogger;
import ru.jalnenor.Perferences;
import ru.jalnenor.ServiceDescriptor;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.WebService;
import ru.jalnenor.helper.Services;
import ru.jalnenor.helper.instances.Halt;
import ru.jalnenor.helper.instances.NFCReader;
import ru.jalnenor.supporttool.R;
import ru.jalnenor.utils.Binder;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

/**
 * Главный экран: журнал приложения и меню. Запущенный действием ru.jalnenor.1c.tools, он
 * без показа экрана выполняет по порядку вызовы из параметра Data (XML-массив структур)
 * и возвращает вызывающему их результаты в Data.
 */
public class Main extends Activity
{
	public static final String ACTION_TOOLS = "ru.jalnenor.1c.tools";
	
	private ValueArray<ValueMap> _calls;
	private ValueArray<ValueMap> _results = new ValueArray<ValueMap>();
	private BroadcastReceiver _waiting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (ACTION_TOOLS.equals(getIntent().getAction()))
		{
			_calls = new ValueArray<ValueMap>();
			XmlSerializer.load(_calls, getIntent().getStringExtra("Data"));
			runCalls();
			return;
		}
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction()))
		{
			byte[] id = getIntent().getByteArrayExtra(NfcAdapter.EXTRA_ID);
			if (id != null)
			{
				NFCReader.tagDiscovered(id);
			}
			finish();
			return;
		}
		setContentView(R.layout.main);
		((ListView) findViewById(R.id.lv_log)).setAdapter(ACodeLogger.getInstance().getAdapter(this));
		startService(new Intent(this, WebService.class));
	}
	
	/**
	 * Выполняет вызовы до первого с ненулевым Result. Вызов службы, ожидающей пользователя,
	 * продолжается после ее Services.finish.
	 */
	private void runCalls()
	{
		while (_results.size() < _calls.size())
		{
			ValueMap call = _calls.get(_results.size());
			String name = call.getString("Service");
			ValueMap result = Services.getInstance().invoke(this, name, call, false);
			ServiceDescriptor service = Services.getInstance().getService(name);
			if (result.getInt("Result", -1) == ServiceHelper.E_OK && service != null && service.WAIT)
			{
				_waiting = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						LocalBroadcastManager.getInstance(Main.this).unregisterReceiver(this);
						_waiting = null;
						ValueMap finished = new ValueMap();
						XmlSerializer.load(finished, intent.getStringExtra("Data"));
						_results.add(finished);
						if (finished.getInt("Result", -1) == ServiceHelper.E_OK)
						{
							runCalls();
						}
						else
						{
							finishCalls();
						}
					}
				};
				LocalBroadcastManager.getInstance(this).registerReceiver(_waiting, new IntentFilter(Services.ACTION_FINISHED));
				return;
			}
			_results.add(result);
			if (result.getInt("Result", -1) != ServiceHelper.E_OK)
			{
				break;
			}
		}
		finishCalls();
	}
	
	private void finishCalls()
	{
		setResult(RESULT_OK, new Intent().putExtra("Data", XmlSerializer.store(_results)));
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		if (_waiting != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(_waiting);
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.mi_settings:
			View settings = getLayoutInflater().inflate(R.layout.settings, null);
			Binder.getBinder(Perferences.class).bindTo(Perferences.getInstance(), settings);
			new AlertDialog.Builder(this)
				.setTitle(item.getTitle())
				.setView(settings)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						Perferences.getInstance().store();
						startService(new Intent(Main.this, WebService.class).putExtra(WebService.RESTART, true));
					}
				})
				.show();
			return true;
		case R.id.mi_reload:
			Services.getInstance().reload();
			return true;
		case R.id.mi_clear:
			ACodeLogger.getInstance().clear();
			return true;
		case R.id.mi_execute:
			// перезапуск сервера выполняет startup.xml
			startService(new Intent(this, WebService.class).putExtra(WebService.RESTART, true));
			return true;
		case R.id.mi_about:
			View about = getLayoutInflater().inflate(R.layout.about, null);
			try
			{
				((TextView) about.findViewById(R.id.lbl_version)).setText(
						getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
			new AlertDialog.Builder(this).setView(about).show();
			return true;
		case R.id.mi_quit:
			Halt.halt();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
