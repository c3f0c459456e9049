/*
 * Keeps key and value pairs in log.properties inside a test folder on external storage. Each write
 * reads the whole file, sets one key and writes it all back, so a repeated key keeps only its
 * newest value. Any failure is printed and the value is dropped.
 */
package com.qc.ailed.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PropertyLog {
    private static String getLogDir() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "test" + File.separator;
    }

    public static void writeProperty(String key, String value) {
        try {
            Properties props = new Properties();
            FileInputStream in = new FileInputStream(getLogFile());
            props.load(in);
            in.close();
            props.setProperty(key, value);
            FileOutputStream out = new FileOutputStream(getLogFile());
            // store writes the header comment and a date line before the entries.
            props.store(out, "The properties file");
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getLogFile() {
        String filePath = "";
        try {
            String dirPath = getLogDir();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // mkdir creates only the last folder, not any missing parents.
                dir.mkdir();
            }
            filePath = dirPath + "log.properties";
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }
}
