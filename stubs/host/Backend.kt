/*
 * Serves the auth, REST, RPC, edge-function and storage paths from in-memory maps. Every request
 * runs under one lock because handle is synchronized, so requests never interleave. RPC and
 * function code reaches the same rows through rows(), profile() and insertRow(). Several request
 * options of the hosted services are not read at all.
 */
package host

import host.LocalHosts.Reply
import host.LocalHosts.Req
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONObject.NULL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

/**
 * Stands in for the app's Supabase project (host "localhost"), in memory; reset() reloads it from seed.json
 * (class path /host/seed.json) and LocalHosts.start() calls it.
 *  - /auth/v1 (GoTrue): signup, token?grant_type=password|refresh_token, recover (no e-mail is sent), user GET/PUT, logout.
 *    Passwords are kept hashed; access tokens expire (accessTtlSeconds), refresh tokens are single-use.
 *  - /rest/v1/<table> (PostgREST): GET/POST/PATCH/DELETE; select=, col=op.value (eq in), or=(..),
 *    order=col.asc|desc, limit=; Prefer: return=representation. Row rules: see canRead/canModify.
 *  - /rest/v1/rpc/<name>: [rpcs] (the admin ones in AdminRpcs.kt); /functions/v1/<name>: [fns].
 *  - /storage/v1/object/<bucket>/<path> POST/DELETE (own "<uid>/..." paths; admin any),
 *    /storage/v1/object/public/<bucket>/<path> GET/HEAD for the seed's public_buckets (placeholder images, videos, fonts),
 *    /storage/v1/render/image/public/<bucket>/<path>?width= the same image scaled.
 *  - functions: pixabay-backgrounds ([Pixabay]).
 * API key (manifest meta-data co.dalreren.native_.API_KEY): local-anon-key.
 * Seed accounts: admin@dalreren.test / admin123 (role admin); user@dalreren.test / user123 (role user); both on plan free.
 * Sign-up gives the seed's signup plan (trial for 7 days, then free).
 */
object Backend {
    /** Who is calling: uid null for the anon key; admin from profiles.role. */
    class Caller(val uid: String?, val admin: Boolean) {
        fun requireUid(): String = uid ?: fail(401, "42501", "login required")
    }

    /** An error reply (PostgREST code / GoTrue error_code + message). */
    class Fail(val status: Int, val code: String, message: String) : Exception(message)

    fun fail(status: Int, code: String, message: String): Nothing = throw Fail(status, code, message)

    /** Like plpgsql RAISE EXCEPTION: 400, code P0001, the message as given. */
    fun raise(message: String): Nothing = fail(400, "P0001", message)

    /** RPCs: (caller, named arguments) -> value sent back as JSON (JSONObject, JSONArray, String, Number, Boolean, null). */
    val rpcs: MutableMap<String, (Caller, JSONObject) -> Any?> = mutableMapOf(
        "get_app_settings" to { _, _ -> JSONObject(settings.toString()) },
        "get_video_quota" to { c, _ -> quota(c) },
        "reserve_video_credit" to { c, a -> reserve(c, a) },
        "commit_video_credit" to { c, a -> finish(c, a, true) },
        "release_video_credit" to { c, a -> finish(c, a, false) },
    )

    init { DhikrRpcs.register(rpcs) }

    /** Edge functions: (caller, JSON body) -> reply value, as for [rpcs]. */
    val fns: MutableMap<String, (Caller, JSONObject) -> Any?> = mutableMapOf(
        "pixabay-backgrounds" to { _, b -> Pixabay.search(b) },
        "telegram-send-video" to { c, b -> telegramSendVideo(c, b) },
    )

    /** Videos delivered to linked Telegram chats (chat_id, filename, bytes): the Bot API's sendVideo, in memory. */
    val telegramSent = mutableListOf<JSONObject>()

    init { RewardsHost.register(); TelegramHost.register() }

