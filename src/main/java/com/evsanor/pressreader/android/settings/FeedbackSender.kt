/*
 * Sends user feedback to the support address through an email app, with an optional link to
 * uploaded logs. showFeedbackDialog offers two choices. One exports and uploads the logs, then
 * calls sendFeedbackEmail on the main thread with the upload result, or with null if any step
 * fails. The other calls it with null straight away. sendFeedbackEmail builds the subject and body
 * from settings, account activations and device data. If no email app exists, it shows a toast.
 */
package com.evsanor.pressreader.android.settings

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.StyleIds
import com.evsanor.pressreader.android.core.log.LogExporter
import com.evsanor.pressreader.android.core.net.LogUploader
import com.evsanor.pressreader.android.di.AppContainer
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Responsible for sending email to support with dialog, log files and prefilled subject
 */
object FeedbackSender {

    /**
     * @param zipFileUrl uploaded zip file with logs, can be null
     */
    @SuppressLint("IntentReset")
    private fun sendFeedbackEmail(zipFileUrl: String?, context: Context) {
        val settings = AppContainer.peekInstance().settings
        val userProvider = AppContainer.peekInstance().userProvider
        val coreServices = AppContainer.peekInstance().coreServices

        // The mailto selector limits the chooser to email apps, while the outer ACTION_SEND intent
        // carries the extras.
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            // set selector to email intent to prevent showing sharing apps
            selector = emailIntent
            // The caller may pass a non-Activity context, and starting an activity from one
            // requires FLAG_ACTIVITY_NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(Intent.EXTRA_EMAIL, arrayOf(coreServices.settingsOptions.prefFeedbackEmail))
        }

        val version = settings.versionName

        // For each service, an empty activationId falls back to activationNumber, and entries
        // where both are empty are dropped. For example, services ("abc", _) and ("", "123") give
        // [abc, 123].
        val activation = AppContainer.peekInstance().account.allServices
            .map { it.activationId.takeIf { id -> !TextUtils.isEmpty(id) } ?: it.activationNumber }
            .filter { !TextUtils.isEmpty(it) }

        // joinToString uses ", ", so the subject gets abc, 123, while the body's $activation
        // prints the list form [abc, 123].
        val title = context.getString(StringIds.pref_feedback_subject, context.getString(StringIds.app_name), version, activation.joinToString())
        intent.putExtra(Intent.EXTRA_SUBJECT, title)

        val message = context.getString(StringIds.pref_feedback_moto)

        // trimIndent runs after interpolation, so a multi-line message without indentation would
        // lower the common indent it strips. Null zipFileUrl prints No logs provided.
        intent.putExtra(
            Intent.EXTRA_TEXT,
            """
            
            ${message}
            
            ---
            Technical Log files: ${zipFileUrl ?: "No logs provided"}
            Model: ${settings.manufacturer} ${settings.model}
            Android Version: ${Build.VERSION.RELEASE}
            Device ID: ${settings.getDeviceId()}
            Application version: ${settings.packageName} ${settings.versionName}
            Activation: $activation
            ---
            
            """.trimIndent()
        )


        // Thrown when no installed app can handle the intent; the user then sees a toast instead
        // of a crash.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(StringIds.error_no_email_client), Toast.LENGTH_SHORT).show()
        }
    }

    fun showFeedbackDialog(context: Context) {
        AlertDialog.Builder(context, StyleIds.alert_dialog_theme)
            .setTitle(StringIds.feedback_dialog_title)
            .setMessage(StringIds.feedback_dialog_message)
            .setPositiveButton(StringIds.feedback_send_logs) { dialog, _ ->
                Toast.makeText(context, context.resources.getString(StringIds.feedback_uploading_logs), Toast.LENGTH_LONG).show()
                // The export result feeds the upload. observeOn moves the callbacks to the main
                // thread before they start the activity or show a toast. An error still sends the
                // email, only without logs.
                LogExporter.exportLogs()
                    .flatMap { LogUploader().uploadLogs2(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { zipFile -> sendFeedbackEmail(zipFile, context) },
                        { error ->
                            error.printStackTrace()
                            sendFeedbackEmail(null, context)
                        }
                    )
                // The dialog closes at once; the email opens later from the upload callback.
                dialog.dismiss()
            }
            .setNegativeButton(StringIds.feedback_skip_logs) { dialog, _ ->
                sendFeedbackEmail(null, context)
                // Skipping logs goes straight to the email with the no-logs placeholder.
                dialog.dismiss()
            }
            .show()
    }
}
