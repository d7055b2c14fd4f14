/*
 * Runs one FTP download or upload per call and blocks the caller until it ends. invoke checks the
 * URL, the file and the action. Under the object's lock it creates an FTPDownloader or
 * FTPUploader, starts it and polls every 100 ms until the thread clears the shared _task field.
 * The thread writes into the same result map that invoke returns: the server reply text under
 * ServerStatus, and a Result code that changes from network error to OK only when the get or put
 * succeeds. Both subclasses post a progress notification, and the base thread cancels it when it
 * finishes.
 */
package ru.jalnenor.helper.instances;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPClient;

import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

/**
 * Сервис работы с FTP.
 * <p>
 * Предоставляет доступ к получению и отправке файлов на FTP-сервер. Файлы передаются в
 * двоичном режиме.
 * </p><p>
 * Сервер, порт и данные для доступа задаются URL-адресом. Если имя пользователя и пароль
 * в URL-адресе не указаны, выполняется анонимный вход. В качестве пути к удаленному файлу
 * используется путь из URL-адреса. В качестве пути локального файла используется путь файла
 * из параметров.
 * </p><p>
 * Если при отправке локальный файл не существует или является папкой, то операция завершается
 * ошибкой.
 * </p>
 */
public class FtpTool extends ServiceHelper {

    /**
     * The URL supplies the host, the optional port, the optional user:password and the path that
     * becomes the remote file name.
     */
    public static final String PARAM_URL = "Url";

    public static final String PARAM_ACTION = "Action";

    /**
     * Local file path: Get writes to it and Put reads from it.
     */
    public static final String PARAM_FILE = "File";

    public static final String PARAM_PASSIVE = "Passive";

    private static final String ACTION_GET = "Get";

    private static final String ACTION_PUT = "Put";

    /**
     * Result key that holds the latest server reply, refreshed after connect, after login and
     * after the operation.
     */
    private static final String RESULT_FTP_STATUS = "ServerStatus";

    /**
     * Both subclasses use this one id, so the base thread cancels either notification with a
     * single call.
     */
    private static final int NOTIFICATION_ID = 3001;

    /**
     * Non-null while a transfer runs. It is volatile so that invoke's polling loop sees the worker
     * thread reset it to null.
     */
    private volatile FTPTask _task;

