/*
 * Posts three kinds of download notifications: a one-off alert that an issue is available, a
 * notice with images and an Open action when an issue is ready, and one ongoing progress
 * notification that sums every item still downloading. The per-issue notices use the issue id's
 * hash as their notification id, so a ready notice replaces an earlier available notice for the
 * same issue. The progress notification reuses one builder across calls under the fixed id 101 and
 * clears both once nothing is in progress.
 */
package com.evsanor.pressreader.android.core.downloading

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evsanor.pressreader.android.R
import com.evsanor.pressreader.android.core.config.DisplayUtils
import com.evsanor.pressreader.android.core.glide.transform.TopCropTransformation
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.utils.PendingIntentFlags
import com.evsanor.pressreader.android.di.AppContainer
import java.util.Locale

class DownloadNotifier() {
    /**
     * Cached builder of the progress notification. It is created on first use and set back to null
     * when the notification is cancelled, so the next download builds a fresh one and reads the
     * suppression setting again.
     */
    @Volatile
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Type 1 (issue) and 2 (downloading) go to the download channel, anything else to the default
     * one; these are the channels NotificationHelper creates.
     */
    private fun getChannelIdForType(type: Int) =
        "com.evsanor.pressreader.android.channel".let { prefix ->
            when (type) {
                1 -> "${prefix}_download"
                2 -> "${prefix}_download"
                else -> prefix
            }
        }

    fun showIssueAvailable(context: Context, item: MyLibraryItem) {
        if (AppContainer.peekInstance().coreServices.notificationSettings.isSilenced) {
            return
        }

        val navigationController = AppContainer.peekInstance().themeHolder
        val builder = AppContainer.peekInstance().cacheProvider.buildNotification(
            AppContainer.peekInstance().appContext,
            null,
            navigationController.viewControllerFactory.getMyLibraryControllerName(),
            context.getString(R.string.auto_download_issue_available, item.title),
            item.formatIssueDate(context.getString(R.string.date_format_1), Locale.getDefault()),
            "com.evsanor.pressreader.android.channel_download"
        )

        builder.setAutoCancel(true)
        // The channel set here replaces the one passed to buildNotification, though both name the
        // download channel.
        builder.setChannelId(getChannelIdForType(1))

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(item.issueId.hashCode(), builder.build())

    }

    fun showIssueReady(context: Context, item: MyLibraryItem) {
        // Items that are not ready are ignored. The Glide get calls below block until the images
        // load, so this must run off the main thread.
        if(!item.isReady) return

        val navigationController = AppContainer.peekInstance().themeHolder
        val builder = AppContainer.peekInstance().cacheProvider.buildNotification(
            AppContainer.peekInstance().appContext,
            null,
            navigationController.viewControllerFactory.getMyLibraryControllerName(),
            item.title,
            item.formatIssueDate(context.getString(R.string.date_format_1), Locale.getDefault()),
            "com.evsanor.pressreader.android.channel_download"
        )
        try {
            // The large icon is a 64dp square made from the local thumbnail file.
            val smallBitmapSize = DisplayUtils.dpToPx(64)
            Glide.with(context).asBitmap().load(item.thumbnailFile).into(smallBitmapSize, smallBitmapSize).get().also {
                builder.setLargeIcon(it)
            }
            // The big picture is 450dp wide and 225dp tall (2:1), top-cropped; the thumbnail is
            // used when getThumbnailUrl returns an empty value.
            val bitmapSize = DisplayUtils.dpToPx(450)
            item.getThumbnailUrl(bitmapSize).also {
                Glide.with(context)
                    .asBitmap()
                    .load(if(TextUtils.isEmpty(it)) item.thumbnailFile else it)
                    .apply(RequestOptions().transform(TopCropTransformation()))
                    .into(bitmapSize, bitmapSize / 2)
                    .get().also {
                        builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
                    }
            }
        } catch (ex: Throwable) {
            // Any image failure is only logged; the notification is still posted, without the
            // missing pictures.
            ex.printStackTrace()
        }
        val notificationIntent = AppContainer.peekInstance().themeHolder.createItemIntent(item)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        notificationIntent.action = Intent.ACTION_VIEW
        // The request code is the same hash as the notification id. FLAG_ONE_SHOT makes the intent
        // usable once, and the Open action and a tap on the body share it.
        val contentIntent = PendingIntent.getActivity(context, item.issueId.hashCode(), notificationIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntentFlags.INSTANCE.immutableFlag)
        val openTitle = context.getString(R.string.menu_issue_open)
        builder.addAction(0, openTitle.uppercase(Locale.getDefault()), contentIntent)
        builder.setContentIntent(contentIntent)
        builder.setAutoCancel(true)
        builder.setChannelId(getChannelIdForType(1))

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(item.issueId.hashCode(), builder.build())

        item.isAutoUpdate = false
    }

    /**
     * Synchronized so that concurrent calls do not race on notificationBuilder or interleave
     * notify and cancel on id 101.
     */
    @Synchronized
    fun updateProgressNotification(context: Context, service: Service?) {
        var progressMax = 0
        var progress = 0
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            val stringBuilder = StringBuilder()
            if (notificationBuilder == null) {
                val myLibraryFactory = AppContainer.peekInstance().themeHolder
                // A null default intent throws here and is caught below, so no progress
                // notification is posted on that call.
                val notificationIntent = myLibraryFactory.createDefaultIntent()!!
                notificationIntent.putExtra("forceOpenViewController",
                    myLibraryFactory.viewControllerFactory.getMyLibraryControllerName()
                )
                notificationIntent.action = "OPEN LIBRARY"
                val contentIntent = PendingIntent.getActivity(context, 101, notificationIntent, PendingIntentFlags.INSTANCE.immutableFlag)
                // When notifications are suppressed, the notification gets no content intent, so
                // tapping it opens nothing.
                val isSuppressed = AppContainer.peekInstance().coreServices.notificationSettings.isSuppressed
                notificationBuilder = NotificationCompat.Builder(context, "com.evsanor.pressreader.android.channel_download")
                    .setContentTitle(context.getString(R.string.downloading_title))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentIntent(if(isSuppressed) null else contentIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setChannelId(getChannelIdForType(2))
            }
            var index = 0
            val items = AppContainer.peekInstance().library.itemsCopy
            // Each matching item contributes up to 100 to the combined progress
            for (item in items) {
                if (item.isDownloading) {
                    if (index > 0) {
                        stringBuilder.append(", ")
                    }
                    // For example, two downloading items at 30 and 80 give progress 110 of 200,
                    // content text with both titles joined by a comma, and number 2.
                    progress += item.progressValue
                    progressMax += 100
                    ++index
                    stringBuilder.append(item.title)
                }
            }
            // If no item is downloading, both counts stay 0. If every downloading item reports
            // 100, progress equals progressMax. Either way the else branch cancels the
            // notification.
            if (progressMax > 0 && progress < progressMax && index > 0) {
                notificationBuilder?.setProgress(progressMax, progress, false)
                    ?.setContentText(stringBuilder.toString())
                    ?.setNumber(index)
                if (notificationManager != null) {
                    notificationManager.notify(101, notificationBuilder?.build())
                }
            } else {
                notificationBuilder = null
                notificationManager?.cancel(101)
            }
        } catch (exc: NullPointerException) {
            // Only NullPointerException is caught here; other exceptions reach the caller.
            exc.printStackTrace()
        }
    }
}
