package ru.jalnenor.helper.instances;

import android.content.Context;
import android.content.Intent;

import java.net.URISyntaxException;

import ru.jalnenor.Core;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис рассылки событий.
 * <p>
 * Отправляет намерение, заданное в параметре Intent в виде URI намерения (или просто
 * именем действия). Если SendAsBroadcast истина, оно рассылается системе, иначе - только
 * внутри приложения (его получают приемники скриптов registerLocalReceiver). Если
 * намерение не разобрано, возвращается код 3.
 * </p>
 */
public class Broadcaster extends ServiceHelper {

    public static final String PARAM_INTENT = "Intent";

    public static final String PARAM_BROADCAST = "SendAsBroadcast";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String uri = parameters.getString(PARAM_INTENT);
        Intent intent;
        try {
            intent = uri.contains(":") || uri.contains("#")
                    ? Intent.parseUri(uri, uri.startsWith("intent:") ? Intent.URI_INTENT_SCHEME : 0) : new Intent(uri);
        } catch (URISyntaxException e) {
            result.put("Result", E_INVALID_PARAM_VALUE);
            return result;
        }
        if (parameters.getBoolean(PARAM_BROADCAST, false)) {
            context.sendBroadcast(intent);
        } else {
            Core.getInstance().sendLocal(intent);
        }
        return result;
    }
}
