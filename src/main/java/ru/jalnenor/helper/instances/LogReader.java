package ru.jalnenor.helper.instances;

import android.content.Context;

import java.util.ArrayList;

import ru.jalnenor.ACodeLogger;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис получения данных из журнала.
 * <p>
 * Позволяет выгрузить записи из журнала приложения.
 * Возвращает данные в Data.
 * </p>
 */
public class LogReader extends ServiceHelper {

    public static final String PARAM_FROM = "FromTime";

    public static final String PARAM_TAG = "Tag";

    /**
     * Copies the log entries from FromTime onward, optionally filtered by Tag, into Data. A
     * FromTime of 0 is the default when the parameter is absent.
     */
    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        // FromTime is in milliseconds since the epoch, beyond the int range, so it is read as a double.
        long from = (long) parameters.getDouble(PARAM_FROM);
        String tag = parameters.getString(PARAM_TAG, null);

        ArrayList<ValueMap> snapshot = new ArrayList<ValueMap>();
        ACodeLogger.getInstance().writeLog(snapshot, from, tag);
        result.put("Data", snapshot);
        return result;
    }
}
