/*
 * Configures log4j file logging through LogConfigurator every time a logger is requested, then
 * returns the log4j Logger for the given class. The log file lives under the app's external files
 * directory, which is known only after setAppContext has run.
 */
package com.galratix.util;

import android.app.Application;
import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogFactory {
    private static Context appContext;

    /**
     * Without an app context, no file name is set before configure runs. Any exception, such as
     * getExternalFilesDir returning null when storage is unavailable, is swallowed and a logger is
     * still returned.
     */
    public static Logger getLogger(Class type)
    {
        try {


        final LogConfigurator logConfigurator  = new LogConfigurator();

        String logdir = "";
        if( appContext != null) {
            logdir = appContext.getExternalFilesDir(null).getPath() + File.separator+ "TigerIT/FingerprintLog_Fingerprint.txt";
        }

        if( appContext != null)
        logConfigurator.setFileName(logdir);
        logConfigurator.setRootLevel(Level.INFO);
        logConfigurator.setLevel("org.apache", Level.INFO);
            logConfigurator.setUseFileAppender(true);
        logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
        // Caps the log file at 5 MB, since 1024 * 1024 * 5 = 5,242,880 bytes.
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setImmediateFlush(true);

            logConfigurator.configure();
        }catch (Exception e){

        }

            return Logger.getLogger(type);
    }
    public static void setAppContext(Application appContext) {
        LogFactory.appContext = appContext;
    }
}
