/*
 * Opens HTMLActivity with either HTML text or a URL. Empty strings count as missing, and invalid
 * value is reported when neither is given.
 */
package ru.jalnenor.helper.instances;

import android.content.Context;
import android.content.Intent;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.ui.HTMLActivity;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис вспомогательного экрана.
 * <p>
 * Позволяет показать вспомогательный экран, имеющий способность
 * показывать веб-страницы по адресу или из переданного HTML-текста.
 * </p>
 */
public class WebView extends ServiceHelper {

    public static final String PARAM_URL = "Url";

    public static final String PARAM_HTML = "Html";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String url = parameters.getString(PARAM_URL);
        String html = parameters.getString(PARAM_HTML);

        // Empty strings become null, so the single null check below covers both the missing and
        // the empty case.
        url = url == null ? null : url.isEmpty() ? null : url;
        html = html == null ? null : html.isEmpty() ? null : html;
        if (html == null && url == null) {
            result.put("Result", E_INVALID_PARAM_VALUE);
        } else {
            Intent intent = new Intent(context, HTMLActivity.class);
            // HTML takes priority. When both are given, only the Html extra is passed, under the
            // same key as the parameter.
            String p = html != null ? PARAM_HTML : PARAM_URL;
            String v = html != null ? html : url;
            context.startActivity(intent.putExtra(p, v).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return result;
    }
}