    init { rpcs += AdminRpcs.rpcs } // the admin panel's RPCs (AdminRpcs.kt)

    // ---- state ----

    private class User(val id: String, var email: String, var hash: String, val created: String, val meta: JSONObject)
    private class Session(val uid: String, val expires: Long)

    lateinit var seed: JSONObject; private set
    lateinit var settings: JSONObject; private set
    var anonKey = ""; private set
    var accessTtlSeconds = 3600L
    val tables = HashMap<String, MutableList<JSONObject>>()
    val objects = HashMap<String, Pair<String, ByteArray>>() // "bucket/path" -> (mime, bytes)
    private val users = HashMap<String, User>()
    private val access = HashMap<String, Session>()
    private val refresh = HashMap<String, String>() // refresh token -> user id
    private val random = SecureRandom()

    @Synchronized fun reset() {
        seed = JSONObject(Backend::class.java.getResourceAsStream("/host/seed.json")!!.use { it.readBytes().decodeToString() })
        anonKey = seed.getString("anon_key"); settings = seed.getJSONObject("app_settings"); accessTtlSeconds = 3600
        tables.clear(); objects.clear(); users.clear(); telegramSent.clear(); access.clear(); refresh.clear()
        val t = seed.getJSONObject("tables")
        for (name in t.keys()) tables[name] = mutableListOf()
        for (name in t.keys()) t.getJSONArray(name).objects().forEach { insertRow(name, JSONObject(it.toString())) }
        // placeholder media: one solid colour each, as PNG ("bucket/path": "#rrggbb")
        seed.optJSONObject("placeholder_images")?.let { m -> for (k in m.keys()) objects[k] = "image/png" to solidPng(m.getString(k)) }
        // placeholder videos: small MP4-typed files (not decodable); fonts: a file of this project
        seed.optJSONArray("placeholder_videos")?.let { a -> for (i in 0 until a.length()) objects[a.getString(i)] = "video/mp4" to placeholderVideo() }
        seed.optJSONObject("font_files")?.let { m -> for (k in m.keys()) objects[k] = "font/ttf" to java.io.File(m.getString(k)).readBytes() }
        seed.getJSONArray("users").objects().forEach { u ->
            addUser(u.getString("id"), u.getString("email"), u.getString("password"), u.getString("display_name"), u.getString("role"), u.getString("plan"), null)
        }
    }

