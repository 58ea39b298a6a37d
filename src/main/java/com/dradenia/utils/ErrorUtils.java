/*
 * Reports errors in two ways. askToSendExceptionToDevelopers logs the exception, asks the user in
 * a dialog, and on yes starts the mail that functionSendErrors builds from the title and the full
 * stack trace. writeToSD instead writes the stack trace, through asString, to a file on external
 * storage.
 */
package com.dradenia.utils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.gallania.viewer.excel.R;

/**
 * Reports errors to the developers: by a mail the user agrees to send, or in a file on the SD card.
 */
public final class ErrorUtils {
    private static final String TAG = "*** ErrorUtils";

    private ErrorUtils() {
    }

    /**
     * Asks the user whether the error may be mailed to the developers; a yes opens the mail.
     */
    public static void askToSendExceptionToDevelopers(final String appTitle, final Exception e, final Activity a) {
        // Logged first, so the error is recorded even when the user answers no.
        Log.e(TAG, appTitle, e);
        new AlertDialog.Builder(a).setTitle(R.string.attention).setMessage(R.string.error_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The mail is only built and started after the user taps yes.
                        a.startActivity(functionSendErrors(appTitle, e));
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * The mail to the developers, with the application title and the stack trace.
     */
    public static Intent functionSendErrors(String appTitle, Throwable t) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "infos@maker.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, MessageFormat.format("{0} error report", appTitle));
        // A null throwable gives an empty body rather than an exception.
        emailIntent.putExtra(Intent.EXTRA_TEXT, t == null ? "" : ExceptionUtils.getFullStackTrace(t));
        return emailIntent;
    }

    /**
     * Writes the stack trace to E-Cell/errors.txt on the SD card.
     */
    public static void writeToSD(Exception e) {
        try {
            final File file = new File(Environment.getExternalStorageDirectory(), "E-Cell/errors.txt");
            // Each call overwrites the file, so only the latest error is kept; FileUtils creates
            // missing parent folders.
            FileUtils.writeStringToFile(file, asString(e));
        } catch (IOException | RuntimeException ignored) {
            Log.e(TAG, "cannot write the error", e);
        }
    }

    public static String asString(Exception e) {
        return ExceptionUtils.getFullStackTrace(e);
    }
}
