package ru.jalnenor.helper.instances;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис работы с NFC метками.
 * <p>
 * Метки, поднесенные к устройству, запоминаются приложением. Возможные действия Action:
 * <ul>
 * <li><strong>Read</strong> - возвращает в Data массив идентификаторов (hex) меток,
 * прочитанных с прошлого чтения;</li>
 * <li><strong>Clear</strong> - забывает прочитанные метки.</li>
 * </ul>
 * </p>
 */
public class NFCReader extends ServiceHelper {

    public static final String PARAM_ACTION = "Action";

    private static final String ACTION_READ = "Read";

    private static final String ACTION_CLEAR = "Clear";

    private static final List<String> _tags = new ArrayList<String>();

    /**
     * Запоминает идентификатор обнаруженной метки.
     */
    public static void tagDiscovered(byte[] id) {
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            hex.append(String.format("%02X", b));
        }
        synchronized (_tags) {
            _tags.add(hex.toString());
        }
    }

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String action = parameters.getString(PARAM_ACTION);
        synchronized (_tags) {
            if (ACTION_READ.equals(action)) {
                ValueArray<String> data = new ValueArray<String>();
                data.addAll(_tags);
                result.put("Data", data);
                _tags.clear();
            } else if (ACTION_CLEAR.equals(action)) {
                _tags.clear();
            } else {
                result.put("Result", E_INVALID_PARAM_VALUE);
            }
        }
        return result;
    }
}
