/*
 * Collects device, build and install facts when constructed, and derives a device identifier plus
 * a salted MD5 hash of it. The constructor fills the read-only fields and starts a background
 * advertising id fetch whose result arrives later. It then resolves the affiliation from prefs or
 * the preinstalled system APK, works out whether the app was updated, and picks the device id from
 * a chain of fallbacks. Its prefs file stores the affiliation, device id and algorithm number, so
 * later instances reuse them, but only after saveAffiliation or saveDeviceId has written them.
 */
package com.evsanor.pressreader.android.core.config

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.evsanor.pressreader.android.BoolIds
import com.evsanor.pressreader.android.StringIds
import com.evsanor.pressreader.android.core.MutableRef
import com.evsanor.pressreader.android.core.log.Logger
import com.evsanor.pressreader.android.permissions.PermissionHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipFile

class DeviceIdentifier(private val context: Context) {
    val osVersion = Build.VERSION.RELEASE
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    val clientVersion = "6.5"
    /**
     * Read from Settings.Secure in init and may be null; resolveDeviceId uses it as its third
     * fallback source.
     */
    val androidId: String?
    val packageName = context.packageName

    /**
     * The authority of the manifest's FileProvider: the package name + ".fileprovider".
     */
    val fileProviderAuthority: String
        get() = "$packageName.fileprovider"
    val serviceName = context.getString(StringIds.service_name)
    private val prefs = context.getSharedPreferences(AppConfig.databaseName, Context.MODE_PRIVATE)
    /**
     * Set by resolveDeviceId and possibly suffixed with the package name by generateHashedId; null
     * until then.
     */
    private var deviceId: String? = null
    private var prefixedDeviceId: String? = null
    /**
     * Stays at its previous value, null at first, if MD5 is unavailable.
     */
    private var hashedDeviceId: String? = null
    /**
     * Null until the asynchronous fetch started in init delivers a value, so reads made right
     * after construction may see null.
     */
    private var advertisingId: String? = null
    val networkOperator: String
    /** The device's country (its locale's region code); LogExporter keys the exported log with it. */
    val country: String
        get() = Locale.getDefault().country
    val versionName: String
    /**
     * Stays -1 when package info cannot be read, and that value then feeds checkAppUpdated and
     * appInfo.
     */
    private var versionCode = -1L
    private val useUnderscoreSeparator = context.resources.getBoolean(BoolIds.use_underscore_separator)
    /**
     * When both separator flags are true, generateHashedId uses only the underscore.
     */
    private val useDotSeparator: Boolean
    private var appUpdated: Boolean = false
    /**
     * Numbers the source of deviceId: 1 telephony id, 3 ANDROID_ID, 4 Wi-Fi MAC, 5 random UUID. A
     * persisted value makes resolveDeviceId skip sources at or below it.
     */
    private var deviceIdAlgorithm = 0
    var affiliation: String = ""
        private set
    val userAgent: String
    val appInfo: String

    init {
        affiliation = context.resources.getString(StringIds.affiliation_postloaded)

        useDotSeparator = java.lang.Boolean.parseBoolean(context.getString(StringIds.use_dot_separator))
        androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Fire-and-forget: on an error the BiConsumer gets a null value, so advertisingId is set
        // to null rather than the error being raised.
        Single.fromCallable { fetchAdvertisingId() }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { w, e -> setAdvertisingId(w) }

        val packageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        if (packageInfo != null) {
            versionName = packageInfo.versionName
            versionCode = packageInfo.versionCode.toLong()
        } else {
            versionName = clientVersion
        }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        networkOperator = telephonyManager.networkOperatorName

        // May replace the default assigned above with a saved, system-APK or preloaded value.
        resolveAffiliation(context)
        deviceIdAlgorithm = prefs.getInt(DEVICE_ID_ALGORITHM, 0)
        // Must run after versionCode is set above, since it stores and compares that number.
        checkAppUpdated()
        resolveDeviceId()
        userAgent = String.format(
            "PressReader/%s (Android %s; %s/%s) %s/%s",
            clientVersion,
            Build.VERSION.RELEASE,
            manufacturer,
            model,
            packageName,
            versionName
        )
        // Produces two lines, versionName/versionCode then packageName; versionCode shows -1 when
        // package info was missing.
        appInfo = String.format(
            Locale.US,
            "%s/%s\n%s",
            versionName,
            versionCode,
            packageName
        )
    }

