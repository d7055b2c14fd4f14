/*
 * Keeps an in-memory log of the last 50 events, shows their messages through one list adapter and
 * exports events as ValueMap rows. The single instance is created lazily. Its constructor logs a
 * start message, which passes the same preference check as any other local event.
 */
package ru.jalnenor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.jalnenor.supporttool.R;
import ru.jalnenor.utils.ValueMap;

public class ACodeLogger
{
	private static ACodeLogger _instance;
	private static final SimpleDateFormat DF = new SimpleDateFormat("", Locale.getDefault());
	
	private ArrayList<LogEvent> _logs = new ArrayList<ACodeLogger.LogEvent>();
	private LogAdapter _adapter;
	
	private ACodeLogger()
	{
		log("Приложение запущено");
	}
	
	public static ACodeLogger getInstance()
	{
		if (_instance == null)
		{
			_instance = new ACodeLogger();
		}
		
		return _instance;
	}
	
	public void log(CharSequence message, boolean notUI)
	{
		log(message, "", notUI);
	}
	
	public void log(CharSequence message)
	{
		log(message, "", false);
	}
	
	public synchronized void log(CharSequence message, String tag, boolean notUI)
	{
		// Untagged (local) events are kept only when the LogLocalEvents preference is on; any
		// event with a non-empty tag is always kept.
		if (Perferences.getInstance().LogLocalEvents() || !"".equals(tag))
		{
			// At 50 entries the oldest one is dropped before adding, so the list never grows past
			// 50.
			if (_logs.size() == 50)
			{
				_logs.remove(0);
			}
			_logs.add(new LogEvent(message, tag));
			if (_adapter != null)
			{
				// notUI callers are off the main thread, so the refresh is posted through Core's
				// handler instead of being run here.
				if (notUI)
				{
					Core.getInstance().invoke(new Runnable()
					{
						@Override
						public void run()
						{
							_adapter.notifyDataSetChanged();
						}
					});
				}
				else
				{
					_adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Each call replaces the adapter that log and clear notify; the new adapter is built over the
	 * _logs list itself.
	 */
	public synchronized ArrayAdapter<?> getAdapter(Context context)
	{
		_adapter = new LogAdapter(context);
		return _adapter;
	}
	
	public synchronized void writeLog(ArrayList<ValueMap> log, long from, String tag)
	{
		for (LogEvent e : _logs)
		{
			// A null tag exports every event from time 'from' on; otherwise tags match ignoring
			// case, so local events match only an empty tag.
			if (e.WHEN >= from && (tag == null || tag.equalsIgnoreCase(e.TAG)))
			{
				ValueMap m = new ValueMap();
				m.put("Time", e.WHEN);
				m.put("Message", e.MESSAGE);
				log.add(m);
			}
		}
	}
	
	private class LogAdapter extends ArrayAdapter<LogEvent>
	{
		public LogAdapter(Context context)
		{
			super(context, R.layout.log_row, _logs);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			((TextView) view).setText(getItem(position).MESSAGE);
			return view;
		}
	}
	
	private class LogEvent
	{
		private final long WHEN;
		private final CharSequence MESSAGE;
		private final String TAG;
		
		public LogEvent(CharSequence message, String tag)
		{
			WHEN = System.currentTimeMillis();
			MESSAGE = message;
			TAG = tag;
		}
		
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(DF.format(new Date(WHEN)));
			sb.append(" ");
			sb.append(TAG);
			sb.append(" ");
			sb.append(MESSAGE);
			return sb.toString();
		}
	}

	public void clear()
	{
		_logs.clear();
		if (_adapter != null)
		{
			_adapter.notifyDataSetChanged();
		}
	}
}
