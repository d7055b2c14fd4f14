package ru.jalnenor.helper.instances;

import android.content.Context;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.SMSTools;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис имитации SMS.
 * <p>
 * Рассылает в системе входящее SMS от отправителя Sender с текстом Message, так что
 * приложения получают его как настоящее.
 * </p>
 */
public class FakeSMS extends ServiceHelper {

    public static final String PARAM_SENDER = "Sender";

    public static final String PARAM_MESSAGE = "Message";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        SMSTools.sendFakeSms(context, parameters.getString(PARAM_SENDER), parameters.getString(PARAM_MESSAGE), true);
        return result;
    }
}
