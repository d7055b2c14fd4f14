/*
 * Runs one of four zip actions picked by the "Action" parameter: list entries with their sizes,
 * read every entry through as a test, extract entries into a destination folder, or build a new
 * archive from files and folders. The _zipFile field works as a busy flag. The list, test, extract
 * and add branches set it before opening an archive and clear it when they finish, and a call made
 * while it is set gets E_BUSY. The add branch opens _stream, and addFile writes each file into it,
 * so addFile only works while that stream is open. Extraction and creation show an ongoing
 * notification for each file and cancel it at the end.
 */
package ru.jalnenor.helper.instances;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.jalnenor.ServiceDescriptor;
import ru.jalnenor.ServiceHelper;
import ru.jalnenor.utils.ValueMap;

public class ZipTool extends ServiceHelper {
    
    private static final String ACTION_LIST = "List";
    private static final String ACTION_TEST = "Test";
    private static final String ACTION_EXTRACT = "Extract";
    private static final String ACTION_ADD = "Add";
    public static final String PARAM_LEVEL = "Level";
    public static final String PARAM_ZIPFILE = "ZipFile";
    public static final String PARAM_ADD_FILESET = "FileSet";
    public static final String PARAM_ACTION = "Action";
    public static final String PARAM_EXTRACT_DESTINATION = "Destination";
    /**
     * Every progress notification uses this one id, so each new file replaces the previous notice
     * and a single cancel removes it.
     */
    private static final int NOTIFICATION_ID = 3000;
    /**
     * Set only while the add branch runs; addFile writes every entry through it.
     */
    private ZipOutputStream _stream;
        /**
         * Copy buffer shared by testing, extraction and addFile, so each read moves at most 4096
         * bytes.
         */
        private byte[] BUFFER = new byte[4096];
    /**
     * Non-null while an action is working on an archive; invoke answers E_BUSY whenever it is set.
     */
    private File _zipFile;

    
    @Override
    public ValueMap invoke(Context context, ValueMap params) {
        // Each branch stores its status under the "Result" key of this map.
        final ValueMap result = prepareResult(this);
        final String action = params.getString(PARAM_ACTION);
        if (ACTION_LIST.equals(action)) {
                        if (_zipFile != null) {
                                result.put("Result", E_BUSY);
                        } else {
                _zipFile = new File(params.getString(PARAM_ZIPFILE));
                                try {
                    final ArrayList<ValueMap> data = new ArrayList<ValueMap>();
                    // getSize and getCompressedSize return -1 for an entry whose size the archive
                    // does not record.
                    final ZipFile zf = new ZipFile(_zipFile);
                    for (ZipEntry ze: Collections.list(zf.entries())) {
                        ValueMap entry = new ValueMap();
                        entry.put("Name", ze.getName());
                        entry.put("Size", ze.getSize());
                        entry.put("Compressed", ze.getCompressedSize());
                        data.add(entry);
                    }
                    zf.close();
                    result.put("Data", data);
                                } catch (IOException e) {
                                        result.put("Result", E_FILE_ERROR);
                                }
                                // Cleared on success and on failure alike, so the next call is not
                                // refused as busy.
                                _zipFile = null;
                        }
        } else if (ACTION_ADD.equals(action)) {
            if (_zipFile != null) {
                result.put("Result", E_BUSY);
            } else {
                // This status stays only if the parameter checks fail; otherwise it is replaced by
                // E_OK or E_FILE_ERROR.
                result.put("Result", E_INVALID_PARAMS);
                if (checkParams(params, PARAM_ADD_FILESET, ServiceDescriptor.MethodParamType.array, false)
                        && checkParams(params, PARAM_LEVEL, ServiceDescriptor.MethodParamType.decimal, true)) {
                    _zipFile = new File(params.getString(PARAM_ZIPFILE));
                    try {
                        // FileOutputStream creates the archive or truncates an existing file of
                        // that name.
                        _stream = new ZipOutputStream(new FileOutputStream(_zipFile));
                        // With no Level given, the default is Deflater.BEST_COMPRESSION, which is
                        // 9.
                        _stream.setLevel(params.getInt(PARAM_LEVEL, Deflater.BEST_COMPRESSION));
                        List<String> files = params.getArray(PARAM_ADD_FILESET, null);
                        if (files != null) {
                            for (String s : files) {
                                File f = new File(s);
                                if (f.exists()) {
                                    // A plain file is stored under its bare name because its root
                                    // is its parent. For a folder the root is the folder itself,
                                    // so entry names are relative to its inside. For example,
                                    // "/sdcard/docs" holding "/sdcard/docs/x/b.txt" gives the
                                    // entry "x/b.txt".
                                    String root = f.getParent();
                                    if (!f.isFile()) {
                                        root = f.getPath();
                                    }
                                    addFile(context, new File(s), root);
                                }
                            }
                        }
                        // Closing the stream finishes the last entry and writes the archive's
                        // central directory.
                        _stream.close();
                        result.put("Result", E_OK);
                    } catch (IOException e) {
                        result.put("Result", E_FILE_ERROR);
                    }
                    // Runs after success or failure, so no progress notice is left behind.
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(NOTIFICATION_ID);
                    _stream = null;
                    _zipFile = null;
                }
            }
        } else if (ACTION_TEST.equals(action)) {
            try {
                if (_zipFile != null) {
                    result.put("Result", E_BUSY);
                    return result;
                }
                _zipFile = new File(params.getString(PARAM_ZIPFILE));
                ZipFile zf = new ZipFile(_zipFile);
                for (ZipEntry ze: Collections.list(zf.entries())) {
                    InputStream is = zf.getInputStream(ze);
                    // Reading only checks that every entry can be decompressed; read errors come
                    // out as IOException and set E_FILE_ERROR.
                    while (is.read(BUFFER) > 0) {
                    }
                    is.close();
                }
                zf.close();
            } catch (IOException e) {
                result.put("Result", E_FILE_ERROR);
            }
            _zipFile = null;
        } else if (ACTION_EXTRACT.equals(action)) {
            if (_zipFile != null) {
                result.put("Result", E_BUSY);
            } else {
                result.put("Result", E_INVALID_PARAMS);
                if (checkParams(params, PARAM_EXTRACT_DESTINATION, ServiceDescriptor.MethodParamType.string, false)) {
                    // FileSet is optional here; when it is absent, every entry is extracted.
                    List<String> files = params.getArray(PARAM_ADD_FILESET, null);
                    _zipFile = new File(params.getString(PARAM_ZIPFILE));
                    File destination = new File(params.getString(PARAM_EXTRACT_DESTINATION));
                    try {
                        ZipFile zf = new ZipFile(params.getString(PARAM_ZIPFILE));
                        // The trailing separator makes the prefix test below match only paths
                        // inside the folder, so "/data/out2/x" does not pass for destination
                        // "/data/out".
                        String destinationPath = destination.getCanonicalPath();
                        if (!destinationPath.endsWith(File.separator)) {
                            destinationPath += File.separator;
                        }
                        for (ZipEntry ze: Collections.list(zf.entries())) {
                            boolean extract = false;
                            if (files != null) {
                                for (String s : files) {
                                    // This is a suffix test, so the filter "b.txt" matches the
                                    // entries "b.txt" and "dir/b.txt".
                                    if (ze.getName().endsWith(s)) {
                                        extract = true;
                                        break;
                                    }
                                }
                            } else {
                                extract = true;
                            }
                            if (extract) {
                                File dest = new File(destination, ze.getName());
                                // Entries that would land outside the destination are skipped
                                if (!dest.getCanonicalPath().startsWith(destinationPath)) {
                                    continue;
                                }
                                Notification.Builder builder = new Notification.Builder(context);
                                builder.setContentTitle("Распаковка " + _zipFile.getName());
                                builder.setContentText(dest.getName());
                                builder.setProgress(0, 100, true);
                                builder.setSmallIcon(android.R.drawable.ic_popup_sync);
                                builder.setWhen(System.currentTimeMillis());
                                builder.setOngoing(true);
                                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                nm.notify(NOTIFICATION_ID, builder.getNotification());
                                FileOutputStream fos;
                                // A directory entry only creates folders. A file entry first
                                // creates its parent folders, because an archive may list a file
                                // before its directory entry or leave that entry out.
                                if (ze.isDirectory()) {
                                    dest.mkdirs();
                                    continue;
                                } else {
                                    dest.getParentFile().mkdirs();
                                }
                                fos = new FileOutputStream(dest);
                                InputStream fis = zf.getInputStream(ze);
                                int read;
                                // A read of 0 or -1 ends the copy.
                                while ((read = fis.read(BUFFER)) > 0) {
                                    fos.write(BUFFER, 0, read);
                                }
                                fos.close();
                                fis.close();
                            }
                        }
                        zf.close();
                        result.put("Result", E_OK);
                    } catch (IOException e) {
                        e.printStackTrace();
                        result.put("Result", E_FILE_ERROR);
                    }
                    // Cancelled after success or failure, so the ongoing notice does not stay.
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(NOTIFICATION_ID);
                    _zipFile = null;
                }
            }
        } else result.put("Result", E_INVALID_PARAM_VALUE);
        return result;
    }

