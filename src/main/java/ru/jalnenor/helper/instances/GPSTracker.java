package ru.jalnenor.helper.instances;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import java.util.ArrayList;

import ru.jalnenor.GPSTrackerService;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис работы с GPS треком.
 * <p>
 * Возможные действия Action:
 * <ul>
 * <li><strong>Start</strong> - включает запись трека от поставщика Provider (по умолчанию gps),
 * с необязательными Interval (мс) и MinDistance (м);</li>
 * <li><strong>Stop</strong> - выключает запись;</li>
 * <li><strong>Get</strong> - возвращает в Data точки, записанные с прошлого вызова Get
 * (Time, Latitude, Longitude). Если запись не идет, возвращается код 10.</li>
 * </ul>
 * </p>
 */
public class GPSTracker extends ServiceHelper {

    public static final String PARAM_ACTION = "Action";

    public static final String PARAM_PROVIDER = "Provider";

    private static final String ACTION_START = "Start";

    private static final String ACTION_STOP = "Stop";

    private static final String ACTION_GET = "Get";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String action = parameters.getString(PARAM_ACTION);
        if (ACTION_START.equals(action)) {
            Intent intent = new Intent(context, GPSTrackerService.class)
                    .putExtra(PARAM_PROVIDER, parameters.getString(PARAM_PROVIDER, LocationManager.GPS_PROVIDER));
            if (parameters.isDecimal(GPSTrackerService.PARAM_INTERVAL)) {
                intent.putExtra(GPSTrackerService.PARAM_INTERVAL, parameters.getInt(GPSTrackerService.PARAM_INTERVAL, 0));
            }
            if (parameters.isDecimal(GPSTrackerService.PARAM_DISTANCE)) {
                intent.putExtra(GPSTrackerService.PARAM_DISTANCE, (float) parameters.getDouble(GPSTrackerService.PARAM_DISTANCE));
            }
            context.startService(intent);
        } else if (ACTION_STOP.equals(action)) {
            context.stopService(new Intent(context, GPSTrackerService.class));
        } else if (ACTION_GET.equals(action)) {
            GPSTrackerService tracker = GPSTrackerService.getInstance();
            if (tracker == null) {
                result.put("Result", E_INVALID_CALL);
            } else {
                ArrayList<ValueMap> log = new ArrayList<ValueMap>();
                tracker.getLog(log);
                result.put("Data", log);
            }
        } else {
            result.put("Result", E_INVALID_PARAM_VALUE);
        }
        return result;
    }
}
