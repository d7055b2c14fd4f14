package ru.jalnenor.helper.instances;

import android.content.Context;
import android.util.Log;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис записи в logcat.
 * <p>
 * Записывает сообщение Message в системный журнал Android с тегом Tag. Уровень Level
 * задается словом Verbose, Debug, Info, Warn или Error; учитывается первая буква
 * в любом регистре. При другом уровне возвращается код 3.
 * </p>
 */
public class LogWriter extends ServiceHelper {

    public static final String PARAM_LEVEL = "Level";

    public static final String PARAM_TAG = "Tag";

    public static final String PARAM_MESSAGE = "Message";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String level = parameters.getString(PARAM_LEVEL).toUpperCase();
        int priority = level.isEmpty() ? -1 : "VDIWE".indexOf(level.charAt(0));
        if (priority < 0) {
            result.put("Result", E_INVALID_PARAM_VALUE);
        } else {
            Log.println(Log.VERBOSE + priority, parameters.getString(PARAM_TAG), parameters.getString(PARAM_MESSAGE));
        }
        return result;
    }
}
