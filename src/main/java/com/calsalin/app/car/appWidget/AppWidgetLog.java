/*
 * Writes a message tagged with the given class to TestLog.txt at the root of external storage
 * through FileLogWriter; an IOException is printed and swallowed, so callers never see a failure.
 */
package com.calsalin.app.car.appWidget;

import android.os.Environment;

import com.calsalin.app.framework.util.FileLogWriter;

import java.io.File;
import java.io.IOException;

public class AppWidgetLog {

    public static void logToFile(Class<?> cls, String info) {
        try {
            File file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "TestLog.txt");
            FileLogWriter fileLogWriter = new FileLogWriter(file.getAbsolutePath());
            fileLogWriter.write(cls, info);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
