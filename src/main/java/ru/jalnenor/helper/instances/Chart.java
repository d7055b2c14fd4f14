package ru.jalnenor.helper.instances;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.helper.ActivityManager;
import ru.jalnenor.supporttool.R;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис графиков.
 * <p>
 * Возможные действия Action:
 * <ul>
 * <li><strong>Show</strong> - показывает экран с линейным графиком значений из массива
 * чисел Values и заголовком Title;</li>
 * <li><strong>Close</strong> - закрывает экран графика.</li>
 * </ul>
 * </p>
 */
public class Chart extends ServiceHelper implements ActivityManager.ActivityHelper {

    public static final String PARAM_ACTION = "Action";

    public static final String PARAM_VALUES = "Values";

    public static final String PARAM_TITLE = "Title";

    private static final String ACTION_SHOW = "Show";

    private static final String ACTION_CLOSE = "Close";

    /**
     * Идентификатор экрана графика в {@link ActivityManager}.
     */
    public static final int ACTIVITY_ID = R.layout.graph;

    private static final int WIDTH = 800;

    private static final int HEIGHT = 480;

    private static final int PADDING = 40;

    private List<Number> _values = new ArrayList<Number>();

    private String _title;

    private Activity _activity;

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String action = parameters.getString(PARAM_ACTION);
        if (ACTION_SHOW.equals(action)) {
            _title = parameters.getString(PARAM_TITLE);
            _values = new ArrayList<Number>();
            for (Object o : parameters.getArray(PARAM_VALUES, new ArrayList<Object>())) {
                if (o instanceof Number) {
                    _values.add((Number) o);
                }
            }
            ActivityManager.getInstance().registerActivity(ACTIVITY_ID, this);
            ActivityManager.getInstance().startActivity(ACTIVITY_ID, new Intent());
        } else if (ACTION_CLOSE.equals(action)) {
            if (_activity != null) {
                _activity.finish();
            }
        } else {
            result.put("Result", E_INVALID_PARAM_VALUE);
        }
        return result;
    }

    /**
     * Рисует график: оси и ломаную по значениям, заголовок сверху.
     */
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2);
        canvas.drawLine(PADDING, PADDING, PADDING, HEIGHT - PADDING, paint);
        canvas.drawLine(PADDING, HEIGHT - PADDING, WIDTH - PADDING, HEIGHT - PADDING, paint);
        paint.setTextSize(28);
        canvas.drawText(_title, PADDING, PADDING - 10, paint);
        if (!_values.isEmpty()) {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (Number n : _values) {
                min = Math.min(min, n.doubleValue());
                max = Math.max(max, n.doubleValue());
            }
            double range = max > min ? max - min : 1;
            float step = _values.size() > 1 ? (WIDTH - 2f * PADDING) / (_values.size() - 1) : 0;
            Path path = new Path();
            for (int i = 0; i < _values.size(); i++) {
                float x = PADDING + i * step;
                float y = (float) (HEIGHT - PADDING - (_values.get(i).doubleValue() - min) / range * (HEIGHT - 2 * PADDING));
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(4);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    @Override
    public void onCreate(Activity a, Bundle icicle) {
        _activity = a;
        a.setContentView(R.layout.graph);
        a.setTitle(_title);
        ((ImageView) a.findViewById(R.id.v_chart)).setImageBitmap(draw());
    }

    @Override
    public void onSaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Activity a, Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(Activity a, MenuItem item) {
        return false;
    }

    @Override
    public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onStart(Activity a) {
    }

    @Override
    public void onStop(Activity a) {
    }

    @Override
    public void onDestroy(Activity a) {
        if (_activity == a) {
            _activity = null;
        }
    }

    @Override
    public String getResourcesFolder() {
        return null;
    }
}
