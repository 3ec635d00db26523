/*
 * Groups UI feedback helpers: notification channel setup, posting and cancelling notifications,
 * and alert and progress dialogs. On Android O and later createNotificationChannels has to run
 * before any notification targets those channels; buildNotification then makes a notification
 * whose tap opens the theme holder's intent, with extras for deep links and a forced screen. The
 * dialog helpers guard against a finishing activity and against failures while showing or
 * dismissing, returning inert dialogs and printing stack traces instead of throwing.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.PendingIntentFlags;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;

public class NotificationHelper {

    /**
     * Creates each of the four channels only when its id is absent, so repeated calls leave
     * existing channels unchanged; below Android O nothing happens, including the default channel
     * setting.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel("com.evsanor.pressreader.android.channel") == null) {
                    NotificationChannel channel = new NotificationChannel("com.evsanor.pressreader.android.channel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableLights(true);
                    channel.setLightColor(context.getColor(R.color.notification_color));
                    notificationManager.createNotificationChannel(channel);
                }

                if (notificationManager.getNotificationChannel("com.evsanor.pressreader.android.channel_radio") == null) {
                    notificationManager.createNotificationChannel(new NotificationChannel("com.evsanor.pressreader.android.channel_radio", context.getString(R.string.notification_channel_media), NotificationManager.IMPORTANCE_LOW));
                }

                if (notificationManager.getNotificationChannel("com.evsanor.pressreader.android.channel_download") == null) {
                    notificationManager.createNotificationChannel(new NotificationChannel("com.evsanor.pressreader.android.channel_download", context.getString(R.string.notification_channel_download), NotificationManager.IMPORTANCE_LOW));
                }

                if (notificationManager.getNotificationChannel("com.evsanor.pressreader.android.channel_breaking_news") == null) {
                    NotificationChannel channel = new NotificationChannel("com.evsanor.pressreader.android.channel_breaking_news", context.getString(R.string.notification_channel_breaking_news), NotificationManager.IMPORTANCE_HIGH);
                    channel.setLightColor(context.getColor(R.color.notification_color));
                    notificationManager.createNotificationChannel(channel);
                }
            }
            // Registers the general channel as the default channel id with Google Play services.
            GoogleApiAvailability.getInstance().setDefaultNotificationChannelId(context, "com.evsanor.pressreader.android.channel");
        }
    }

    /**
     * Builds one line per frame with class, method and line number; returns an empty string when
     * the stack cannot be read.
     */
    private static String getStackTraceText(Thread thread) {
        StackTraceElement[] stackElements = null;
        try {
            stackElements = thread.getStackTrace();
        } catch (Throwable ignored) {
        }
        String stackText = "";
        if (stackElements != null) {
            for (int i = 0; i < stackElements.length; i++) {
                stackText += stackElements[i].getClassName() + " " + "Method " + stackElements[i].getMethodName() + " Line=" + stackElements[i].getLineNumber() + " \n";
            }
        }
        return stackText;
    }

    /**
     * When the activity found for the context is finishing, reports the error through the config
     * handler and returns a dialog whose show does nothing, so callers can show the result
     * unconditionally. Otherwise the dialog is created but not shown, with one OK button that
     * dismisses it. A style of -1 selects the default theme.
     */
    public AlertDialog createAlertDialog(Context context, int style, String title, String message) {

        Activity activity = ScreenNavigator.findActivity(context);
        if (activity != null && activity.isFinishing()) {
            RuntimeException exception = new RuntimeException(
                    "Trying to show alert withing closed activity. "
                            + title + " " + message + " " + context
                            + " Stack: " + getStackTraceText(Thread.currentThread())
            );
            exception.printStackTrace();
            AppContainer.peekInstance().getConfig().handle(exception);
            // The inert dialog has no title, message or buttons, and show is overridden to do
            // nothing.
            return new AlertDialog(context) {
                @Override
                public void show() {
                }
            };
        }

        AlertDialog.Builder builder = style != -1
                ? new AlertDialog.Builder(context, style)
                : new AlertDialog.Builder(context);

        return builder.setTitle(title).setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
    }

    public AlertDialog createMessageDialog(Context context, String title, String message) {
        return createAlertDialog(context, -1, title, message);
    }

    public void showNotification(Context context, String title, String message, int idNotification) {
        // No data and no forced screen, so a tap opens the plain theme intent; the notification
        // goes on the general channel.
        NotificationCompat.Builder builder = buildNotification(context, null, null, title, message, "com.evsanor.pressreader.android.channel");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already in use replaces that notification; cancelNotification takes
        // the same id.
        notificationManager.notify(idNotification, builder.build());
    }

    public NotificationCompat.Builder buildNotification(Context context, @Nullable Uri data, @Nullable String forceOpenViewController, String title, String body, String channel) {
        // Flags, data and action are set on the intent returned by the theme holder; CLEAR_TOP
        // brings an existing instance of the target activity forward and clears the activities
        // above it.
        Intent intent = AppContainer.peekInstance().getThemeHolder().getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(data);
        intent.setAction(Intent.ACTION_VIEW);

        // Only https links whose host is one of the two listed get the branch extra and the
        // new-session flag; any other data is still set on the intent.
        if (data != null && data.getScheme() != null && data.getAuthority() != null
                && data.getScheme().equals("https")
                && (data.getAuthority().equals("app.example")
                || data.getAuthority().equals("app-alternate.example"))) {

            intent.putExtra("branch", data);
            intent.putExtra("branch_force_new_session", true);
        }

        if (forceOpenViewController != null) {
            intent.putExtra("forceOpenViewController", forceOpenViewController);
        }

        // The request code is the sum of the hash codes, wrapping on int overflow; with neither
        // input it stays 0. Different links or screens therefore usually get separate
        // PendingIntents rather than one replacing another.
        int requestCode = 0;
        if (data != null) {
            requestCode += data.hashCode();
        }

        if (forceOpenViewController != null) {
            requestCode += forceOpenViewController.hashCode();
        }

        // FLAG_ONE_SHOT lets the PendingIntent fire only once; the immutability flag comes from
        // PendingIntentFlags.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntentFlags.INSTANCE.getImmutableFlag());

        // Uses the application context; on Android O and later the channel id must name an
        // existing channel, such as one created above, or the notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channel);
        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setColor(context.getResources().getColor(R.color.notification_color))
                .setAutoCancel(true)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle(builder)
                        .bigText(body)
                        .setBigContentTitle(title));

        builder.setContentIntent(pendingIntent);
        return builder;
    }

    public void cancelNotification(Context context, int idNotification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(idNotification);
    }

    /**
     * Both show variants create an indeterminate, cancelable dialog with an empty title and show
     * it before returning.
     */
    public final ProgressDialog showProgressDialog(Context context, CharSequence message) {
        return createProgressDialog(context, "", message, true, true, null);
    }

    public final ProgressDialog showCancelableProgressDialog(Context context, CharSequence message, DialogInterface.OnCancelListener listener) {
        return createProgressDialog(context, "", message, true, true, listener);
    }

    /**
     * Shows the dialog before returning it. If creating or showing it fails, this returns an
     * unthemed dialog that was never shown, so callers can still call dismiss on the result. Both
     * variants override dismiss to print a failure instead of throwing it.
     */
    public ProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener listener) {
        try {
            // The wrapper applies the DarkProgressDialog style to the dialog.
            ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(context, R.style.DarkProgressDialog)) {
                @Override
                public void dismiss() {
                    try {
                        super.dismiss();
                    } catch (Throwable tx) {
                        tx.printStackTrace();
                    }
                }
            };

            dialog.setTitle(title);

            dialog.setMessage(message);
            dialog.setIndeterminate(indeterminate);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(listener);

            dialog.show();
            return dialog;
        } catch (Throwable tx) {
            tx.printStackTrace();
        }

        return new ProgressDialog(context) {
            @Override
            public void dismiss() {
                try {
                    super.dismiss();
                } catch (Throwable tx) {
                    tx.printStackTrace();
                }
            }
        };
    }
}