    /**
     * A non-empty saved value always wins. Otherwise an updated system app searches the
     * /system/app APKs, and a plain system app takes affiliation_preloaded. In any other case the
     * default set in init remains.
     */
    private fun resolveAffiliation(context: Context) {
        val ref = MutableRef(prefs.getString("savedAffiliation", null))
        if (TextUtils.isEmpty(ref.value)) {
            try {
                val packageManager = context.packageManager
                val ai = packageManager.getApplicationInfo(context.packageName, PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS)
                val updatedSystemApp = ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
                val systemApp = ai.flags and ApplicationInfo.FLAG_SYSTEM != 0

                when {
                    updatedSystemApp -> {
                        val systemAppsDirectory = File("/system/app")
                        // Accepts only those system APKs of this package whose resources could not be read
                        val filenames = systemAppsDirectory.list { dir, filename ->
                            if (filename.endsWith(".apk") && TextUtils.isEmpty(ref.value)) {
                                val systemApkFile = File(dir, filename)
                                val packageInfo = packageManager.getPackageArchiveInfo(systemApkFile.absolutePath, 0)
                                if (packageInfo != null && packageInfo.packageName == context.packageName) {
                                    try {
                                        packageInfo.applicationInfo.sourceDir = systemApkFile.absolutePath
                                        packageInfo.applicationInfo.publicSourceDir = packageInfo.applicationInfo.sourceDir

                                        val publicSourcesAppRes = packageManager.getResourcesForApplication(packageInfo.applicationInfo)
                                        val affIdPostLoaded = publicSourcesAppRes.getIdentifier("affiliation_postloaded", "string", packageInfo.packageName)
                                        // Reads the affiliation from the preinstalled APK's own
                                        // resources rather than from the installed update.
                                        ref.value = publicSourcesAppRes.getString(affIdPostLoaded)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        return@list true
                                    }
                                }
                            }

                            false
                        }
                        // Fallback for the APKs kept above: the first line of
                        // assets/affiliation_system.txt in the first kept APK that has that entry
                        // becomes the affiliation.
                        if (TextUtils.isEmpty(ref.value)) {
                            var zip: ZipFile? = null
                            var reader: BufferedReader? = null
                            try {
                                for (filename in filenames) {
                                    // Closes the previous archive before opening the next, so at
                                    // most one ZipFile is open; the finally block closes the last
                                    // one.
                                    zip?.close()
                                    zip = ZipFile(File(systemAppsDirectory, filename).absolutePath)
                                    val entry = zip.getEntry("assets/affiliation_system.txt")
                                    if (null != entry) {
                                        reader = BufferedReader(InputStreamReader(zip.getInputStream(entry)))
                                    }
                                    if (null != reader) {
                                        ref.value = reader.readLine()
                                        break
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                try {
                                    reader?.close()
                                } catch (e: IOException) {
                                    //empty
                                }

                                try {
                                    zip?.close()
                                } catch (e: IOException) {
                                    //empty
                                }

                            }
                        }

                        // Only a found value is persisted, which makes the next construction take
                        // the saved-value branch.
                        if (!TextUtils.isEmpty(ref.value)) {
                            saveAffiliation(ref.value.orEmpty())
                        }
                    }
                    // Unlike the updated-system path, this value is not saved, so it is derived
                    // again on every construction.
                    systemApp -> {
                        affiliation = context.getString(StringIds.affiliation_preloaded)
                    }
                }
            } catch (e: Exception) {
                // Any failure here leaves affiliation at the default from init.
                e.printStackTrace()
            }
        } else {
            affiliation = ref.value.orEmpty()
        }

    }

    @Throws(GooglePlayServicesNotAvailableException::class, IOException::class)
    private fun fetchAdvertisingId(): String? {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).id
    }

    fun setAdvertisingId(advertisingId: String?) {
        this.advertisingId = advertisingId
    }

    /**
     * Writes with apply, so the prefs update is asynchronous while the field changes immediately.
     */
    fun saveAffiliation(affiliation: String) {
        this.affiliation = affiliation
        prefs.edit().putString("savedAffiliation", this.affiliation).apply()
    }

    /**
     * Requires deviceId to be non-null. It appends the package name once, prefixes "android_",
     * then hashes the salt plus the prefixed id with MD5 into 32 lower-case hex characters.
     */
    private fun generateHashedId() {
        // The contains check stops a stored id that was already suffixed from getting the package
        // name twice; with neither separator flag set, no suffix is added.
        if (!deviceId!!.contains(packageName)) {
            when {
                useUnderscoreSeparator -> deviceId += "_$packageName"
                useDotSeparator -> deviceId += ".$packageName"
            }
        }
        prefixedDeviceId = "android_$deviceId"

        try {
            val md = MessageDigest.getInstance("MD5")
            md.update((UNIQUE_SALT + prefixedDeviceId).toByteArray())
            val md5 = md.digest()
            val hashedClientId = BigInteger(1, md5).toString(16)
            // 16 digest bytes shifted left by one gives 32 hex characters.
            val messageDigestLength = md5.size shl 1
            // BigInteger drops leading zero nibbles: a digest starting with byte 0x0a yields 31
            // characters, so one '0' is prepended; a leading 0x00 needs two.
            hashedDeviceId = if (hashedClientId.length == messageDigestLength) {
                hashedClientId
            } else {
                val buf = StringBuilder(messageDigestLength)
                var i = messageDigestLength - hashedClientId.length
                while (i > 0) {
                    buf.append('0')
                    i--
                }
                buf.append(hashedClientId).toString()
            }
        } catch (e: NoSuchAlgorithmException) {
            Logger.error(DeviceIdentifier::class.java.name, "MD5 algorythm is not supported", e)
        }

    }

    /**
     * If the update_detection file has no stored build yet, an id already saved in the main prefs
     * counts as an update. Otherwise any stored build number different from versionCode counts.
     * The -10 default cannot equal the -1 fallback.
     */
    private fun checkAppUpdated() {
        val updateDetectingPrefs = context.getSharedPreferences("update_detection", Context.MODE_PRIVATE)
        appUpdated = if (updateDetectingPrefs.contains("last_known_app_build_version")) {
            updateDetectingPrefs.getLong("last_known_app_build_version", -10L) != versionCode
        } else {
            prefs.getString(DEVICE_ID_VALUE, null) != null // isUpdate
        }

        // Stored on every construction, so a later instance running the same build reports false.
        updateDetectingPrefs.edit().putLong("last_known_app_build_version", versionCode).apply()
    }

    private fun isValidDeviceId(): Boolean {
        // Zeros become spaces and are trimmed away, so an all-zero id such as "000000000000000"
        // trims to empty and is rejected; "unknown" in any case is rejected too.
        val trimmed = deviceId?.replace('0', ' ')?.trim { it <= ' ' }
        return !TextUtils.isEmpty(trimmed) && !"unknown".equals(trimmed, ignoreCase = true)
    }

    fun getDeviceId (): String? {
        return deviceId
    }

    fun getPrefixedDeviceId (): String? {
        return prefixedDeviceId
    }

    fun getHashedDeviceId (): String? {
        return hashedDeviceId
    }

    fun getDeviceIdAlgorithm (): Int {
        return deviceIdAlgorithm
    }

    fun getAdvertisingId (): String?  {
        return advertisingId
    }

    /**
     * The constructor never calls this; until it runs, a freshly generated id, including a random
     * UUID, is not reused by the next instance.
     */
    fun saveDeviceId() {
        prefs.edit()
            .putString(DEVICE_ID_VALUE, deviceId)
            .putInt(DEVICE_ID_ALGORITHM, deviceIdAlgorithm)
            .apply()
    }

    fun getAppUpdated(): Boolean {
        return appUpdated
    }

    /**
     * Returns 0 when no id has been resolved.
     */
    fun hashCodeOfDeviceId(): Int {
        return deviceId?.hashCode() ?: 0
    }

    /**
     * Returns the SHA-1 of the first signing certificate as lower-case hex, or null when there are
     * no signatures or a lookup fails.
     */
    fun getSignatureSha1(): String? {

        try {
            val packageInfo: PackageInfo?
            packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            if (packageInfo.signatures.isNotEmpty()) {
                val signature = packageInfo.signatures[0]
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val digest = md.digest()
                val toRet = StringBuffer()
                for (aDigest in digest) {
                    // Pads single-digit bytes, so byte 0x05 becomes "05" and every byte
                    // contributes two characters.
                    if (1 == Integer.toHexString(0xFF and aDigest.toInt()).length) {
                        toRet.append("0")
                    }
                    toRet.append(Integer.toHexString(0xFF and aDigest.toInt()))
                }
                return toRet.toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

            return null
    }

    companion object {
        private const val DEVICE_ID_VALUE = "DeviceId.Value"
        private const val DEVICE_ID_ALGORITHM = "DeviceId.Algorithm"
        private const val UNIQUE_SALT = "DEVICE_ID_SALT_PLACEHOLDER"
    }

    @SuppressLint("HardwareIds", "MissingPermission")
    fun resolveDeviceId(): Int {
        deviceId = prefs.getString(DEVICE_ID_VALUE, null)

        if (deviceId != null && isValidDeviceId()) {
            generateHashedId()
            return deviceIdAlgorithm
        }

        // The telephony id is tried only if no later source was persisted and the device has
        // telephony plus READ_PHONE_STATE.
        if (deviceIdAlgorithm < 1
            && context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            && PermissionHelper.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)
        ) {
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // This may be null or all zeros, and then the next source is tried.
                deviceId = telephonyManager.deviceId
                deviceIdAlgorithm = 1
                if (isValidDeviceId()) {
                    generateHashedId()
                    return deviceIdAlgorithm
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
            }

        }

        if (deviceIdAlgorithm < 3) {
            deviceId = androidId
            deviceIdAlgorithm = 3
            if (isValidDeviceId()) {
                generateHashedId()
                return deviceIdAlgorithm
            }
        }

        @Suppress("ConstantConditionIf")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && deviceIdAlgorithm < 4) {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            deviceId = wm.connectionInfo.macAddress
            deviceIdAlgorithm = 4
            if (isValidDeviceId()) {
                generateHashedId()
                return deviceIdAlgorithm
            }
        }

        if (deviceIdAlgorithm <= 5) {
            // A random UUID is always accepted without validation, and each call makes a new one
            // unless saveDeviceId has stored it.
            deviceId = UUID.randomUUID().toString()
            deviceIdAlgorithm = 5
        }

        generateHashedId()
        return deviceIdAlgorithm
    }

}