    @Override
    public ValueMap invoke(Context context, ValueMap parameters) {
        ValueMap result = prepareResult(this);
        result.put("Result", E_BUSY);
        // Quick check without the lock; each action branch repeats it inside synchronized before
        // creating a task.
        if (_task != null) {
            return result;
        }
        URL url = null;
        // Every return from here until an action is chosen reports an invalid value. new URL
        // throws MalformedURLException, which is an IOException, so the catch below covers a
        // malformed Url.
        result.put("Result", E_INVALID_PARAM_VALUE);
        try {
            url = new URL(parameters.getString(PARAM_URL));
        } catch (IOException e) {
            return result;
        }

        File file = new File(parameters.getString(PARAM_FILE));
        String action = parameters.getString(PARAM_ACTION);
        if (ACTION_PUT.equals(action)) {
            // Put is refused with a file error before any connection when the local path is
            // missing or is a directory.
            result.put("Result", E_FILE_ERROR);
            if (!file.exists() || file.isDirectory()) {
                return result;
            }

            // The check is repeated under the lock, so two calls cannot both start a transfer.
            synchronized (this) {
                if (_task != null) {
                    result.put("Result", E_BUSY);
                    return result;
                }
                // The thread gets the same result map and overwrites Result in it, so invoke can
                // return that map once the thread is done.
                _task = new FTPUploader(url, file, result, context, parameters
                        .getBoolean(PARAM_PASSIVE, false));
            }
            _task.start();
            // The caller blocks here until run's finally block sets _task to null. If the wait is
            // interrupted, the map is returned with whatever Result it holds at that moment, and
            // the transfer thread keeps running.
            while (_task != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return result;
                }
            }
        } else if (ACTION_GET.equals(action)) {
            // Get performs no local file check; the downloader opens the path for writing itself.
            synchronized (this) {
                if (_task != null) {
                    result.put("Result", E_BUSY);
                    return result;
                }
                _task = new FTPDownloader(url, file, result, context, parameters
                        .getBoolean(PARAM_PASSIVE, false));
            }
            _task.start();
            while (_task != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return result;
                }
            }
        } else {
            // Any other action, including a missing one, is rejected without starting a thread.
            result.put("Result", E_INVALID_PARAM_VALUE);
            return result;
        }
        return result;
    }

    /**
     * Base of a single transfer. It connects, logs in, sets binary stream mode and leaves the
     * actual get or put to doFtpOperation.
     */
    private abstract class FTPTask extends Thread {

        private ValueMap _result;

        private URL _url;

        private File _file;

        private boolean _passive;

        protected Context _context;

        public FTPTask(URL url, File file, ValueMap result, Context context, boolean passive) {
            _url = url;
            _file = file;
            _result = result;
            _context = context;
            _passive = passive;
        }

        public void run() {
            int port = _url.getPort();
            if (port == -1) {
                port = FTPClient.DEFAULT_PORT;
            }

            FTPClient ftp = new FTPClient();
            try {
                ftp.connect(_url.getHost(), port);
                _result.put(RESULT_FTP_STATUS, ftp.getReplyString());
                // From this point, a rejected login or an IOException leaves network error in
                // place; only a successful doFtpOperation replaces it with OK.
                _result.put("Result", E_NETWORK_ERROR);
                if (_url.getUserInfo() != null) {
                    // Авторизация по данным из URL-адреса.
                    String[] authorization = _url.getUserInfo().split(":", 2);
                    // A split limit of 2 keeps later colons in the password: "user:pa:ss" gives
                    // user "user" and password "pa:ss". "user" alone gives an empty password.
                    String password = authorization.length > 1 ? authorization[1] : "";
                    if (!ftp.login(authorization[0], password)) {
                        return;
                    }
                } else {
                    // Анонимный вход.
                    if (!ftp.login("anonymous", "anonymous@local.net")) {
                        return;
                    }
                }
                _result.put(RESULT_FTP_STATUS, ftp.getReplyString());
                // Passive mode is set after login, so the data connection opened by the retrieve
                // or store call uses it.
                if (_passive) {
                    ftp.enterLocalPassiveMode();
                }

                // Stream mode: the client writes plain data, with no block framing.
                ftp.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
                // Binary type makes the server send bytes unchanged, with no ASCII line-ending
                // conversion.
                ftp.setFileType(FTPClient.BINARY_FILE_TYPE);

                try {
                    if (doFtpOperation(ftp, _url.getPath(), _file)) {
                        _result.put("Result", E_OK);
                    }
                } finally {
                    // Records the reply to the transfer command whether it succeeded or not.
                    _result.put(RESULT_FTP_STATUS, ftp.getReplyString());
                    ftp.disconnect();
                }
            } catch (IOException e) {
            } finally {
                // A rejected login returns before the disconnect above.
                if (ftp.isConnected()) try {
                    ftp.disconnect();
                } catch (IOException e) {
                }
                ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(NOTIFICATION_ID);
                // Cleared last, after every write to the result map, because this releases
                // invoke's polling loop and lets the next call start a transfer.
                _task = null;
            }
        }

        /**
         * Implementations return true only when the transfer call reports success, and they catch
         * their own IOExceptions.
         */
        protected abstract boolean doFtpOperation(FTPClient ftp, String remote, File local);
    }

    private class FTPDownloader extends FTPTask {

        public FTPDownloader(URL url, File file, ValueMap result, Context context, boolean passive) {
            super(url, file, result, context, passive);
        }

        protected boolean doFtpOperation(FTPClient ftp, String remote, File local) {
            Notification.Builder notification = new Notification.Builder(_context);
            notification.setContentTitle("Получение файла");
            notification.setContentInfo(local.getName());
            notification.setSmallIcon(android.R.drawable.ic_menu_save);
            notification.setWhen(System.currentTimeMillis());
            // Indeterminate bar: the transfer size is never queried, so no real percentage is
            // available.
            notification.setProgress(0, 100, true);
            ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, notification.getNotification());

            boolean result = false;
            try {
                // Opening the stream creates or truncates the local file before the transfer, so a
                // failed retrieve leaves it empty or partial.
                FileOutputStream fos = new FileOutputStream(local);
                try {
                    result = ftp.retrieveFile(remote, fos);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
            }
            return result;
        }
    }

    private class FTPUploader extends FTPTask {

        public FTPUploader(URL url, File file, ValueMap result, Context context, boolean passive) {
            super(url, file, result, context, passive);
        }

        protected boolean doFtpOperation(FTPClient ftp, String remote, File local) {
            Notification.Builder notification = new Notification.Builder(_context);
            notification.setContentTitle("Отправка файла");
            notification.setContentInfo(local.getName());
            notification.setSmallIcon(android.R.drawable.ic_menu_upload);
            notification.setWhen(System.currentTimeMillis());
            notification.setProgress(0, 100, true);
            ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, notification.getNotification());

            boolean result = false;
            try {
                FileInputStream fis = new FileInputStream(local);
                try {
                    // storeFile copies the whole input stream to the remote path and returns the
                    // server's success flag.
                    result = ftp.storeFile(remote, fis);
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
            }
            return result;
        }
    }
}
