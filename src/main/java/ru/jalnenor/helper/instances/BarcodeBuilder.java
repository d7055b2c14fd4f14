package ru.jalnenor.helper.instances;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис построения штрихкодов.
 * <p>
 * Строит штрихкод значения Value в формате Type (имя формата ZXing: EAN_13, CODE_128,
 * QR_CODE и т.д.) черным по белому размером Width x Height, повернутый на Rotate градусов
 * (90, 180, 270). Если ShowValue истина, значение подписывается под штрихкодом. В Data
 * возвращается картинка PNG. Для неизвестного формата или значения, которое формат не
 * принимает, и для пустого размера возвращается код 3.
 * </p>
 */
public class BarcodeBuilder extends ServiceHelper {

    public static final String PARAM_TYPE = "Type";

    public static final String PARAM_VALUE = "Value";

    public static final String PARAM_WIDTH = "Width";

    public static final String PARAM_HEIGHT = "Height";

    public static final String PARAM_ROTATE = "Rotate";

    public static final String PARAM_SHOW_VALUE = "ShowValue";

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String value = parameters.getString(PARAM_VALUE);
        int width = parameters.getInt(PARAM_WIDTH, 0);
        int height = parameters.getInt(PARAM_HEIGHT, 0);
        boolean showValue = parameters.getBoolean(PARAM_SHOW_VALUE, false);
        // место под подпись
        int textSize = showValue ? Math.max(height / 6, 1) : 0;
        BitMatrix matrix;
        try {
            if (width <= 0 || height <= textSize) {
                throw new IllegalArgumentException("Размер " + width + "x" + height);
            }
            BarcodeFormat format = BarcodeFormat.valueOf(parameters.getString(PARAM_TYPE));
            matrix = new MultiFormatWriter().encode(value, format, width, height - textSize);
        } catch (Exception e) {
            result.put("Result", E_INVALID_PARAM_VALUE);
            return result;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < Math.min(matrix.getHeight(), height - textSize); y++) {
            for (int x = 0; x < Math.min(matrix.getWidth(), width); x++) {
                if (matrix.get(x, y)) {
                    bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        if (showValue) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            new Canvas(bitmap).drawText(value, width / 2f, height - textSize / 5f, paint);
        }
        int rotate = parameters.getInt(PARAM_ROTATE, 0);
        if (rotate % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        result.put("Data", ByteBuffer.wrap(png.toByteArray()));
        return result;
    }
}
