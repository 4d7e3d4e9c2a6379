/*
 * Static wrapper around log4j through android-logging-log4j. configLogger points the root logger
 * at a file in the app's private files directory. d and e write debug and error entries under a
 * logger named by the tag, and sendReport attaches the log file to an email share intent.
 * configLogger must run before sendReport, because LOG_PATH stays null until it does.
 */
package com.torsavo.hybridinverter.utillity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.Calendar;

import org.apache.log4j.Level;

/**
 * Debug log
 */

public class Logger {

    private final static String[] mMailList = {"reports@mail.example"};
    private static String LOG_PATH;

    public static void configLogger(Context context) {
        Calendar.getInstance();

        // The file sits in app-private storage, which is why sendReport shares it through a
        // FileProvider URI with a read grant.
        LOG_PATH = context.getFilesDir() + "/myapp.log";
        LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(LOG_PATH);
        logConfigurator.setRootLevel(Level.DEBUG);
        // Raises the threshold for the logger named "Matrix app" to ERROR, while every other
        // logger keeps DEBUG from the root.
        logConfigurator.setLevel("Matrix app", Level.ERROR);
        logConfigurator.configure();
    }

    public static void d(String TAG, String log) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(TAG);
        logger.debug(log + "\n");
    }

    public static void e(String TAG, String log) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(TAG);
        logger.error(log + "\n");
    }

    public static void sendReport(Context context) {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, mMailList);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Digital Inverter App log");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Report log");
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the log file's path.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(LOG_PATH)));
        // Lets the mail app picked in the chooser read the content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(emailIntent, "Send mail by ..."));
    }


}
