/*
 * Holds the signed-in session in Compose state mirrored to SharedPreferences, and sends every
 * request through one OkHttp client. init must run with a Context before any request: restore,
 * login, signUp, logout and guestId call it, and call fails its check until base is set. Each
 * public data method builds a path under the base URL and goes through call, which runs on the IO
 * dispatcher and sends the anon key as apikey with a bearer of the user token (or the anon key
 * when signed out). On a 401/403 whose body says the token expired, call refreshes once under a
 * mutex and resends; any remaining non-2xx becomes an HttpError. setSession and forget keep memory
 * and prefs in step.
 */
package co.dalreren.native_

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

/** A non-2xx reply; the message carries the server's error text. */
private class HttpError(val status: Int, message: String) : Exception(message)

/**
 * Client of the app's Supabase-style backend (auth, REST tables, RPCs, edge functions, storage).
 * The server address and anon key come from the manifest's <meta-data> co.dalreren.native_.API_URL / API_KEY,
 * read through the first Context handed in (restore is the first call at start).
 */
object Api {
    /**
     * One client is shared by every request, background logout included.
     */
    val http: OkHttpClient = OkHttpClient()

    // Snapshot state: composables key effects on these.
    var token by mutableStateOf<String?>(null); private set
    var uid by mutableStateOf<String?>(null); private set
    var email by mutableStateOf<String?>(null); private set

    /**
     * Kept only in memory and prefs, not in Compose state, because nothing on screen reads it.
     */
    private var refreshToken: String? = null
    /**
     * Stays "" until init reads the manifest; call checks it before sending.
     */
    private var base = ""
    private var key = ""
    private var prefs: SharedPreferences? = null
    /**
     * Serialises refreshes so several requests failing at once exchange the refresh token only
     * once.
     */
    private val refreshLock = Mutex()
    private val JSON = "application/json".toMediaType()

    /**
     * Runs once, since prefs is set last; the trailing slash is trimmed because every path starts
     * with "/"; missing meta-data throws IllegalStateException.
     */
    private fun init(ctx: Context) {
        if (prefs != null) return
        val app = ctx.applicationContext ?: ctx
        val md = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        base = md?.getString("co.dalreren.native_.API_URL")?.trimEnd('/') ?: error("no co.dalreren.native_.API_URL meta-data in the manifest")
        key = md.getString("co.dalreren.native_.API_KEY") ?: error("no co.dalreren.native_.API_KEY meta-data in the manifest")
        prefs = app.getSharedPreferences("api", Context.MODE_PRIVATE)
    }

    // ---- session ----