    /** 64 KB: an MP4 "ftyp" box, then zeros. */
    fun placeholderVideo(): ByteArray = ByteArray(65536).also { b ->
        byteArrayOf(0, 0, 0, 24, 'f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte(), 'i'.code.toByte(), 's'.code.toByte(), 'o'.code.toByte(), 'm'.code.toByte()).copyInto(b)
    }

    fun solidPng(hex: String, w: Int = 360, h: Int = 640): ByteArray {
        val img = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = java.awt.Color.decode(hex); g.fillRect(0, 0, w, h); g.dispose()
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- helpers for RPCs and functions ----

    fun rows(table: String): MutableList<JSONObject> = tables[table] ?: fail(404, "42P01", "relation \"public.$table\" does not exist")
    fun profile(uid: String?): JSONObject? = tables["profiles"]?.firstOrNull { it.optString("id") == uid }
    fun now(): String = Instant.now().toString()

    /** Adds a row with a generated uuid id, created_at and updated_at unless given. */
    fun insertRow(table: String, row: JSONObject): JSONObject {
        val t = rows(table)
        if (!row.has("id")) row.put("id", UUID.randomUUID().toString())
        if (t.any { it.optString("id") == row.optString("id") }) fail(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"")
        val ts = now()
        if (!row.has("created_at")) row.put("created_at", ts)
        if (!row.has("updated_at")) row.put("updated_at", ts)
        t += row
        return row
    }

    // ---- entry ----

    @Synchronized fun handle(r: Req): Reply? {
        val p = r.path.split('/').drop(1) // e.g. [rest, v1, projects]
        val area = p.getOrElse(0) { "" }
        return try {
            if (!r.path.startsWith("/storage/v1/object/public/") && !r.path.startsWith("/storage/v1/render/image/public/")) {
                val key = r.headers["apikey"] ?: fail(401, "no_api_key", "No API key found in request")
                if (key != anonKey) fail(401, "invalid_api_key", "Invalid API key")
            }
            when (area) {
                "auth" -> auth(r, p.drop(2).joinToString("/"))
                "rest" -> if (p.getOrNull(2) == "rpc") rpc(r, p.getOrElse(3) { "" }) else rest(r, p.getOrElse(2) { "" })
                "functions" -> function(r, p.getOrElse(2) { "" })
                "storage" -> storage(r, p.drop(2))
                else -> null
            }
        } catch (e: Exception) {
            val f = e as? Fail ?: Fail(500, "XX000", e.toString())
            Reply(f.status, when (area) {
                "auth" -> JSONObject().put("code", f.status).put("error_code", f.code).put("msg", f.message)
                "storage" -> JSONObject().put("statusCode", f.status.toString()).put("error", f.code).put("message", f.message)
                else -> JSONObject().put("code", f.code).put("message", f.message).put("details", NULL).put("hint", NULL)
            }.toString())
        }
    }

    private fun caller(r: Req): Caller {
        val bearer = r.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        if (bearer == null || bearer == anonKey) return Caller(null, false)
        val s = access[bearer] ?: fail(401, "PGRST301", "JWT invalid: no such session")
        if (s.expires < System.currentTimeMillis()) fail(401, "PGRST303", "JWT expired")
        return Caller(s.uid, profile(s.uid)?.optString("role") == "admin")
    }

    private fun body(r: Req) = if (r.body.isEmpty()) JSONObject() else JSONObject(r.text)
    private fun ok(v: Any?) = Reply(200, json(v))
    private fun json(v: Any?): String = when (v) {
        null, Unit, NULL -> "null"
        is String -> JSONObject.quote(v)
        else -> JSONObject.wrap(v)?.toString() ?: "null"
    }
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    // ---- auth ----

    private fun hash(salt: String, pw: String) =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pw".toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Access tokens are random base64url strings looked up in the access map, not signed JWTs as
     * GoTrue issues, so a client cannot decode claims such as sub or exp from them. 32 random
     * bytes give a 43-character token without padding.
     */
    private fun newToken(n: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(n).also(random::nextBytes))
    private fun checkEmail(e: String) { if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) fail(400, "validation_failed", "Unable to validate email address: invalid format") }
    private fun checkPassword(p: String) { if (p.length < 6) fail(422, "weak_password", "Password should be at least 6 characters.") }

    private fun addUser(id: String, email: String, password: String, name: String, role: String, plan: String?, planExpires: String?): User {
        // Passwords are stored as SHA-256 of "<id>:<password>" rather than as the bcrypt hashes
        // GoTrue keeps.
        val u = User(id, email.lowercase(), hash(id, password), now(), JSONObject().put("display_name", name))
        users[id] = u
        insertRow("profiles", JSONObject().put("id", id).put("email", u.email).put("display_name", name).put("role", role)
            .put("plan", plan ?: NULL).put("plan_expires_at", planExpires ?: NULL).put("extra_credits", 0))
        return u
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("aud", "authenticated").put("role", "authenticated")
        .put("email", u.email).put("email_confirmed_at", u.created).put("user_metadata", u.meta).put("created_at", u.created)

    private fun session(u: User): JSONObject {
        val at = newToken(32); val rt = newToken(16)
        val exp = System.currentTimeMillis() + accessTtlSeconds * 1000
        access[at] = Session(u.id, exp); refresh[rt] = u.id
        return JSONObject().put("access_token", at).put("token_type", "bearer").put("expires_in", accessTtlSeconds)
            .put("expires_at", exp / 1000).put("refresh_token", rt).put("user", userJson(u))
    }

    private fun me(r: Req): User {
        val c = try { caller(r) } catch (f: Fail) { fail(403, "bad_jwt", "invalid JWT: ${f.message}") }
        return users[c.uid ?: fail(401, "no_authorization", "This endpoint requires a valid Bearer token")]!!
    }

    private fun auth(r: Req, what: String): Reply? {
        val b = body(r)
        val email = b.optString("email").trim().lowercase()
        return when ("${r.method} $what") {
            "POST signup" -> {
                checkEmail(email)
                if (users.values.any { it.email == email }) fail(422, "user_already_exists", "User already registered")
                checkPassword(b.optString("password"))
                val data = b.optJSONObject("data") ?: JSONObject()
                val su = seed.getJSONObject("signup")
                val u = addUser(UUID.randomUUID().toString(), email, b.optString("password"), data.optString("display_name"), "user",
                    su.optString("plan").ifBlank { null }, Instant.now().plus(su.optLong("days"), ChronoUnit.DAYS).toString())
                data.keys().forEach { u.meta.put(it, data.get(it)) }
                ok(session(u))
            }
            "POST token" -> when (r.param("grant_type")) {
                "password" -> {
                    val u = users.values.firstOrNull { it.email == email }
                    if (u == null || u.hash != hash(u.id, b.optString("password"))) fail(400, "invalid_credentials", "Invalid login credentials")
                    ok(session(u))
                }
                "refresh_token" -> {
                    val uid = refresh.remove(b.optString("refresh_token"))
                        ?: fail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    ok(session(users.getValue(uid)))
                }
                else -> fail(400, "validation_failed", "unsupported_grant_type")
            }
            "POST recover" -> {
                checkEmail(email)
                System.err.println("[backend] password recovery requested for $email (known: ${users.values.any { it.email == email }}); no e-mail is sent")
                ok(JSONObject())
            }
            "GET user" -> ok(userJson(me(r)))
            "PUT user" -> {
                val u = me(r)
                if (b.has("password")) {
                    val pw = b.getString("password")
                    checkPassword(pw)
                    if (hash(u.id, pw) == u.hash) fail(422, "same_password", "New password should be different from the old password.")
                    u.hash = hash(u.id, pw)
                }
                b.optJSONObject("data")?.let { d -> d.keys().forEach { u.meta.put(it, d.get(it)) } }
                ok(userJson(u))
            }
            "POST logout" -> {
                val u = me(r)
                // The scope query parameter (local, others) that GoTrue logout reads is ignored
                // here: every access and refresh token of the user is dropped.
                access.values.removeIf { it.uid == u.id }; refresh.values.removeIf { it == u.id }
                Reply(204)
            }
            else -> null
        }
    }

    // ---- REST ----

    private val OWNED = setOf("projects", "saved_videos", "suggestions") // user_id rows: own only
    private val SERVER_WRITTEN = setOf("video_usage", "reward_wallets", "reward_unlocks", "reward_passes", "referral_codes",
        "referrals", "telegram_links")                                   // own rows readable, written by RPCs
    private val PROFILE_LOCKED = setOf("id", "email", "role", "plan", "plan_expires_at", "extra_credits")
    private val NOT_FILTERS = setOf("select", "order", "limit")

    private fun owns(c: Caller, row: JSONObject) = c.uid != null && row.optString("user_id") == c.uid
    private fun canRead(t: String, row: JSONObject, c: Caller) = when (t) {
        "profiles" -> c.admin || row.optString("id") == c.uid
        in OWNED, in SERVER_WRITTEN -> owns(c, row)
        else -> c.admin || row.optBoolean("is_public", true) || owns(c, row)
    }
    private fun canModify(t: String, row: JSONObject, c: Caller, patch: Boolean) = c.admin ||
        (t == "profiles" && patch && row.optString("id") == c.uid) || (t in OWNED && owns(c, row))
    private fun rls(t: String, c: Caller): Nothing =
        fail(if (c.uid == null) 401 else 403, "42501", "new row violates row-level security policy for table \"$t\"")

    private fun rest(r: Req, t: String): Reply {
        val c = caller(r)
        val all = rows(t)
        // Every parameter except select, order and limit is taken as a column filter. PostgREST
        // options such as offset= or on_conflict= therefore reach match on GET, PATCH and DELETE,
        // and fail with PGRST100 unless their value happens to start with eq. or in.
        val filters = r.query.filter { it.first !in NOT_FILTERS }
        val hit = { row: JSONObject -> canRead(t, row, c) && filters.all { (k, v) -> if (k == "or") anyOf(row, v) else match(row, k, v) } }
        val out: List<JSONObject> = when (r.method) {
            "GET", "HEAD" -> page(all.filter(hit), r)
            "POST" -> {
                val text = r.text.trim()
                val list = if (text.startsWith("[")) JSONArray(text).objects() else listOf(JSONObject(text))
                for (row in list) {
                    if (t in OWNED && !row.has("user_id")) row.put("user_id", c.uid ?: NULL)
                    if (!c.admin && !(t in OWNED && (owns(c, row) || (t == "suggestions" && row.isNull("user_id"))))) rls(t, c)
                }
                // Prefer: resolution=merge-duplicates is not read, so an upsert of a row whose id
                // already exists fails with 23505, as a plain insert would.
                list.map { insertRow(t, it) }
            }
            "PATCH" -> {
                val b = body(r)
                if (t == "profiles" && !c.admin) b.keys().asSequence().firstOrNull { it in PROFILE_LOCKED }
                    ?.let { fail(403, "42501", "permission denied for column $it of table profiles") }
                val changes = all.filter { hit(it) && canModify(t, it, c, true) }.map { row ->
                    val next = JSONObject(row.toString())
                    b.keys().forEach { next.put(it, b.get(it)) }
                    next.put("updated_at", now())
                    if (t in OWNED && !c.admin && !owns(c, next)) rls(t, c)
                    row to next
                }
                changes.map { (row, next) -> all[all.indexOf(row)] = next; next }
            }
            "DELETE" -> all.filter { hit(it) && canModify(t, it, c, false) }.also { gone -> all.removeAll { it in gone } }
            else -> fail(405, "PGRST117", "Unsupported HTTP method: ${r.method}")
        }
        val rep = r.headers["prefer"]?.contains("return=representation") == true
        return when {
            r.method == "GET" || r.method == "HEAD" || rep -> Reply(if (r.method == "POST") 201 else 200, project(out, r.param("select")).toString())
            else -> Reply(if (r.method == "POST") 201 else 204)
        }
    }

    private fun project(rows: List<JSONObject>, select: String?): JSONArray {
        // Only plain column names are understood. Embedded resources (table(cols)), renames
        // (alias:col) and casts, which PostgREST accepts, are used as literal keys and come back
        // as null.
        val cols = select?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        return JSONArray(rows.map { row ->
            if (cols == null || "*" in cols) JSONObject(row.toString())
            else JSONObject().also { o -> cols.forEach { o.put(it, row.opt(it) ?: NULL) } }
        })
    }

    private fun page(rows: List<JSONObject>, r: Req): List<JSONObject> {
        var out = rows
        r.param("order")?.split(',')?.reversed()?.forEach { o -> // stable sorts: last key first
            val parts = o.trim().split('.')
            val desc = "desc" in parts
            // PostgREST's .nullsfirst and .nullslast modifiers are not read. Nulls always sort
            // first for desc and last for asc, the PostgreSQL default.
            val nullsFirst = desc
            out = out.sortedWith { a, b ->
                val x = a.opt(parts[0]).takeUnless { it == null || it == NULL }
                val y = b.opt(parts[0]).takeUnless { it == null || it == NULL }
                if (x == null || y == null) (if (x == y) 0 else if ((x == null) == nullsFirst) -1 else 1)
                else cmp(x, y.toString()).let { if (desc) -it else it }
            }
        }
        // Only limit is applied. Range headers, which PostgREST also accepts for paging, are
        // ignored, so every answer starts at the first matching row.
        return out.take(r.param("limit")?.toIntOrNull() ?: Int.MAX_VALUE)
    }

    private fun same(x: Any, v: String) = x.toString() == v || (x is Number && v.toDoubleOrNull() == x.toDouble())
    private fun cmp(x: Any, v: String): Int {
        val n = v.toDoubleOrNull()
        return if (x is Number && n != null) x.toDouble().compareTo(n) else x.toString().compareTo(v)
    }

    /** col=op.value, PostgREST style. */
    private fun match(row: JSONObject, col: String, opv: String): Boolean {
        val op = opv.substringBefore('.'); val v = opv.substringAfter('.', "")
        val x = row.opt(col).takeUnless { it == null || it == NULL }
        // Only eq and in are understood. PostgREST's other operators (neq, gt, lt, like, is, ...)
        // and the not. prefix fall to the else branch and fail with PGRST100.
        return when (op) {
            "eq" -> x != null && same(x, v)
            "in" -> x != null && v.removePrefix("(").removeSuffix(")").split(',').any { same(x, it.trim().trim('"')) }
            else -> fail(400, "PGRST100", "failed to parse filter ($opv)")
        }
    }

    /** or=(a.eq.x,b.eq.y): any condition holds. */
    private fun anyOf(row: JSONObject, v: String): Boolean {
        val inner = v.removePrefix("(").removeSuffix(")")
        val parts = mutableListOf<String>(); var depth = 0; var start = 0
        inner.forEachIndexed { i, ch ->
            if (ch == '(') depth++ else if (ch == ')') depth-- else if (ch == ',' && depth == 0) { parts += inner.substring(start, i); start = i + 1 }
        }
        parts += inner.substring(start)
        // Each part goes straight to match, so nested and(...) or or(...) groups, which PostgREST
        // accepts inside or=, are not evaluated as groups. Such a part is read as a column named
        // up to its first dot, and it either matches no row or fails on an unknown operator.
        return parts.any { match(row, it.substringBefore('.'), it.substringAfter('.')) }
    }

    // ---- RPC, functions ----

    private fun rpc(r: Req, name: String): Reply {
        val c = caller(r)
        val args = body(r)
        val f = rpcs[name] ?: fail(404, "PGRST202", "Could not find the function public.$name" +
            (if (args.length() == 0) " without parameters" else args.keys().asSequence().sorted().joinToString(", ", "(", ")")) + " in the schema cache")
        // Arguments come only from the JSON body, and the HTTP method is not checked. A GET call's
        // query-string arguments, which PostgREST accepts for RPCs, are therefore not seen.
        return ok(f(c, args))
    }

    private fun function(r: Req, name: String): Reply {
        val f = fns[name] ?: return Reply(404, """{"code":"NOT_FOUND","message":"Requested function was not found"}""")
        return ok(f(caller(r), body(r)))
    }

    /** get_video_quota: the caller's plan (an expired trial falls back), this month's usage from video_usage, extra credits. */
    private fun quota(c: Caller): JSONObject {
        val uid = c.requireUid()
        val p = profile(uid) ?: raise("profile not found")
        val expires = p.optString("plan_expires_at").takeIf { it.isNotBlank() && it != "null" }
        val key = p.optString("plan").takeIf { it.isNotBlank() && it != "null" }?.let {
            if (expires != null && Instant.parse(expires) < Instant.now()) seed.getJSONObject("signup").optString("fallback_plan").ifBlank { null } else it
        }
        val plan = rows("video_plans").firstOrNull { it.optString("plan_key") == key }
        val limit = plan?.optInt("monthly_video_limit") ?: 0
        val month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        val mine = rows("video_usage").filter { it.optString("user_id") == uid && it.optString("created_at") >= month.toString() }
        val used = mine.count { it.optString("status") == "used" }
        val reserved = mine.count { it.optString("status") == "reserved" }
        val extra = p.optInt("extra_credits")
        val unlimited = limit < 0
        return JSONObject().put("plan", key ?: NULL).put("plan_name", plan?.optString("display_name") ?: NULL)
            .put("monthly_limit", limit).put("used", used).put("monthly_reserved", reserved)
            .put("remaining", if (unlimited) NULL else maxOf(0, limit - used - reserved) + extra)
            .put("extra_remaining", extra).put("unlimited", unlimited)
            .put("resets_at", month.plusMonths(1).toString()).put("plan_expires_at", expires ?: NULL)
            .put("features", JSONArray((plan?.optJSONArray("features") ?: JSONArray()).toString()))
    }

    /**
     * reserve_video_credit(p_guest_id[, p_background]): a video_usage row "reserved" when the caller has credit left this month
     * (a signed-in user by get_video_quota; a guest, by p_guest_id, on the signup fallback plan). Past the plan's limit an
     * extra credit is taken (given back on release). Maintenance mode refuses all but admins.
     */
    private fun reserve(c: Caller, a: JSONObject): JSONObject {
        fun refuse(m: String) = JSONObject().put("allowed", false).put("message", m)
        if (settings.optBoolean("maintenance_mode") && !c.admin) return refuse("الموقع في وضع الصيانة حاليًا. حاول لاحقًا.")
        val guest = a.optString("p_guest_id").takeIf { c.uid == null && it.isNotBlank() && it != "null" }
        if (c.uid == null && guest == null) fail(401, "42501", "login required")
        val month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).toString()
        var extra = false
        if (c.uid != null) {
            val q = quota(c)
            if (!q.optBoolean("unlimited")) {
                if (q.optInt("remaining") <= 0) return refuse("انتهى رصيد الفيديوهات لهذا الشهر. رقّ باقتك أو انتظر تجديد الرصيد.")
                extra = q.optInt("monthly_limit") - q.optInt("used") - q.optInt("reserved") <= 0
                if (extra) profile(c.uid)!!.put("extra_credits", q.optInt("extra_remaining") - 1)
            }
        } else {
            val plan = rows("video_plans").firstOrNull { it.optString("plan_key") == seed.getJSONObject("signup").optString("fallback_plan") }
            val mine = rows("video_usage").count { it.optString("guest_id") == guest && it.optString("created_at") >= month }
            if (mine >= (plan?.optInt("monthly_video_limit") ?: 0)) return refuse("انتهى رصيد الفيديوهات المجانية لهذا الشهر. سجّل حسابك للمزيد.")
        }
        val row = insertRow("video_usage", JSONObject().put("user_id", c.uid ?: NULL).put("guest_id", guest ?: NULL)
            .put("status", "reserved").put("extra", extra).put("background", a.opt("p_background") ?: NULL))
        return JSONObject().put("allowed", true).put("reservation_id", row.getString("id"))
    }

    /** commit_video_credit / release_video_credit(p_reservation_id, p_guest_id): the reservation becomes "used", or is removed. */
    private fun finish(c: Caller, a: JSONObject, used: Boolean): Boolean {
        val who = c.uid ?: a.optString("p_guest_id").ifBlank { fail(401, "42501", "login required") }
        val row = rows("video_usage").firstOrNull { it.optString("id") == a.optString("p_reservation_id") && it.optString("status") == "reserved" &&
            (if (c.uid != null) it.optString("user_id") else it.optString("guest_id")) == who } ?: return false
        if (used) row.put("status", "used").put("updated_at", now()) else {
            rows("video_usage").remove(row)
            if (row.optBoolean("extra")) profile(c.uid)?.let { it.put("extra_credits", it.optInt("extra_credits") + 1) }
        }
        return true
    }

    /** telegram-send-video {path, filename}: sends the caller's uploaded telegram-temp-video object to their linked chat, then removes it. */
    private fun telegramSendVideo(c: Caller, b: JSONObject): JSONObject {
        val uid = c.requireUid()
        val link = rows("telegram_links").firstOrNull { it.optString("user_id") == uid && it.optBoolean("linked") }
            ?: return JSONObject().put("ok", false).put("error", "حسابك غير مرتبط بـ Telegram. اربطه من «حسابي» أولًا.")
        val path = b.optString("path")
        if (path.substringBefore('/') != uid) fail(403, "42501", "not your upload")
        val (_, bytes) = objects.remove("telegram-temp-video/$path") ?: fail(404, "not_found", "Object not found")
        telegramSent += JSONObject().put("chat_id", link.opt("chat_id")).put("filename", b.optString("filename")).put("bytes", bytes.size)
        return JSONObject().put("ok", true)
    }

    // ---- storage ----

    /** Image transformation (render/image/public/<bucket>/<path>?width=): the public image scaled to that width, as PNG. */
    private fun render(r: Req, p: List<String>): Reply? {
        val orig = storage(r, listOf("object") + p) ?: return null
        val img = javax.imageio.ImageIO.read(orig.body.inputStream()) ?: return orig
        // Only width is read. The height, resize, quality and format options of Supabase's image
        // transformation are ignored. The width is capped at the original's, so there is no
        // upscaling, and the answer is always PNG. For example, a 360x640 placeholder asked at
        // width=180 comes back 180x320.
        val w = r.param("width")?.toIntOrNull()?.coerceIn(1, img.width) ?: img.width
        val h = maxOf(1, img.height * w / img.width)
        val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply { drawImage(img, 0, 0, w, h, null); dispose() }
        return Reply(200, java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(out, "png", it) }.toByteArray(), "image/png")
    }

