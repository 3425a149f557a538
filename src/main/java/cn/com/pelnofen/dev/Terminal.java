/*
 * Loads three native libraries when the class is initialized, reports the SDK version, and
 * prepares settings and logging for the native code. loadSettings copies the bundled terminal.xml
 * asset into the app's files directory, hands that file's absolute path to native code, then
 * starts a background Logger thread if none exists yet. The Logger runs logcat and appends this
 * process's lines to a per-day file under /sdcard/bmlog. The static sLogger field is the only
 * state shared between calls.
 */
package cn.com.pelnofen.dev;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final public class Terminal {
    
    static {
        // Loading happens in the class initializer, so the libraries are present before either
        // native method is first called; a load failure makes class initialization fail and leaves
        // every member unusable.
        System.loadLibrary("xml2");
        System.loadLibrary("usb-1.0");
        System.loadLibrary("AraBMApiDev");
    }
    
    native public static String getSdkVersion();
    
    /**
     * A null context skips both the copy and the native path setting but still starts the logger.
     * An IOException during the copy is only printed, and setSettingsFilePath is then skipped
     * because it follows the copy inside the try.
     */
    public static void loadSettings(Context context) {
        if (null != context) {
            AssetManager am = context.getAssets();
            File file = new File(context.getFilesDir() + "/terminal.xml");
            InputStream istream = null;
            FileOutputStream ostream = null;
            try {
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        throw new IOException("Can not create new file: " + file.getAbsolutePath());
                    }
                }
                
                // Copy the bundled settings asset into the app's files directory
                ostream = new FileOutputStream(file);
                istream = am.open("terminal.xml");
                // available() serves as the remaining byte count, and reads are capped at 1024
                // bytes; for a 2500-byte asset that gives reads of 1024, 1024 and 452. An empty
                // asset never enters the loop and leaves an empty file.
                int length = istream.available();
                byte[] buffer = new byte[length > 1024 ? 1024 : length];
                while (length > 0) {
                    int read = istream.read(buffer, 0, length > 1024 ? 1024 : length);
                    if (read > 0) {
                        ostream.write(buffer, 0, read);
                        length = istream.available();
                    }
                }
                
                setSettingsFilePath(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != ostream) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != istream) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        // A new thread is made only while sLogger is null, so later calls keep the thread that is
        // already running.
        if (null == sLogger) {
            sLogger = new Logger("/sdcard/bmlog");
            sLogger.start();
        }
    }
    
    native private static void setSettingsFilePath(String path);
    
    private static Logger sLogger = null;
    
    private static class Logger extends Thread {
        
        private String mLogPath = null;
        private int mPid = -1;
        
        /**
         * The log file name uses the date at construction, so a thread still running on a later
         * day keeps writing to the first day's file. Failures to create it are only printed, and
         * run() still opens the path.
         */
        public Logger(String path) {
            mPid = android.os.Process.myPid();
            
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            File root = new File(path);
            File log = new File(path, date + ".log");
            mLogPath = log.getAbsolutePath();
            
            try {
                if (!root.exists()) {
                    root.mkdirs();
                }
                
                if (!log.exists()) {
                    if (!log.createNewFile()) {
                        throw new IOException("Can not create new file: " + log.getAbsolutePath());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void run() {
            FileOutputStream log = null;
            Process logcat = null;
            BufferedReader reader = null;
            try {
                // Append mode keeps earlier lines when the logger starts again on the same day.
                log = new FileOutputStream(mLogPath, true);
                // "-v time" puts the pid in parentheses on each line, which the filter below
                // relies on.
                logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-b", "main", "-v", "time"});
                reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()), 1024);
                String text = null;
                while ((text = reader.readLine()) != null) {
                    // Only this process's lines, marked "( pid)" in the time format, are written;
                    // blank lines are not.
                    if (text.length() > 0 && text.matches(".*\\( *" + mPid + "\\).*")) {
                        // With pid 1234, a line containing "( 1234)" passes and is written with a
                        // newline, encoded in the platform default charset.
                        log.write(new StringBuilder(text).append("\n").toString().getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != logcat) {
                    // readLine returns null once logcat's output ends, and the process is then
                    // destroyed before the reader and file are closed.
                    logcat.destroy();
                }
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != log) {
                    try {
                        log.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
