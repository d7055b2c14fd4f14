package ru.jalnenor.helper.instances;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.nio.ByteBuffer;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.ValueRow;
import ru.jalnenor.utils.ValueTable;

/**
 * Сервис чтения данных по Uri.
 * <p>
 * Выполняет запрос к поставщику содержимого по адресу из параметра Uri. В Data
 * возвращается таблица значений, по строке на каждую запись, в Columns - массив
 * имен колонок. Если запрос не выполнен, возвращается код 3.
 * </p>
 */
public class ContentTool extends ServiceHelper {

    public static final String PARAM_URI = "Uri";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(Uri.parse(parameters.getString(PARAM_URI)), null, null, null, null);
        } catch (Exception e) {
            cursor = null;
        }
        if (cursor == null) {
            result.put("Result", E_INVALID_PARAM_VALUE);
            return result;
        }
        try {
            ValueArray<String> columns = new ValueArray<String>();
            for (String name : cursor.getColumnNames()) {
                columns.add(name);
            }
            ValueTable table = new ValueTable();
            while (cursor.moveToNext()) {
                ValueRow row = new ValueRow();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.add(cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.add(cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.add(ByteBuffer.wrap(cursor.getBlob(i)));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.add(null);
                            break;
                        default:
                            row.add(cursor.getString(i));
                    }
                }
                table.add(row);
            }
            result.put("Data", table);
            result.put("Columns", columns);
        } finally {
            cursor.close();
        }
        return result;
    }
}