    /**
     * Adds f to _stream, walking folders depth first in the order listFiles returns. Each plain
     * file gets a progress notice and becomes one entry, named by its path with root cut off and
     * leading slashes removed. Any read or write failure is thrown to invoke, which reports
     * E_FILE_ERROR.
     */
    private void addFile(Context context, File f, String root) throws IOException {
        if (f.exists()) {
            if (f.isDirectory()) {
                for (File s: f.listFiles()) {
                    addFile(context, s, root);
                }
            } else {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentTitle("Создание " + _zipFile.getName());
                builder.setContentText(f.getName());
                builder.setProgress(0, 100, true);
                builder.setSmallIcon(android.R.drawable.ic_popup_sync);
                builder.setWhen(System.currentTimeMillis());
                builder.setOngoing(true);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(NOTIFICATION_ID, builder.getNotification());
                String name = f.getPath();
                // For example, path "/sdcard/a.txt" with root "/sdcard" becomes "/a.txt", and the
                // loop below turns that into "a.txt".
                if (name.startsWith(root)) {
                    name = name.substring(root.length());
                }
                while (name.startsWith("/")) {
                    name = name.substring(1);
                }
                ZipEntry ze = new ZipEntry(name);
                // putNextEntry closes the previous entry before starting this one.
                _stream.putNextEntry(ze);
                FileInputStream fis = new FileInputStream(f);
                try {
                    int read;
                    // The whole file is copied in buffer-sized pieces. The finally block closes
                    // the input even if a write fails.
                    while ((read = fis.read(BUFFER)) > 0) {
                        _stream.write(BUFFER, 0, read);
                    }
                } finally {
                    fis.close();
                }
            }
        }
    }
    
}
