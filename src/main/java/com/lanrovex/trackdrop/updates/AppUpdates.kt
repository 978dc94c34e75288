/*
 * Runs an in-app update flow: a check fetches a small JSON release descriptor, a download streams
 * the APK into the cache, and an install hands the verified file to Android's package installer.
 * Each step publishes progress by copying the previous AppUpdateState into one StateFlow, moving
 * through CHECKING, AVAILABLE or CURRENT, DOWNLOADING, READY and ERROR. SharedPreferences hold the
 * automatic flag, the last attempt and success times, the pending release and whether the app is
 * waiting on the install-permission screen. A restore launched at construction re-verifies any
 * pending APK, and checkAutomatically, checkNow and resumeInstaller join it before acting. The
 * cached APK is verified again just before the installer opens.
 */
package com.lanrovex.trackdrop.updates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * TrackDrop's Android TV updater: checks the update channel, downloads and verifies the APK (hash, package, version,
 * signer, debuggability, minimum SDK and ABI), then hands it to Android's package installer for confirmation.
 */
class AppUpdates(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("trackdrop_updates", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; state is written on the
     * main thread, and network and file work move to Dispatchers.IO through withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow(AppUpdateState(automatic = prefs.getBoolean(AUTOMATIC_KEY, true)))
    val state: StateFlow<AppUpdateState> = mutable.asStateFlow()
    /**
     * The running check or download; checkNow and download cancel it before launching a new one.
     */
    private var job: Job? = null
    /**
     * Volatile because open sets it on an IO thread, while cancelDownload reads it on the main
     * thread to disconnect during a read.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Set before an install coroutine starts and cleared in its finally block, so repeated install
     * calls cannot start overlapping installer launches.
     */
    private var openingInstaller = false
    /**
     * Property initializers run in order, so this launch must stay below prefs and mutable; with
     * Main.immediate it can begin running during construction.
     */
    private val initialRestore = scope.launch { restorePending() }

    /**
     * A getter, not a stored file: each access rebuilds the path and creates the folder if
     * missing, and a failed mkdirs throws IllegalStateException, which the callers' catch blocks
     * turn into failure states.
     */
    private val directory: File
        get() = File(app.cacheDir, "updates").apply { check(isDirectory || mkdirs()) }

    /**
     * Only stores the preference and mirrors it into state; it does not start or stop a check.
     */
    fun setAutomatic(enabled: Boolean) {
        prefs.edit().putBoolean(AUTOMATIC_KEY, enabled).apply()
        mutable.update { it.copy(automatic = enabled) }
    }

    /**
     * Example: if the last success was 25 hours ago but the last attempt was 3 minutes ago, no
     * check runs until 5 minutes have passed since that attempt. Both times default to 0, so the
     * first call on a fresh install does check.
     */
    fun checkAutomatically() {
        scope.launch {
            initialRestore.join()
            val now = System.currentTimeMillis()
            if (mutable.value.automatic &&
                mutable.value.status != UpdateStatus.READY &&
                now - prefs.getLong(LAST_SUCCESS_KEY, 0L) >= DAY_MILLIS &&
                now - prefs.getLong(LAST_ATTEMPT_KEY, 0L) >= ATTEMPT_RETRY_MILLIS
            ) {
                checkNow()
            }
        }
    }

    /**
     * getString and getLong throw JSONException when packageName, bytes, sha256 or url is missing;
     * versionCode falls back to "build" and then -1, and versionName falls back to "version".
     */
    private fun JSONObject.parse(): UpdateRelease = UpdateRelease(
        packageName = getString("packageName"),
        versionCode = optLong("versionCode", optLong("build", -1L)),
        versionName = optString("versionName", optString("version")),
        bytes = getLong("bytes"),
        sha256 = getString("sha256"),
        url = getString("url"),
        notes = optString("notes", "TrackDrop Android TV preview"),
    )

    /**
     * Writes the same key names that parse reads first, so restorePending can rebuild the release
     * from the stored string.
     */
    private fun UpdateRelease.encode(): String = JSONObject()
        .put("packageName", "com.lanrovex.trackdrop")
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("bytes", bytes)
        .put("sha256", sha256)
        .put("url", url)
        .put("notes", notes)
        .toString()

    /**
     * Redirects are not followed, so a 3xx reply fails the HTTP_OK test; reading responseCode
     * performs the request. The connection is stored before the request so cancelDownload can
     * reach it.
     */
    private fun open(url: String): HttpURLConnection {
        val target = URL(url)
        return (target.openConnection() as HttpURLConnection).also {
            connection = it
            it.instanceFollowRedirects = false
            it.connectTimeout = 15_000
            it.readTimeout = 30_000
            it.setRequestProperty("User-Agent", "TrackDrop-AndroidTV/0.3.4-tv")
            it.setRequestProperty("Cache-Control", "no-cache")
            if (it.responseCode != HttpURLConnection.HTTP_OK) {
                it.disconnect()
                error("Update service unavailable. Try again later.")
            }
        }
    }

    /**
     * A null content type counts as a mismatch. The finally block disconnects and clears
     * connection whether parsing succeeds or throws.
     */
    private fun fetchRelease(url: String): UpdateRelease =
        open(url).let { conn ->
            try {
                check((conn.contentType ?: "").startsWith("application/json")) { "Invalid update response." }
                conn.inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(2048)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        // The size limit is checked before each chunk is appended: 15,360 bytes
                        // already buffered plus a 2,048-byte chunk gives 17,408, which exceeds
                        // 16,384 and aborts.
                        if (buffer.size() + read > MAX_JSON_BYTES) error("Invalid update response.")
                        buffer.write(chunk, 0, read)
                    }
                    JSONObject(buffer.toString("UTF-8")).parse()
                }
            } finally {
                conn.disconnect()
                connection = null
            }
        }

    fun checkNow() {
        // READY is in the in-flight list, so a downloaded release is never replaced by a new
        // check.
        if (mutable.value.status in inFlightStatuses) return
        job?.cancel()
        job = scope.launch {
            try {
                initialRestore.join()
                // Checked again after the restore, because the restore may have just set READY.
                if (mutable.value.status == UpdateStatus.READY) return@launch
                mutable.value = mutable.value.copy(
                    status = UpdateStatus.CHECKING,
                    message = "Checking TrackDrop updates…",
                )
                // The attempt time is saved before the network call, so a failed check still
                // starts the five-minute back-off in checkAutomatically; the success time is saved
                // only after a release parses.
                prefs.edit().putLong(LAST_ATTEMPT_KEY, System.currentTimeMillis()).apply()
                val release = withContext(Dispatchers.IO) {
                    fetchRelease("https://releases.example/downloads/latest.json")
                }
                prefs.edit().putLong(LAST_SUCCESS_KEY, System.currentTimeMillis()).apply()
                // The release is stored even when not newer. If it is not newer, a versionCode
                // below 16 picks the preview message, and 16 itself gives "up to date".
                val available = release.newerThan(16L)
                mutable.value = mutable.value.copy(
                    status = if (available) UpdateStatus.AVAILABLE else UpdateStatus.CURRENT,
                    release = release,
                    message = if (available) "TrackDrop ${release.versionName} is available."
                    else if (release.versionCode < 16L) "You’re running a newer preview than the published channel."
                    else "TrackDrop is up to date.",
                )
            } catch (cancelled: CancellationException) {
                // Rethrown so a cancelled check is not reported as ERROR.
                throw cancelled
            } catch (failure: Exception) {
                // Any HTTP, content-type, size or JSON failure ends here; the previously stored
                // release is left in place.
                mutable.value = mutable.value.copy(
                    status = UpdateStatus.ERROR,
                    message = "Couldn’t verify the update channel. Try again later.",
                )
            }
        }
    }

    fun download() {
        val release = mutable.value.release ?: return
        // Needs a stored release that passes newerThan(16L); any running check is cancelled by the
        // next line.
        if (!release.newerThan(16L) || mutable.value.status == UpdateStatus.DOWNLOADING) return
        job?.cancel()
        job = scope.launch {
            mutable.value = mutable.value.copy(status = UpdateStatus.DOWNLOADING, received = 0L, message = "Downloading verified TrackDrop update…")
            try {
                val apk = withContext(Dispatchers.IO) {
                    // Both names come from versionCode: for 17 the stream goes to 17.part and is
                    // renamed to 17.apk only after verification.
                    val temporary = File(directory, "${release.versionCode}.part")
                    val target = File(directory, "${release.versionCode}.apk")
                    try {
                        val conn = open(release.url)
                        try {
                            // contentLengthLong is -1 when the server sends no length, which
                            // passes; a declared length above release.bytes fails before any data
                            // is read.
                            check(conn.contentLengthLong <= release.bytes) { "Invalid update length." }
                            conn.inputStream.use { input ->
                                temporary.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    var downloaded = 0L
                                    var lastProgress = 0L
                                    while (true) {
                                        // Checked once per chunk, so cancelling the job stops the
                                        // loop at the next read.
                                        currentCoroutineContext().ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        downloaded += read
                                        // The running total is compared before the chunk is
                                        // written, so the file never grows past release.bytes.
                                        check(downloaded <= release.bytes) { "Invalid update length." }
                                        output.write(buffer, 0, read)
                                        val now = SystemClock.elapsedRealtime()
                                        // Progress is published at most every 250 ms; lastProgress
                                        // starts at 0, so the first chunk always reports.
                                        if (now - lastProgress >= 250L) {
                                            mutable.update { it.copy(received = downloaded) }
                                            lastProgress = now
                                        }
                                    }
                                }
                            }
                        } finally {
                            conn.disconnect()
                            connection = null
                        }
                        // Verification runs after the connection is closed and before the rename,
                        // so only a verified file gets the .apk name that install and
                        // restorePending look for.
                        release.verifyFile(temporary)
                        verifyIdentity(temporary, release)
                        check(temporary.renameTo(target)) { "Could not save update." }
                    } finally {
                        // After a successful rename the .part file no longer exists; on any
                        // failure this removes the partial data.
                        temporary.delete()
                    }
                    target
                }
                // Saved only once the APK is in place, so a later restorePending finds both the
                // record and the file.
                prefs.edit().putString(PENDING_KEY, release.encode()).apply()
                mutable.value = mutable.value.copy(
                    status = UpdateStatus.READY,
                    received = apk.length(),
                    message = "Update verified. Install when you’re ready; Android will ask you to confirm.",
                )
            } catch (cancelled: CancellationException) {
                // A cancelled download goes back to AVAILABLE so the user can start it again.
                mutable.value = mutable.value.copy(status = UpdateStatus.AVAILABLE, message = "Download cancelled.")
                throw cancelled
            } catch (failure: Exception) {
                mutable.value = mutable.value.copy(
                    status = UpdateStatus.ERROR,
                    message = "The update could not be downloaded and verified. Check again before retrying.",
                )
            }
        }
    }

    /**
     * Cancels whichever job is current, check or download, and disconnects the open connection.
     */
    fun cancelDownload() { job?.cancel(); connection?.disconnect() }

    /**
     * From API 28 the long version code is used; earlier releases widen the int versionCode.
     */
    @Suppress("DEPRECATION")
    private fun PackageInfo.version(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun PackageInfo.signers(): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signingInfo?.apkContentsSigners else this.signatures
        return signatures?.map { it.toCharsString() }?.toSet().orEmpty().also { check(it.isNotEmpty()) }
    }

    /**
     * Every check throws IllegalStateException. The archive must carry this app's package name and
     * exactly release.versionCode, must be newer than the installed version, must have the same
     * signer set, and must not be debuggable. A missing applicationInfo makes the minSdk check
     * compare Int.MAX_VALUE and fail. The device must also list arm64-v8a.
     */
    private fun verifyIdentity(file: File, release: UpdateRelease) {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val installed = app.packageManager.getPackageInfo(app.packageName, flags)
        val archive = app.packageManager.getPackageArchiveInfo(file.path, flags) ?: error("Invalid APK.")
        check(archive.packageName == app.packageName && archive.version() == release.versionCode)
        check(release.newerThan(installed.version()))
        check(installed.signers() == archive.signers())
        check(((archive.applicationInfo?.flags ?: 2) and ApplicationInfo.FLAG_DEBUGGABLE) == 0)
        check((archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) <= Build.VERSION.SDK_INT)
        check(Build.SUPPORTED_ABIS.any { it == "arm64-v8a" })
    }

    private suspend fun restorePending() {
        // No stored record means nothing was pending, and state keeps its defaults.
        val encoded = prefs.getString(PENDING_KEY, null) ?: return
        try {
            val release = withContext(Dispatchers.IO) {
                val pending = encoded.toByteArray().inputStream().bufferedReader().use { JSONObject(it.readText()).parse() }
                val file = File(directory, "${pending.versionCode}.apk")
                // A stored release that no longer passes newerThan(16L) has its APK deleted and
                // its record cleared below.
                if (!pending.newerThan(16L)) {
                    file.delete()
                    return@withContext null
                }
                pending.verifyFile(file)
                verifyIdentity(file, pending)
                pending
            }
            if (release == null) {
                prefs.edit().remove(PENDING_KEY).remove(AWAITING_PERMISSION_KEY).apply()
                return
            }
            // received is set to the expected size, so progress shows as complete.
            mutable.value = mutable.value.copy(status = UpdateStatus.READY, release = release, received = release.bytes, message = "A verified update is ready to continue.")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Any verification or parse failure drops the pending and awaiting-permission records,
            // so the next check starts from scratch.
            prefs.edit().remove(PENDING_KEY).remove(AWAITING_PERMISSION_KEY).apply()
        }
    }

    fun resumeInstaller(activity: Activity) {
        // Acts only after install sent the user to the permission screen and the permission is now
        // granted; install itself still requires READY.
        if (prefs.getBoolean(AWAITING_PERMISSION_KEY, false) && activity.packageManager.canRequestPackageInstalls()) {
            scope.launch {
                initialRestore.join()
                if (!activity.isFinishing && !activity.isDestroyed) install(activity)
            }
        }
    }

    fun install(activity: Activity) {
        val release = mutable.value.release ?: return
        // openingInstaller is set synchronously, before the coroutine starts, so a second tap is
        // ignored at once.
        if (mutable.value.status != UpdateStatus.READY || openingInstaller) return
        openingInstaller = true
        scope.launch {
            try {
                val file = File(directory, "${release.versionCode}.apk")
                withContext(Dispatchers.IO) {
                    // Verifies again because the cached file may have changed since the download.
                    release.verifyFile(file)
                    verifyIdentity(file, release)
                }
                if (activity.isFinishing || activity.isDestroyed) return@launch
                // Without the permission, the flag is saved and this app's unknown-sources
                // settings page opens; resumeInstaller finishes the install later.
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    prefs.edit().putBoolean(AWAITING_PERMISSION_KEY, true).apply()
                    mutable.value = mutable.value.copy(message = "Allow TrackDrop to install app updates in Android Settings, then return here.")
                    activity.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")),
                    )
                } else {
                    prefs.edit().remove(AWAITING_PERMISSION_KEY).apply()
                    // The URI authority is the package name plus ".updates", and the read grant
                    // lets the installer open the cached file.
                    val uri = FileProvider.getUriForFile(activity, "${app.packageName}.updates", file)
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Prefer a system package installer when one resolves.
                    for (installer in listOf("com.google.android.packageinstaller", "com.android.packageinstaller")) {
                        // The probe works on a copy, so the real intent is pinned only to a listed
                        // installer that resolves and has FLAG_SYSTEM; if none qualifies, it stays
                        // implicit.
                        val candidate = Intent(intent).setPackage(installer)
                        val resolved = activity.packageManager.resolveActivity(candidate, 0)
                        if (resolved != null && (resolved.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                            intent.setPackage(installer)
                            break
                        }
                    }
                    activity.startActivity(intent)
                    // Status stays READY, because the installer's result is not observed here.
                    mutable.value = mutable.value.copy(message = "Confirm Update in Android’s installer. Cancelling keeps your current app.")
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Only the message changes, and status stays READY so install can be retried.
                mutable.value = mutable.value.copy(message = "Couldn’t open a verified update. Check the installation permission and try again.")
            } finally {
                // Also runs after the early return for a finishing activity, so later install
                // calls are not blocked.
                openingInstaller = false
            }
        }
    }

    private companion object {
        const val AUTOMATIC_KEY = "automatic"
        const val PENDING_KEY = "pending"
        const val AWAITING_PERMISSION_KEY = "awaiting_permission"
        const val LAST_ATTEMPT_KEY = "last_attempt"
        const val LAST_SUCCESS_KEY = "last_success"
        /**
         * One day is 86,400,000 ms, the retry interval is 300,000 ms, and the JSON limit is 16,384
         * bytes.
         */
        const val DAY_MILLIS = 24 * 60 * 60 * 1_000L
        const val ATTEMPT_RETRY_MILLIS = 5 * 60 * 1_000L
        const val MAX_JSON_BYTES = 16 * 1024
        val inFlightStatuses = listOf(UpdateStatus.CHECKING, UpdateStatus.DOWNLOADING, UpdateStatus.READY)
    }
}