    private fun storage(r: Req, p: List<String>): Reply? {
        if (p.getOrNull(0) == "render" && p.getOrNull(1) == "image") return render(r, p.drop(2))
        if (p.getOrNull(0) != "object") return null
        val public = p.getOrNull(1) == "public"
        val bucket = p.getOrNull(if (public) 2 else 1) ?: return null
        val path = p.drop(if (public) 3 else 2).joinToString("/")
        val key = "$bucket/$path"
        if (public) {
            if (r.method != "GET" && r.method != "HEAD") return null
            if (bucket !in seed.getJSONArray("public_buckets").let { a -> (0 until a.length()).map(a::getString) }) fail(400, "not_found", "Bucket not found")
            val (mime, bytes) = objects[key] ?: fail(404, "not_found", "Object not found")
            return Reply(200, bytes, mime)
        }
        val c = caller(r)
        if (!c.admin && (c.uid == null || path.substringBefore('/') != c.uid)) fail(403, "Unauthorized", "new row violates row-level security policy")
        return when (r.method) {
            "POST" -> {
                // An upload never overwrites an object. The x-upsert header that Supabase Storage
                // honours is not read, so a second POST to the same key gets 409.
                if (key in objects) fail(409, "Duplicate", "The resource already exists")
                objects[key] = (r.headers["content-type"] ?: "application/octet-stream") to r.body
                ok(JSONObject().put("Key", key).put("Id", UUID.randomUUID().toString()))
            }
            "GET", "HEAD" -> objects[key]?.let { (mime, bytes) -> Reply(200, bytes, mime) } ?: fail(404, "not_found", "Object not found")
            "DELETE" -> { objects.remove(key) ?: fail(404, "not_found", "Object not found"); ok(JSONObject().put("message", "Successfully deleted")) }
            else -> null
        }
    }
}
