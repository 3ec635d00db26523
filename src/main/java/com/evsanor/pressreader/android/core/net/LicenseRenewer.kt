/*
 * Renews an item's download license by sending its CID and issue date. The returned expiration
 * date and permission values are copied onto the item, which is then saved and returned as the
 * same instance.
 */
package com.evsanor.pressreader.android.core.net

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem
import com.evsanor.pressreader.android.core.mylibrary.db.MyLibraryItemDbAdapter
import com.evsanor.pressreader.android.di.AppContainer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object LicenseRenewer {

    fun renewLicense(item: MyLibraryItem): MyLibraryItem {
        // The expiration date is read as UTC with milliseconds and a literal Z suffix.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        df.timeZone = TimeZone.getTimeZone("UTC")

        val request = HttpRequestHelper("renew-download-license", false, true)

        request.setExtraContent(
            ("<CID>${item.cid}</CID>"
                    + "<issueDate>" + IssueApi.getIssueDateFormat().format(item.issueDate ?: "") + "</issueDate>")
        )

        request.request(AppContainer.peekInstance().account.getServiceOrDefault(item.serviceName))

        val doc = request.modelResponse

        item.purchaseDate = df.parse(doc.getChild("expiration-date").value)

        val maxScreenshot = doc.getChild("max-screenshot").value
        // A positive max-screenshot sets screenshotProtection to 0, zero or less sets 1, and
        // non-numeric text leaves the field unchanged. TTS-enable sets soundDisabled the same way.
        maxScreenshot.toIntOrNull()?.let { item.screenshotProtection = if (it > 0) 0 else 1 }

        val readAloud = doc.getChild("TTS-enable").value
        readAloud.toIntOrNull()?.let { item.soundDisabled = if (it > 0) 0 else 1 }

        MyLibraryItemDbAdapter.update(item)
        return item
    }
}