    suspend fun restore(ctx: Context): Boolean = try {
        // Inside the outer try, so a failing init makes restore return false instead of throwing.
        init(ctx)
        val p = prefs!!
        // No saved refresh token means nobody signed in on this device.
        val rt = p.getString("refresh_token", null)
        if (rt == null) false else try {
            setSession(auth("token?grant_type=refresh_token", JSONObject().put("refresh_token", rt)))
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Example: a 400 for a revoked refresh token clears the saved session and returns
            // false; a 503 or a network exception keeps the saved tokens, and restore returns true
            // if a token and uid were saved.
            if (e is HttpError && e.status < 500) { forget(); false } else {
                // Offline or server trouble: keep the saved session; a 401 later refreshes it.
                refreshToken = rt; token = p.getString("access_token", null)
                uid = p.getString("uid", null); email = p.getString("email", null)
                token != null && uid != null
            }
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { false }

    /**
     * Wrong credentials surface as an HttpError from call.
     */
    suspend fun login(email: String, password: String, ctx: Context) {
        init(ctx)
        setSession(auth("token?grant_type=password", JSONObject().put("email", email).put("password", password)))
    }

    /** Creates the account (display name in the user data); true when signed in, false when the e-mail must be confirmed first. */
    suspend fun signUp(email: String, password: String, name: String, ctx: Context): Boolean {
        init(ctx)
        val r = auth("signup", JSONObject().put("email", email).put("password", password)
            .put("data", JSONObject().put("display_name", name.trim())))
        // With e-mail confirmation on, the signup reply carries no access_token, so no session is
        // stored.
        if (!r.has("access_token")) return false
        setSession(r); return true
    }

    /**
     * The reply is ignored; only a failure (thrown) reaches the caller.
     */
    suspend fun resetPassword(email: String) { auth("recover", JSONObject().put("email", email.trim())) }

    /** Forgets the session here and in prefs; the server is told in the background. */
    fun logout(ctx: Context) {
        init(ctx)
        // The server call is queued on OkHttp's own threads; failures are ignored and the response
        // is closed to free the connection.
        token?.let { t ->
            http.newCall(Request.Builder().url("$base/auth/v1/logout").header("apikey", key)
                .header("Authorization", "Bearer $t").post(ByteArray(0).toRequestBody()).build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {}
                    override fun onResponse(call: Call, response: Response) = response.close()
                })
        }
        // Runs immediately, without waiting for the server's answer.
        forget()
    }

    suspend fun updatePassword(p: String) { call("PUT", "/auth/v1/user", JSONObject().put("password", p).toString()) }

    /**
     * Created on first use and kept in prefs, so the same device keeps the same guest id until its
     * data is cleared.
     */
    fun guestId(ctx: Context): String {
        init(ctx)
        val p = prefs!!
        return p.getString("guest_id", null) ?: UUID.randomUUID().toString().also { p.edit().putString("guest_id", it).apply() }
    }

    // ---- data ----

    suspend fun get(path: String): JSONArray = JSONArray(call("GET", "/rest/v1/$path"))

    /**
     * return=minimal asks the server to send back no row body.
     */
    suspend fun insert(table: String, body: JSONObject) { call("POST", "/rest/v1/$table", body.toString(), "return=minimal") }

    /**
     * return=representation makes the server return the updated rows, parsed as an array.
     */
    suspend fun patch(table: String, filter: String, body: JSONObject): JSONArray =
        JSONArray(call("PATCH", "/rest/v1/$table?$filter", body.toString(), "return=representation"))

    suspend fun delete(table: String, filter: String) { call("DELETE", "/rest/v1/$table?$filter") }

    /** The function's JSON result verbatim (object, array, "string", number, true). */
    suspend fun rpc(name: String, body: String = "{}"): String = call("POST", "/rest/v1/rpc/$name", body)

    suspend fun fn(name: String, body: String): String = call("POST", "/functions/v1/$name", body)

    /**
     * user_id is added only when signed in; otherwise the row has only the message.
     */
    suspend fun submitSuggestion(message: String) =
        insert("suggestions", JSONObject().put("message", message).apply { uid?.let { put("user_id", it) } })

    /**
     * Streams the bytes in 64 KiB chunks and reports each new whole percentage; example: 200 KiB
     * goes out as 64+64+64+8 KiB, reporting 32, 64, 96 and 100.
     */
    suspend fun uploadP(bucket: String, path: String, bytes: ByteArray, mime: String, onProgress: (Int) -> Unit) {
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaType()
            override fun contentLength() = bytes.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                var off = 0
                var last = -1
                do {
                    val n = minOf(64 * 1024, bytes.size - off)
                    sink.write(bytes, off, n); off += n
                    // The 100L makes the product a Long; with Int, off*100 would overflow once off
                    // passes about 21 MB. An empty array writes nothing and reports 100 once.
                    val pct = if (bytes.isEmpty()) 100 else (off * 100L / bytes.size).toInt()
                    if (pct != last) { last = pct; onProgress(pct) }
                } while (off < bytes.size)
            }
        }
        call("POST", "/storage/v1/object/$bucket/$path", body)
    }

    suspend fun removeObj(bucket: String, path: String) { call("DELETE", "/storage/v1/object/$bucket/$path") }

    /** Plain GET of an outside URL; throws on a non-2xx status. */
    suspend fun ext(url: String): String = withContext(Dispatchers.IO) {
        // Sends none of the API headers; the body is read before the status check so the response
        // is consumed inside use.
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            val text = r.body.string()
            if (!r.isSuccessful) throw HttpError(r.code, "HTTP ${r.code}: $url")
            text
        }
    }

    /** A few attempts with a short backoff; cancellation and client errors (4xx) are not retried. */
    suspend fun <T> retry(block: suspend () -> T): T {
        var wait = 300L
        repeat(2) {
            try { return block() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (e is HttpError && e.status in 400..499 && e.status != 408 && e.status != 429) throw e
                delay(wait); wait *= 3
            }
        }
        return block()
    }

    // ---- plumbing ----

    private suspend fun auth(path: String, body: JSONObject): JSONObject =
        JSONObject(call("POST", "/auth/v1/$path", body.toString(), bearer = key).ifBlank { "{}" })

    /**
     * A null string body means a request without body; send adds an empty one where the method
     * needs it.
     */
    private suspend fun call(method: String, path: String, body: String?, prefer: String? = null, bearer: String? = null) =
        call(method, path, body?.toRequestBody(JSON), prefer, bearer)

    private suspend fun call(method: String, path: String, body: RequestBody? = null, prefer: String? = null, bearer: String? = null): String =
        withContext(Dispatchers.IO) {
            check(base.isNotEmpty()) { "Api used before it was handed a Context" }
            // An explicit bearer (the anon key for auth calls) wins; signed out, the anon key
            // doubles as bearer.
            val sent = bearer ?: token
            var (code, text) = send(method, path, body, prefer, sent ?: key)
            // An expired access token: refresh once and send again.
            if ((code == 401 || code == 403) && bearer == null && sent != null && text.contains("expired", true) && refresh(sent))
                // Resends with the refreshed token, falling back to the anon key if no token is
                // set.
                send(method, path, body, prefer, token ?: key).also { code = it.first; text = it.second }
            if (code !in 200..299) throw HttpError(code, errorText(code, text))
            text
        }

    /**
     * Blocking execute, so it must only run inside call's IO context.
     */
    private fun send(method: String, path: String, body: RequestBody?, prefer: String?, bearer: String): Pair<Int, String> {
        // OkHttp rejects POST, PUT and PATCH without a body, so an empty JSON body is supplied.
        val rb = body ?: if (method == "POST" || method == "PUT" || method == "PATCH") ByteArray(0).toRequestBody(JSON) else null
        val req = Request.Builder().url(base + path).method(method, rb)
            .header("apikey", key).header("Authorization", "Bearer $bearer")
            .apply { if (prefer != null) header("Prefer", prefer) }.build()
        return http.newCall(req).execute().use { it.code to it.body.string() }
    }

    private suspend fun refresh(expired: String): Boolean = refreshLock.withLock {
        // The token no longer matching the expired one means another request already refreshed;
        // report success only if a session remains.
        if (token != expired) return@withLock token != null // another caller already refreshed
        val rt = refreshToken ?: return@withLock false
        try {
            // A rejected refresh (status below 500) signs the user out; network exceptions are not
            // caught here and propagate out of call.
            setSession(auth("token?grant_type=refresh_token", JSONObject().put("refresh_token", rt))); true
        } catch (e: HttpError) { if (e.status < 500) forget(); false }
    }

    /** PostgREST {code,message} -> "code: message"; GoTrue {error_description|msg|message} (+ error_code). */
    private fun errorText(status: Int, body: String): String {
        // A non-JSON body gives "HTTP status: " plus its first 300 characters.
        val j = try { JSONObject(body) } catch (e: Exception) { return "HTTP $status: ${body.take(300)}" }
        // Treats a blank value and the literal text "null" as absent.
        fun s(k: String) = j.optString(k).takeIf { it.isNotBlank() && it != "null" }
        // Example: {"code":"23505","message":"duplicate key"} gives "23505: duplicate key".
        val msg = s("error_description") ?: s("msg") ?: s("message") ?: s("error") ?: "HTTP $status"
        // A numeric code is skipped, so
        // {"code":400,"error_code":"invalid_credentials","msg":"Invalid login credentials"} gives
        // "invalid_credentials: Invalid login credentials".
        val code = (j.opt("code") as? String)?.takeIf { it.isNotBlank() } ?: s("error_code") // GoTrue's "code" is the HTTP status
        return if (code != null) "$code: $msg" else msg
    }

    /**
     * Throws JSONException if the reply lacks user, access_token or refresh_token; a blank email
     * is stored as null.
     */
    private fun setSession(s: JSONObject) {
        val u = s.getJSONObject("user")
        token = s.getString("access_token"); refreshToken = s.getString("refresh_token")
        uid = u.getString("id"); email = u.optString("email").takeIf { it.isNotBlank() }
        prefs?.edit()?.putString("access_token", token)?.putString("refresh_token", refreshToken)
            ?.putString("uid", uid)?.putString("email", email)?.apply()
    }

    /**
     * Clears only session keys; guest_id stays in prefs.
     */
    private fun forget() {
        token = null; uid = null; email = null; refreshToken = null
        prefs?.edit()?.remove("access_token")?.remove("refresh_token")?.remove("uid")?.remove("email")?.apply()
    }
}
