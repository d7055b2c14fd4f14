package ru.jalnenor.helper.instances;

import android.content.Context;
import android.os.Vibrator;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис вибрации.
 * <p>
 * Позволяет включить вибрацию устройства в асинхронном режиме.
 * </p><p>
 * В качестве параметров сервису необходимо передавать длительность
 * вибрации в миллисекундах.
 * </p>
 */
public class Vibration extends ServiceHelper {

    public static final String PARAM_DURATION = "Duration";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        // Result 6 is returned when the device has no vibrator. The default duration is 500 ms.
        Vibrator vibro = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        ValueMap result = prepareResult(this);
        if (!vibro.hasVibrator()) {
            result.put("Result", E_HARDWARE_NOT_SUPPORTED);
        } else {
            vibro.vibrate(parameters.getInt(PARAM_DURATION, 500));
        }
        return result;
    }
}
