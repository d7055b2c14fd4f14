package ru.jalnenor.helper.instances;

import android.content.Context;
import android.content.Intent;

import ru.jalnenor.Core;
import ru.jalnenor.GPSTrackerService;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.WebService;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис останова.
 * <p>
 * Останавливает веб-сервер, запись GPS трека и таймеры приложения. Останов
 * выполняется после отправки ответа на сам вызов.
 * </p>
 */
public class Halt extends ServiceHelper {

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        Core.getInstance().invokeLater(new Runnable() {
            @Override
            public void run() {
                halt();
            }
        }, 1000);
        return result;
    }

    /**
     * Останавливает все, что запускает приложение.
     */
    public static void halt() {
        Core core = Core.getInstance();
        core.stopService(new Intent(core, WebService.class));
        core.stopService(new Intent(core, GPSTrackerService.class));
        Timer.cleanup();
    }
}
