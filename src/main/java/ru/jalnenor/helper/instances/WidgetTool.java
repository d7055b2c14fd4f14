package ru.jalnenor.helper.instances;

import android.content.Context;
import android.content.Intent;

import ru.jalnenor.ServiceDescriptor;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.WidgetService;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

/**
 * Сервис управления виджетами.
 * <p>
 * Передает команды управления виджетом сервису виджетов. Набор входных параметров зависит
 * от выполняемого действия:
 * <ul>
 * <li><strong>Action</strong> - строка, указывающая на выполняемое действие с
 * виджетом. Возможны следующие состояния
 * <ul>
 * <li><strong>Set</strong> - отобразить или обновить виджет;</li>
 * <li><strong>Remove</strong> - убрать виджет;</li>
 * </ul>
 * </li>
 * <li><strong>Id</strong> - идентификатор виджета;</li>
 * <li><strong>Message</strong> - сообщение, которое будет отображаться на виджете;</li>
 * <li><strong>Commands</strong> - массив команд виджета;</li>
 * </ul>
 * </p><p>
 * Для действия Set проверяются параметры Id, Message и Commands, для действия Remove - параметр Id.
 * При неверных параметрах вызов не выполняется и возвращается код ошибки.
 * </p>
 */
public class WidgetTool extends ServiceHelper {

    public static final String PARAM_ACTION = "Action";

    public static final String PARAM_ID = "Id";

    public static final String PARAM_MESSAGE = "Message";

    public static final String PARAM_COMMANDS = "Commands";

    public static final String ACTION_SET = "Set";

    public static final String ACTION_REMOVE = "Remove";

    public static final String ACTION_CLEAR = "Clear";

    /**
     * Only Set and Remove check their parameters. Any other action, including Clear, is forwarded
     * without checks.
     */
    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String commands = null;

        String action = parameters.getString(PARAM_ACTION);
        if (ACTION_SET.equals(action)) {
            // Result 2 stays in place when a check fails. It is replaced with 0 only once the
            // checks pass.
            result.put("Result", E_INVALID_PARAMS);
            if (!checkParams(parameters, PARAM_ID, ServiceDescriptor.MethodParamType.string, false)
                    || !checkParams(parameters, PARAM_MESSAGE, ServiceDescriptor.MethodParamType.string, false)
                    || !checkParams(parameters, PARAM_COMMANDS, ServiceDescriptor.MethodParamType.array, true)) {
                return result;
            }

            ValueArray<ValueMap> command = parameters.getArray(PARAM_COMMANDS, null);
            // Commands are sent as XML text, or as null when they are absent. The final boolean
            // given to checkParams marks Commands as optional here.
            commands = command == null ? null : XmlSerializer.store(command);
        } else if (ACTION_REMOVE.equals(action)) {
            result.put("Result", E_INVALID_PARAMS);
            if (!checkParams(parameters, PARAM_ID, ServiceDescriptor.MethodParamType.string, false)) {
                return result;
            }
        }
        result.put("Result", E_OK);
        context.startService(new Intent(context, WidgetService.class)
                .putExtra(PARAM_ACTION, parameters.getString(PARAM_ACTION))
                .putExtra(PARAM_ID, parameters.getString(PARAM_ID))
                .putExtra(PARAM_MESSAGE, parameters.getString(PARAM_MESSAGE))
                .putExtra(PARAM_COMMANDS, commands));

        return result;
    }
}
