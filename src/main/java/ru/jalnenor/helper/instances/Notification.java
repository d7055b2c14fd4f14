package ru.jalnenor.helper.instances;

import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.supporttool.R;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис извещений.
 * <p>
 * Показывает извещение в строке состояния. Параметр Type задает вид извещения
 * (Info, Warning, Error или Push), параметр Message - структуру с заголовком Title
 * и текстом Text. Каждый вызов показывает отдельное извещение.
 * </p>
 */
public class Notification extends ServiceHelper {

    public static final String PARAM_TYPE = "Type";

    public static final String PARAM_MESSAGE = "Message";

    public static final String PARAM_TITLE = "Title";

    public static final String PARAM_TEXT = "Text";

    private static AtomicInteger _id = new AtomicInteger(1000);

    @SuppressWarnings("deprecation")
    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        int icon;
        String type = parameters.getString(PARAM_TYPE);
        if ("Info".equals(type)) {
            icon = R.drawable.ic_stat_notify_message_info;
        } else if ("Warning".equals(type)) {
            icon = R.drawable.ic_stat_notify_message_warning;
        } else if ("Error".equals(type)) {
            icon = R.drawable.ic_stat_notify_message_error;
        } else if ("Push".equals(type)) {
            icon = R.drawable.ic_stat_notify_push_message;
        } else {
            result.put("Result", E_INVALID_PARAM_VALUE);
            return result;
        }
        ValueMap message = parameters.getValueMap(PARAM_MESSAGE);
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(message.getString(PARAM_TITLE));
        builder.setContentText(message.getString(PARAM_TEXT));
        builder.setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(_id.getAndIncrement(), builder.getNotification());
        return result;
    }
}
