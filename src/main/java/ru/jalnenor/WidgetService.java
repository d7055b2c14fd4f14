package ru.jalnenor;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import melvavik.annotations.JSONField;
import melvavik.json.JObject;
import melvavik.json.JSONArray;
import melvavik.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.jalnenor.supporttool.R;

@SuppressLint("ServiceCast") 
public class WidgetService extends RemoteViewsService {
	
	private class WidgetLine {
		@JSONField(name="id")
		private String ID;
		@JSONField(name="text")
		private String TEXT;
		@JSONField(name="command")
		private String COMMAND;
	}
	
	private class ViewFactory implements RemoteViewsFactory {

		private Map<String, WidgetLine> _lines = new LinkedHashMap<>();
		@Override
		public void onCreate() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetService.this);
			String json = prefs.getString(MESSAGES_NAME, null);
			if(json != null){
				JSONArray lines = new JSONArray(json);
				for(int i = 0; i < lines.length(); i++){
					JSONObject lineObject = lines.getJSONObject(i);
					WidgetLine line = new WidgetLine();
					if(JObject.load(line, lineObject))
						this._lines.put(line.ID, line);
				}
			}
		}

		@Override
		public void onDataSetChanged() {
			
		}
		
		private void store(){
			JSONArray array = new JSONArray();
			for(WidgetLine line : this._lines.values()){
				JObject o = JObject.store(line);
				array.put(o);
			}
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(WidgetService.this).edit();
			e.putString(WidgetService.MESSAGES_NAME, array.toString());
			e.commit();
		}

		@Override
		public void onDestroy() {
			this.store();
		}

		@Override
		public int getCount() {
			return this._lines.isEmpty() ? 1: this._lines.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			@SuppressWarnings("deprecation")
			RemoteViews row = new RemoteViews(WidgetService.this.getPackageName(), R.layout.widget_row);
			if(!this._lines.isEmpty()){
				Iterator<String> i = this._lines.keySet().iterator();
				String k = i.next();
				while(position > 0){
					k = i.next();
					position--;
				}
				WidgetLine line = this._lines.get(k);
				row.setTextViewText(R.id.lbl_row, Html.fromHtml(line.TEXT));
				Intent intent = buildSupportIntent(line.COMMAND);
				if(intent != null)
					row.setOnClickFillInIntent(R.id.lbl_row, intent);
			} else {
				row.setTextViewText(R.id.lbl_row, "Нет новых извещений");
			}
			return row;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
	}
		
	private final static String MESSAGES_NAME = "WidgetLines";
	
	private ViewFactory _viewFactory;
	private int _widgetId = 0;

	@Override
	public void onCreate() {
		this._viewFactory = new ViewFactory();
		// Lines stored earlier must be there before a command changes them and stores them again
		this._viewFactory.onCreate();
		super.onCreate();
	}
	
	
	public static RemoteViews buildUpdate(Context context) {
		@SuppressWarnings("deprecation")
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        int[] ids = wm.getAppWidgetIds(new ComponentName(context, ACodeAppWidgetProvider.class));
        Intent svcIntent = new Intent(context, WidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids);
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));		
        remoteViews.setRemoteAdapter(R.id.lv_info, svcIntent);
		return remoteViews;
	}
	

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return this._viewFactory;
	}
	
	public static Intent buildSupportIntent(String data){
		if(data == null || data.isEmpty()) return null;
		Intent i = new Intent("ru.jalnenor.1c.tools");
		i.putExtra("Data", data);
		return i;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			if(intent.hasExtra("Action")){
				String action = intent.getStringExtra("Action");
				if("Clear".equals(action)){
					this._viewFactory._lines.clear();
				} else if("Set".equals(action)){
					WidgetLine line = this._viewFactory._lines.get(intent.getStringExtra("Id"));
					if(line == null){
						line = new WidgetLine();
						line.ID = intent.getStringExtra("Id");
					}
					line.TEXT = intent.getStringExtra("Message");
					line.COMMAND = intent.getStringExtra("Commands");
					this._viewFactory._lines.put(line.ID, line);
				} else {
					this._viewFactory._lines.remove(intent.getStringExtra("Id"));
				}
				this._viewFactory.store();
				if(this._widgetId != 0){
					Intent widgetUpdateIntent = new Intent();
					widgetUpdateIntent.setAction(ACodeAppWidgetProvider.DATA_CHANGED);
					widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this._widgetId);
					sendBroadcast(widgetUpdateIntent);
				}
			} else if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)){
				this._widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
