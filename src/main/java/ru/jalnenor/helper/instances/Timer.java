/*
 * Schedules repeating broadcasts through AlarmManager, each carrying a timer id and an
 * XML-serialized command, and cancels them by id. The constructor registers the shared
 * TimerReceiver for the "ru.jalnenor.timer" action on the Core context, so the broadcasts built in
 * invoke reach it. Pending intents are kept in a static array keyed by id, and cleanup unregisters
 * the receiver and cancels every alarm in that array. Ids come from a static counter and also
 * serve as the PendingIntent request codes.
 */
package ru.jalnenor.helper.instances;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

import ru.jalnenor.Core;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.helper.TimerReceiver;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

/**
 * Сервис таймера.
 * <p>
 * Позволяет включить периодическое выполнение команды по таймеру. Команда передается
 * в параметре Command и при каждом срабатывании таймера отправляется вместе
 * с идентификатором таймера.
 * </p><p>
 * Возможные действия:
 * <ul>
 * <li><strong>start</strong> - создание нового таймера. В параметре Interval передается
 * периодичность срабатывания в миллисекундах. В результате вызова возвращается идентификатор
 * созданного таймера;</li>
 * <li><strong>stop</strong> - остановка таймера. В качестве идентификатора
 * указывается идентификатор останавливаемого таймера;</li>
 * </ul>
 * </p>
 */
public class Timer extends ServiceHelper {

    public static final String PARAM_ACTION = "Action";

    public static final String PARAM_COMMAND = "Command";

    public static final String PARAM_ID = "Id";

    public static final String PARAM_INTERVAL = "Interval";

    private static SparseArray<PendingIntent> _tasks = new SparseArray<PendingIntent>();

    private static final String PARAM_ACTION_START = "start";

    private static final String PARAM_ACTION_STOP = "stop";

    /**
     * The first timer gets id 100, the next 101, and so on.
     */
    private static AtomicInteger _id = new AtomicInteger(100);

    public Timer() {
        Core.getInstance().registerReceiver(TimerReceiver.INSTANCE, new IntentFilter("ru.jalnenor.timer"));
    }

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String action = parameters.getString(PARAM_ACTION);
        if (PARAM_ACTION_START.equals(action)) {
            int id = _id.getAndIncrement();
            // The default is 1000 ms. The value is both the first delay and the period: 5000 fires
            // 5 s after start, then every 5 s.
            long interval = parameters.getInt(PARAM_INTERVAL, 1000);
            String command = XmlSerializer.store(parameters.getValueMap(PARAM_COMMAND));
            // Intent extras do not make PendingIntents distinct, so the unique request code keeps
            // one timer from reusing another's intent and command.
            PendingIntent pi = PendingIntent.getBroadcast(context, id,
                    new Intent("ru.jalnenor.timer")
                            .putExtra(PARAM_ID, id)
                            .putExtra(PARAM_COMMAND, command),
                    0);
            _tasks.put(id, pi);
            // ELAPSED_REALTIME counts time since boot and does not wake the device to deliver.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, pi);
            // The caller needs this id for a later stop.
            result.put(PARAM_ID, id);
        } else if (PARAM_ACTION_STOP.equals(action)) {
            // A missing or unknown id does nothing and still returns the default result.
            int id = parameters.getInt(PARAM_ID, 0);
            PendingIntent pi = _tasks.get(id);
            if (pi != null) {
                am.cancel(pi);
            }
        }
        return result;
    }

    public static void cleanup() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when no Timer was ever constructed.
        try {
            Core.getInstance().unregisterReceiver(TimerReceiver.INSTANCE);
        } catch (IllegalArgumentException e) {
        }
        AlarmManager am = (AlarmManager) Core.getInstance().getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < _tasks.size(); ++i) {
            am.cancel(_tasks.valueAt(i));
        }
    }
}
