package ru.jalnenor.helper.instances;

import android.content.Context;
import android.content.Intent;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Вспомогательный сервис запуска приложения.
 * <p>
 * Позволяет запустить другое приложение с указанием
 * входных параметров. Входные параметры aCode автоматически
 * конвертируются к нужному типу.
 * </p><p>
 * При этом стоит учесть, что не все приложения
 * поддерживают прием каких либо входных данных.
 * </p>
 */
public class StartApp extends ServiceHelper {

    public static final String PARAM_PACKAGE = "Package";

    /**
     * Launches the package's main activity and passes every other parameter as an extra of the
     * matching type. Result 3 is returned when the package has no launch intent.
     */
    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(
                parameters.getString(PARAM_PACKAGE));
        if (launch != null) {
            for (String p : parameters.keySet()) {
                if (PARAM_PACKAGE.equals(p)) {
                    continue;
                }
                // Decimal values are passed as int extras, so any fractional part and anything
                // beyond the int range are not kept.
                if (parameters.isDecimal(p)) {
                    launch.putExtra(p, parameters.getInt(p, 0));
                } else if (parameters.isBoolean(p)) {
                    launch.putExtra(p, parameters.getBoolean(p, false));
                } else if (parameters.isByteArray(p)) {
                    launch.putExtra(p, parameters.getByteArray(p));
                } else {
                    launch.putExtra(p, parameters.getString(p));
                }
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the context given here may not be an
            // activity.
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            result.put("Result", E_INVALID_PARAM_VALUE);
        }
        return result;
    }
}
