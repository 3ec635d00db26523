/*
 * Builds Gson JsonObject fragments describing the app, device, OS and a client id. It reads them
 * from the package manager, Build constants, the default locale and DisplayUtils. Each getter
 * builds a fresh object and keeps no state between calls.
 */
package com.evsanor.pressreader.android.core.config

import android.content.Context
import android.os.Build
import com.google.gson.JsonObject
import com.evsanor.pressreader.android.core.catalog.LanguageInfo
import java.util.Locale
import java.util.UUID

class ClientInfoProvider(private val context: Context) {

    /**
     * This is read on each access. API 28 and later expose the 64-bit longVersionCode, while older
     * releases only have the int versionCode, which is widened so both paths give a Long.
     */
    private val appVersion: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0)
            .run { if (Build.VERSION.SDK_INT >= 28) longVersionCode else versionCode.toLong() }.toString()

    /**
     * The whole tag is lowercased, so a default locale with an empty country still ends in a dash
     * after the language.
     */
    private val localeTag: String
        get() = "${LanguageInfo.normalizeLanguage(Locale.getDefault().language)}-${Locale.getDefault().country}".lowercase()

    /**
     * Converts pixels to density-independent units and truncates each side, so 1080x2340 pixels at
     * density 3.0 gives "360x780".
     */
    private val screenSize: String
        get() {
            val size = DisplayUtils.getDisplaySize(context)
            val density = DisplayUtils.density
            return "${(size.x / density).toInt()}x${(size.y / density).toInt()}"
        }

    fun getAppInfo(): JsonObject {
        return JsonObject().apply {
            addProperty("name", "native")
            addProperty("version", appVersion)
            addProperty("majorVersion", "6.5")
            addProperty("acceptLanguage", localeTag)
            addProperty("touchSupported", true)
        }
    }

    fun getDeviceInfo(): JsonObject {
        return JsonObject().also {
            it.addProperty("screenSize", screenSize)
            it.addProperty("type", if (DisplayUtils.isTablet()) "tablet" else "mobile")
            it.addProperty("model", Build.MODEL)
            it.addProperty("vendor", Build.MANUFACTURER)
            it.addProperty("devicePixelRatio", DisplayUtils.density)
        }
    }

    fun getOsInfo(): JsonObject {
        return JsonObject().also {
            it.addProperty("name", "Android")
            it.addProperty("version", Build.VERSION.RELEASE)
        }
    }

    /**
     * Generates a new random UUID on each call instead of reusing one.
     */
    fun getClientId(): JsonObject {
        return JsonObject().also {
            it.addProperty("id", UUID.randomUUID().toString())
        }
    }
}
