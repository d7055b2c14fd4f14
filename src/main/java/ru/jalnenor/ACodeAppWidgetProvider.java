package ru.jalnenor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ru.jalnenor.supporttool.R;
import ru.jalnenor.ui.Main;

/**
 * Виджет со строками, которые задает сервис WidgetTool. Нажатие на строку отправляет ее команды
 * действием ru.jalnenor.1c.tools.
 */
public class ACodeAppWidgetProvider extends AppWidgetProvider
{
	public static final String DATA_CHANGED = "ru.jalnenor.DATA_CHANGED";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		for (int id : appWidgetIds)
		{
			RemoteViews views = WidgetService.buildUpdate(context);
			// строки дополняют шаблон своими командами в Data
			PendingIntent template = PendingIntent.getActivity(context, 0,
					new Intent(context, Main.class).setAction(Main.ACTION_TOOLS), 0);
			// getActivity with request code 0 and no flags gives the same template for every
			// widget id.
			views.setPendingIntentTemplate(R.id.lv_info, template);
			appWidgetManager.updateAppWidget(id, views);
			// The service gets the widget id, and is started once for each widget.
			context.startService(new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only this broadcast is handled here; update broadcasts go to the base class, which calls
		// onUpdate.
		if (DATA_CHANGED.equals(intent.getAction()))
		{
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Marks the list of every instance of this widget stale, so each list reloads its
			// rows.
			manager.notifyAppWidgetViewDataChanged(
					manager.getAppWidgetIds(new ComponentName(context, ACodeAppWidgetProvider.class)), R.id.lv_info);
		}
		else
		{
			super.onReceive(context, intent);
		}
	}
}
