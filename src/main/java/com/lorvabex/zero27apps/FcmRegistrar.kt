package com.lorvabex.zero27apps

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.KeystoreSecretCipher
import com.lorvabex.zero27apps.data.vercelProtectionBypass
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import java.net.HttpURLConnection
import java.net.URL

/**
 * Registers this phone for FCM push with the configured instance. Until
 * configure() succeeds there is no instance or session to register against,
 * so token refreshes are skipped.
 */
class FcmRegistrar(private val context: Context) {

    /**
     * The session token is kept in this same preferences file (see secrets), so clear() removes
     * single keys and never wipes the file.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // The session JWT is the one secret here; everything else on this object is
    // a non-sensitive cache kept in plaintext preferences.
    private val secrets = EncryptedStringStore(KeystoreSecretCipher(), PrefsStringStore(context, PREFS), "session_token")
    private val mainHandler = Handler(Looper.getMainLooper())

    var instanceUrl: String?
        get() = prefs.getString(INSTANCE_URL_KEY, null)
        private set(value) {
            prefs.edit().putString(INSTANCE_URL_KEY, value).apply()
        }

    var sessionToken: String?
        get() = secrets.load()
        private set(value) {
            if (value == null) secrets.clear() else secrets.save(value)
        }

    /** Fetches the runtime config, brings FCM up and registers the device. */
    fun configure(rawInstanceUrl: String, jwt: String, callback: (Result<String>) -> Unit) {
        // Both checks return before anything is stored, so a rejected call leaves the earlier
        // instance and session in place.
        val url = ServerUrl.normalize(rawInstanceUrl, requireHttps = false)
            ?: return callback(Result.failure(IllegalArgumentException("Invalid instance URL")))
        if (jwt.isBlank()) {
            return callback(Result.failure(IllegalArgumentException("A session token is required")))
        }
        // Stored before the background work starts because registerDevice() reads both back from
        // storage and returns without calling back if either is missing.
        instanceUrl = url
        sessionToken = jwt

        Thread {
            try {
                val body = request("GET", "$url/api/v1/instance", jwt, null)
                val config = FcmConfig.fromInstanceJson(body)
                    ?: error("FCM public configuration is missing")
                // Saved before Firebase is brought up so that initializeFromStorage() can rebuild
                // the same options on a later start.
                remember(config)
                initializeFirebase(config)
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token -> registerDevice(token, callback) }
                    .addOnFailureListener { error -> callback(Result.failure(error)) }
            } catch (@Suppress("TooGenericExceptionCaught") error: Exception) {
                // Posted to the main looper so the callback runs on the main thread, as it does on
                // the success path.
                mainHandler.post { callback(Result.failure(error)) }
            }
        }.start()
    }

    fun deviceId(): String? = prefs.getString(DEVICE_ID_KEY, null)

    /** Deletes the FCM token and erases the whole local registration,
     *  including the stored push token. Best-effort: a failure to delete the
     *  token is only logged. */
    fun forgetLocalDevice() {
        runCatching {
            // Skipped when no Firebase app exists, since FirebaseMessaging.getInstance() needs
            // one.
            if (FirebaseApp.getApps(context).isNotEmpty()) FirebaseMessaging.getInstance().deleteToken()
        }.onFailure { Log.w(TAG, "Could not delete the FCM token", it) }
        // Unlike revoke(), this drops every registration key at once.
        prefs.edit().remove(PUSH_TOKEN_KEY).remove(DEVICE_ID_KEY).remove(INSTANCE_URL_KEY).apply()
        clear()
    }

    /** Tears down the registration on this phone: revokes this device on the
     *  server and deletes the FCM token in the background, then clears the
     *  local registration right away. Uses [accessToken] when given, the stored
     *  session token otherwise.
     *
     *  Best-effort: any error in the background work is only logged. */
    fun revoke(accessToken: String? = null) {
        // Everything is read up front because clear() below erases the URL, device id and session
        // before the background thread runs.
        val url = instanceUrl
        val jwt = accessToken ?: sessionToken
        val deviceId = prefs.getString(DEVICE_ID_KEY, null)
        val pushTokenToClear = prefs.getString(PUSH_TOKEN_KEY, null)
        if (url != null && jwt != null) {
            Thread {
                runCatching {
                    // With no stored device id there is nothing to revoke on the server, and only
                    // the FCM token is deleted.
                    if (deviceId != null) {
                        request("DELETE", "$url/api/v1/devices/$deviceId?sessions=local", jwt, null)
                    }
                }.onFailure { Log.w(TAG, "Could not revoke this device", it) }
                runCatching {
                    if (FirebaseApp.getApps(context).isNotEmpty()) FirebaseMessaging.getInstance().deleteToken()
                }.onFailure { Log.w(TAG, "Could not delete the FCM token", it) }
            }.start()
        }
        if (pushTokenToClear != null) {
            prefs.edit().remove(PUSH_TOKEN_KEY).apply()
        }
        // Cleared synchronously, without waiting for the background revocation.
        clear()
    }

    fun clear() {
        secrets.clear()
        prefs.edit().remove(INSTANCE_URL_KEY).remove(DEVICE_ID_KEY).apply()
    }

    private fun rememberDeviceId(body: String) {
        // Takes the first "id" holding 36 hex digits or hyphens (UUID form). With no match the
        // stale id is removed, so a later revoke() skips the server call.
        val id = Regex("\"id\"\\s*:\\s*\"([0-9a-fA-F-]{36})\"").find(body)?.groupValues?.get(1)
        if (id != null) prefs.edit().putString(DEVICE_ID_KEY, id).apply() else prefs.edit().remove(DEVICE_ID_KEY).apply()
    }

    /** Refreshes this account's registration with a rotated FCM token. Silent
     *  on purpose: a failure is only logged and the token kept as pending. */
    fun registerToken(token: String) {
        val url = instanceUrl ?: return
        val jwt = sessionToken ?: return
        Thread {
            runCatching {
                rememberDeviceId(request("POST", "$url/api/v1/devices", jwt, FcmConfig.deviceJson(token)))
                // On success any token left pending by an earlier failure is dropped. On failure
                // this token replaces it.
                prefs.edit().remove(PENDING_TOKEN_KEY).apply()
            }.onFailure {
                Log.w(TAG, "Could not refresh the FCM token", it)
                prefs.edit().putString(PENDING_TOKEN_KEY, token).apply()
            }
        }.start()
    }

    /** A token whose registration failed, kept until it can be registered. */
    fun pendingToken(): String? = prefs.getString(PENDING_TOKEN_KEY, null)

    private fun registerDevice(token: String, callback: (Result<String>) -> Unit) {
        val url = instanceUrl ?: return
        val jwt = sessionToken ?: return
        Thread {
            try {
                val body = request("POST", "$url/api/v1/devices", jwt, FcmConfig.deviceJson(token))
                prefs.edit().remove(PENDING_TOKEN_KEY).apply()
                rememberDeviceId(body)
                mainHandler.post { callback(Result.success(token)) }
            } catch (@Suppress("TooGenericExceptionCaught") error: Exception) {
                mainHandler.post { callback(Result.failure(error)) }
            }
        }.start()
    }

    private fun remember(config: FcmConfig) {
        val edit = prefs.edit()
        // Every pair from toPrefs() is written in one edit, so the stored config changes all at
        // once.
        config.toPrefs().forEach { (key, value) -> edit.putString(key, value) }
        edit.apply()
    }

    private fun initializeFirebase(config: FcmConfig) {
        initialize(context, config)
    }

    private fun request(method: String, url: String, jwt: String, body: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Authorization", "Bearer $jwt")
            // The header is added only when a value is returned for this URL.
            vercelProtectionBypass(url)?.let { connection.setRequestProperty("x-vercel-protection-bypass", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            // Error responses are read from errorStream, because inputStream throws for 4xx and
            // 5xx statuses.
            val stream = if (status >= HttpURLConnection.HTTP_BAD_REQUEST) connection.errorStream else connection.inputStream
            val text = stream.bufferedReader().use { it.readText() }
            // Only 200..299 counts as success. A 3xx status fails here with the first 200
            // characters of its body.
            if (status !in HttpURLConnection.HTTP_OK..(HttpURLConnection.HTTP_MULT_CHOICE - 1)) {
                error("HTTP $status: ${text.take(MAX_ERROR_LENGTH)}")
            }
            return text
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val PREFS = "fcm_runtime"
        private const val PENDING_TOKEN_KEY = "pending_token"
        private const val TAG = "FcmRegistrar"
        private const val INSTANCE_URL_KEY = "instance_url"
        private const val DEVICE_ID_KEY = "device_id"
        private const val PUSH_TOKEN_KEY = "push_token"
        /**
         * Applied to both connect and read, so a request can take about 20 s before failing.
         */
        private const val TIMEOUT_MS = 10_000
        private const val MAX_ERROR_LENGTH = 200

        /** Brings Firebase up from the configuration saved by an earlier
         *  configure(). Returns true when Firebase is already up or could be
         *  initialized, false when no complete configuration is stored. */
        fun initializeFromStorage(context: Context): Boolean {
            if (FirebaseApp.getApps(context).isNotEmpty()) return true
            val saved = context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE,
            )
            // fromPrefs() is read with these four names, so they have to match the keys toPrefs()
            // writes in remember().
            val config = FcmConfig.fromPrefs(
                listOf(
                    FcmConfig.KEY_PROJECT_ID,
                    FcmConfig.KEY_APP_ID,
                    FcmConfig.KEY_API_KEY,
                    FcmConfig.KEY_SENDER_ID,
                ).associateWith { saved.getString(it, null) ?: return false },
            ) ?: return false
            return initialize(context, config)
        }

        private fun initialize(context: Context, config: FcmConfig): Boolean {
            // A default FirebaseApp can only be initialized once. This check lets configure() and
            // initializeFromStorage() both call it safely.
            if (FirebaseApp.getApps(context).isNotEmpty()) return true
            val options = FirebaseOptions.Builder()
                .setApplicationId(config.appId).setApiKey(config.apiKey)
                .setProjectId(config.projectId).setGcmSenderId(config.senderId).build()
            return FirebaseApp.initializeApp(context, options) != null
        }
    }
}
