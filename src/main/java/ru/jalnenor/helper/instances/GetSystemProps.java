package ru.jalnenor.helper.instances;

import android.content.Context;

import java.lang.reflect.Method;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис получения информации о системе.
 * <p>
 * Возвращает в Data значение системного свойства Android с именем из параметра
 * Property (как его показывает getprop). Для неустановленного свойства возвращается
 * пустая строка.
 * </p>
 */
public class GetSystemProps extends ServiceHelper {

    public static final String PARAM_PROPERTY = "Property";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            result.put("Data", (String) get.invoke(null, parameters.getString(PARAM_PROPERTY), ""));
        } catch (Exception e) {
            result.put("Result", E_INTERNAL_ERROR);
        }
        return result;
    }
}
