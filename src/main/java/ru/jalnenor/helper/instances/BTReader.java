package ru.jalnenor.helper.instances;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueArray;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис работы с Bluetooth сканерами.
 * <p>
 * Сканер подключается как последовательный порт (SPP) и передает штрихкоды строками.
 * Возможные действия Action:
 * <ul>
 * <li><strong>List</strong> - возвращает в Data массив сопряженных устройств (Name, Address);</li>
 * <li><strong>Connect</strong> - подключается к сопряженному сканеру с адресом Address и
 * читает его строки в фоне;</li>
 * <li><strong>Read</strong> - возвращает в Data массив строк, прочитанных с прошлого чтения;</li>
 * <li><strong>Disconnect</strong> - отключается от сканера.</li>
 * </ul>
 * Если Bluetooth выключен, возвращается код 6, для неизвестного адреса - 3,
 * при ошибке подключения - 5.
 * </p>
 */
public class BTReader extends ServiceHelper {

    public static final String PARAM_ACTION = "Action";

    public static final String PARAM_ADDRESS = "Address";

    private static final String ACTION_LIST = "List";

    private static final String ACTION_CONNECT = "Connect";

    private static final String ACTION_READ = "Read";

    private static final String ACTION_DISCONNECT = "Disconnect";

    /**
     * The Serial Port Profile service UUID; the scanner must offer this service to connect.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Filled by the reader thread and drained by Read; every access locks on the list itself.
     */
    private final List<String> _lines = new ArrayList<String>();

    /**
     * Only the latest connection; Connect closes any earlier one first.
     */
    private BluetoothSocket _socket;

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        String action = parameters.getString(PARAM_ACTION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Checked before any action, so even Disconnect gets the hardware code while Bluetooth is
        // off.
        if (adapter == null || !adapter.isEnabled()) {
            result.put("Result", E_HARDWARE_NOT_SUPPORTED);
        } else if (ACTION_LIST.equals(action)) {
            ValueArray<ValueMap> devices = new ValueArray<ValueMap>();
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                ValueMap d = new ValueMap();
                // getName can be null when the device's name is not known, so an empty string
                // stands in.
                d.put("Name", device.getName() == null ? "" : device.getName());
                d.put("Address", device.getAddress());
                devices.add(d);
            }
            result.put("Data", devices);
        } else if (ACTION_CONNECT.equals(action)) {
            BluetoothDevice device = null;
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                // Compared ignoring case, and the last match wins; a null Address matches nothing.
                if (d.getAddress().equalsIgnoreCase(parameters.getString(PARAM_ADDRESS))) {
                    device = d;
                }
            }
            if (device == null) {
                result.put("Result", E_INVALID_PARAM_VALUE);
                return result;
            }
            // The old socket is closed even if the new connect then fails; its reader thread then
            // ends.
            disconnect();
            try {
                final BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // connect blocks until the link is up or fails, so Connect answers only after
                // that.
                socket.connect();
                // Set only after connect succeeds, so a failed Connect leaves no socket.
                _socket = socket;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                            // The loop ends at end of stream, or by IOException once disconnect
                            // closes the socket.
                            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                                synchronized (_lines) {
                                    // Lines pile up until the next Read, with no limit on their
                                    // number.
                                    _lines.add(line);
                                }
                            }
                        } catch (IOException e) {
                            // соединение закрыто
                        }
                    }
                }.start();
            } catch (IOException e) {
                result.put("Result", E_NETWORK_ERROR);
            }
        } else if (ACTION_READ.equals(action)) {
            // Copy and clear under one lock, so no line is lost or returned twice.
            synchronized (_lines) {
                ValueArray<String> data = new ValueArray<String>();
                data.addAll(_lines);
                result.put("Data", data);
                _lines.clear();
            }
        } else if (ACTION_DISCONNECT.equals(action)) {
            disconnect();
        } else {
            // A missing or unknown action.
            result.put("Result", E_INVALID_PARAM_VALUE);
        }
        return result;
    }

    private void disconnect() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                // уже закрыт
            }
            // Cleared even when close fails, so the next Connect does not close it again.
            _socket = null;
        }
    }
}
