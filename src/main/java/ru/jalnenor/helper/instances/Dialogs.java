package ru.jalnenor.helper.instances;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.helper.Services;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.ViewUtil;

/**
 * Сервис диалогов.
 * <p>
 * Показывает на вызывающем экране диалог с заголовком Title, содержимым, построенным
 * по описанию @Content, и кнопками из массива Buttons (без него - одна кнопка OK).
 * Сервис ждет пользователя: после нажатия кнопки вызов завершается значениями
 * именованных элементов и номером нажатой кнопки в Button, при отмене - без данных.
 * Без экрана, на котором можно показать диалог, возвращается код 10.
 * </p>
 */
public class Dialogs extends ServiceHelper {

    public static final String PARAM_TITLE = "Title";

    public static final String PARAM_CONTENT = "@Content";

    public static final String PARAM_BUTTONS = "Buttons";

    public static final String RESULT_BUTTON = "Button";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        if (!(context instanceof Activity)) {
            result.put("Result", E_INVALID_CALL);
            return result;
        }
        Activity activity = (Activity) context;
        final Map<String, View> named = new HashMap<String, View>();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        View content = ViewUtil.buildViewFromXML(activity, parameters.getValueMap(PARAM_CONTENT), null, named);
        if (content != null) {
            layout.addView(content);
        }
        LinearLayout buttons = new LinearLayout(activity);
        layout.addView(buttons);
        List<?> names = parameters.getArray(PARAM_BUTTONS, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(parameters.getString(PARAM_TITLE))
                .setView(layout)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        Services.finish(Dialogs.this, null);
                    }
                })
                .create();
        int count = names == null || names.isEmpty() ? 1 : names.size();
        for (int i = 0; i < count; i++) {
            final int index = i;
            Button button = new Button(activity);
            button.setText(names == null || names.isEmpty() ? "OK" : String.valueOf(names.get(i)));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ValueMap values = ViewUtil.getValues(named);
                    values.put(RESULT_BUTTON, index);
                    dialog.dismiss();
                    Services.finish(Dialogs.this, values);
                }
            });
            buttons.addView(button);
        }
        dialog.show();
        return result;
    }
}
