/*
 * Turns a broadcast whose "Command" extra holds an XML-serialized request into a ValueMap and
 * dispatches it through the registry's raw invoke.
 */
package ru.jalnenor.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.jalnenor.ACodeLogger;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

public class TimerReceiver extends BroadcastReceiver {
    public final static TimerReceiver INSTANCE = new TimerReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        String parameter = intent.getStringExtra("Command");
        // Broadcasts without a command are ignored silently.
        if (parameter == null) {
            return;
        }
        try {
            ValueMap params = new ValueMap();
            XmlSerializer.load(params, parameter);
            // Uses the path keyed by the "Service" entry, which skips the parameter and web
            // checks. The response is discarded, and any exception, including a malformed command,
            // is only logged.
            Services.getInstance().invoke(context, params);
        } catch (Exception e) {
            ACodeLogger.getInstance().log("Ошибка выполнения:\n" + e.getLocalizedMessage(), "E", false);
        }
    }
}
