/*
 * Crash handler that replaces the default uncaught-exception handler and keeps the previous one.
 * On a crash it writes a trace file under a crash folder on external storage and disconnects GATT
 * for every key in the BLE name cache. It then passes the crash to the previous handler and ends
 * the process; with no previous handler it interrupts the crashing thread instead. init must run
 * first, since it supplies the application context the report needs for package info.
 */
package com.qc.ailed.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.qc.ailed.bleCommunication.BluetoothLeService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Resolved once, when the class loads.
     */
    private static final String crashDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "crash";
    private static Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler INSTANCE = new CrashHandler();
    private Context appContext;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    private CrashHandler() {
    }

    /**
     * Writes nothing when external storage is not mounted.
     */
    private void writeCrashLog(Throwable e) throws PackageManager.NameNotFoundException, IOException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(crashDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            long currentTimeMillis = System.currentTimeMillis();
            // The same timestamp opens the report and names the file; a second crash within the
            // same second reuses the name, and FileWriter overwrites the file.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTimeMillis));
            File crashLogFile = new File(crashDir + File.separator + "crash" + time + ".trace");
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(crashLogFile)));
            Log.e("错误日志文件路径", "" + crashLogFile.getAbsolutePath());

            printWriter.println(time);
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            printWriter.println("App Version:" + packageInfo.versionName + "_" + packageInfo.versionCode);

            printWriter.println("OS version:" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
            printWriter.println("Vendor:" + Build.MANUFACTURER);
            printWriter.println("Model:" + Build.MODEL);
            printWriter.println("CPU ABI:" + Build.CPU_ABI);

            e.printStackTrace(printWriter);
            printWriter.close();
        }
    }

    public void init(Context context) {
        // The previous handler is saved before this one replaces it, so a crash can still reach
        // it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context avoids holding an Activity for the life of the process.
        appContext = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Only IO and package lookup failures are caught here; the report is best effort.
            writeCrashLog(ex);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ex.printStackTrace();
        if (defaultHandler != null) {
            // The GATT disconnects run first: the previous handler may kill the process. The
            // process kill below runs only if that call returns.
            Map<String, String> devices = AppCache.ScanManager.getInstance().getBleCache().getNameCache();
            BluetoothLeService bluetoothService = DataStore.instance.getBluetoothService();
            // Skips the disconnect loop when the cache is empty or no service is available.
            if (devices != null && devices.size() > 0 && bluetoothService != null) {
                for (Map.Entry<String, String> entry : devices.entrySet()) {
                    String key = entry.getKey();
                    bluetoothService.disconnectGatt(key);
                }
            }
            defaultHandler.uncaughtException(thread, ex);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);

        } else {
            // In this case the process is not killed.
            thread.interrupt();
        }
    }
}
