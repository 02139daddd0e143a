/*
 * Logs at info level to logcat and, when App.isTest is set, also appends the entry to log.txt in
 * the app cache folder. Each entry holds the date, process id, tag and message and ends in CRLF.
 * The file is opened in append mode and closed again on every call, so entries from earlier runs
 * are kept.
 */
package com.xiaomi.mitv.shop2.util;

import android.util.Log;

import com.xiaomi.mitv.shop2.App;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class MyLog {
    public static void i(String tag, String msg){
        Log.i(tag, msg);
        if(App.isTest){
            writeTempLog(tag, msg);
        }
    }

    private static void writeTempLog(String tag, String msg){
        if(!App.isTest){
            return;
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(App.getInstance().getApplicationContext().getCacheDir(), "log.txt"), true);
            Date date = new Date();
            StringBuilder sb = new StringBuilder();
            sb.append(date).append(" ")
                    .append(android.os.Process.myPid()).append(" ")
                    .append(tag).append(" ")
                    .append(msg);
            writer.write(sb.toString());
            writer.write("\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            Util.closeQuietly(writer);
        }
    }
}
