// A stand-in for the Furumi music server that the app talks to: the real server is not available
// here. Its state (sessions, likes, history, playlists, devices, jams) lives in memory; its library
// (users, artists, releases, tracks, playlists) is loaded from the data file beside it
// (stubs/library.json); every answer is computed from that state and the request. Artwork (plain
// PNGs) and audio (short sine-wave WAVs) are generated in memory. main() starts it for manual use.
package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

class FurumiServerStandIn(
    private val port: Int = 0,
    /** Library file to use; when absent (or missing), `stubs/library.json` under the working directory. */
    private val dataFile: String? = null,
) : Closeable {
    /** Lifetime of newly issued access tokens, in seconds. */
    @Volatile var accessTokenTtlSeconds: Int = 3600
    /** The user that the SSO stand-in signs in. */
    @Volatile var ssoUsername: String = "demo"
    /** When set, the SSO start redirects with `?error=<this>` instead of a code. */
    @Volatile var ssoError: String? = null
    /** Cap on the length of generated audio streams, in seconds. */
    @Volatile var streamSecondsCap: Int = 10

    private class User(val id: Long, val username: String, val displayName: String, val email: String, val password: String, val role: String)
    private class Artist(val id: Long, val name: String, val image: String?, val uploadedBy: Long)
    private class Release(val id: Long, val title: String, val artistIds: List<Long>, val year: Long?, val type: String?, val cover: String?)
    private class Track(
        val id: Long, val title: String, val releaseId: Long, val trackNumber: Long, val discNumber: Long,
        val duration: Long, val artistIds: List<Long>, val featuredIds: List<Long>,
    )
    private class Playlist(
        val id: Long, val title: String, val ownerId: Long, val isPublic: Boolean, val kind: String?,
        val description: String?, val trackIds: MutableList<Long>, val savedBy: List<Long>,
    )
    private class Session(val userId: Long, val access: String, val refresh: String, var accessExpiresAtMs: Long)
    private class Play(val id: Long, val userId: Long, val trackId: Long, val startedAt: Long, val listened: Any?, val completed: Boolean)
    private class Device(val id: String, val userId: Long) {
        var name = ""; var kind = ""; var lastSeenMs = 0L; var state: Any? = null; var jamId: String? = null
        val commands = mutableListOf<Map<String, Any?>>()
    }
    /** members: user id -> joined (false while only invited). */
    private class Jam(val id: String, val name: String, val hostUserId: Long, val hostDeviceId: String, val members: LinkedHashMap<Long, Boolean>)
    private class Req(val method: String, val path: String, val rawQuery: String?, val headers: Headers, val body: Map<*, *>) {
        val query: Map<String, String> = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        fun int(name: String) = query[name]?.toIntOrNull()
    }
    private class Reply(
        val status: Int, val json: Any? = null, val bytes: ByteArray? = null,
        val type: String = "application/json", val headers: Map<String, String> = emptyMap(),
    )
    private class HttpError(val status: Int, message: String) : Exception(message)

    private val lock = Any()
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val random = SecureRandom()
    private val users = LinkedHashMap<Long, User>()
    private val artists = LinkedHashMap<Long, Artist>()
    private val releases = LinkedHashMap<Long, Release>()
    private val tracks = LinkedHashMap<Long, Track>()
    private val playlists = LinkedHashMap<Long, Playlist>()
    private val sessions = mutableListOf<Session>()
    private val ssoCodes = HashMap<String, Long>()
    private val likes = HashMap<Long, LinkedHashSet<Long>>()
    private val plays = mutableListOf<Play>()
    private val devices = LinkedHashMap<String, Device>() // key "<userId>/<deviceId>"
    private val activeDevice = HashMap<Long, String>()
    private val jams = LinkedHashMap<String, Jam>()
    private val failures = LinkedHashMap<String, Int>()
    private val log = mutableListOf<String>()
    private var seq = 0L
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init { load() }

    // ---- lifecycle and test hooks ----

    /** Starts listening on 127.0.0.1 and returns the base URL, e.g. `http://127.0.0.1:38511`. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val pool = Executors.newCachedThreadPool { Thread(it, "furumi-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http; executor = pool
        return baseUrl
    }

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: error("server not started")}"

    fun stop() { server?.stop(0); executor?.shutdownNow(); server = null; executor = null }

    override fun close() = stop()

    /** Makes the current access tokens of [username] (or of everyone) expire at once; refresh tokens keep working. */
    fun expireAccessTokens(username: String? = null) = synchronized(lock) {
        sessions.filter { username == null || users[it.userId]?.username == username }.forEach { it.accessExpiresAtMs = 0 }
    }

    /** Revokes every access and refresh token of [username] (or of everyone), so a refresh fails too. */
    fun revokeSessions(username: String? = null) = synchronized(lock) {
        sessions.removeAll { username == null || users[it.userId]?.username == username }
    }

    /** The next [times] requests whose path starts with [pathPrefix] answer 500. */
    fun failNext(pathPrefix: String, times: Int = 1) = synchronized(lock) { failures[pathPrefix] = times }

    /** Requests received so far, as "METHOD /path?query". */
    fun requestLog(): List<String> = synchronized(lock) { log.toList() }

    // ---- library ----

    private fun load() {
        val file = listOfNotNull(dataFile?.let(::File), File("stubs/library.json")).firstOrNull { it.isFile }
        val text = file?.readText() ?: javaClass.getResourceAsStream("/stubs/library.json")?.reader()?.readText()
            ?: error("library.json not found: give its path or run from the project root")
        val root = normalize(json.fromJson(text)) as Map<*, *>
        root.maps("users").forEach {
            users[it.long("id")!!] = User(it.long("id")!!, it.str("username")!!, it.str("display_name") ?: it.str("username")!!,
                it.str("email").orEmpty(), it.str("password")!!, it.str("role") ?: "user")
        }
        root.maps("artists").forEach { artists[it.long("id")!!] = Artist(it.long("id")!!, it.str("name")!!, it.str("image"), it.long("uploaded_by") ?: 0) }
        root.maps("releases").forEach { r ->
            val release = Release(r.long("id")!!, r.str("title")!!, r.longs("artist_ids"), r.long("year"), r.str("release_type"), r.str("cover"))
            releases[release.id] = release
            r.maps("tracks").forEach {
                tracks[it.long("id")!!] = Track(it.long("id")!!, it.str("title")!!, release.id, it.long("track_number") ?: 1,
                    it.long("disc_number") ?: 1, it.long("duration_seconds") ?: 0, it.longs("artist_ids"), it.longs("featured_artist_ids"))
            }
        }
        root.maps("playlists").forEach {
            playlists[it.long("id")!!] = Playlist(it.long("id")!!, it.str("title")!!, it.long("owner_id")!!, it["is_public"] == true,
                it.str("kind"), it.str("description"), it.longs("track_ids").toMutableList(), it.longs("saved_by"))
        }
        root.maps("likes").forEach { likesOf(it.long("user_id")!!).addAll(it.longs("track_ids")) }
        root.maps("history").forEach {
            plays += Play(++seq, it.long("user_id")!!, it.long("track_id")!!, Instant.parse(it.str("played_at")!!).epochSecond,
                it["duration_listened"], it["completed"] == true)
        }
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) emptyMap<String, Any?>() else
                (runCatching { json.fromJson(text) }.getOrNull() as? Map<*, *> ?: fail(400, "Body must be a JSON object"))
            val req = Req(ex.requestMethod.uppercase(), ex.requestURI.path, ex.requestURI.rawQuery, ex.requestHeaders, normalize(body) as Map<*, *>)
            synchronized(lock) { dispatch(req) }
        } catch (e: HttpError) {
            Reply(e.status, mapOf("error" to e.message))
        } catch (e: Exception) {
            Reply(500, mapOf("error" to "Stand-in failure: $e"))
        }
        val bytes = reply.bytes ?: reply.json?.let { json.toJson(it).toByteArray() } ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", if (reply.bytes != null) reply.type else "application/json; charset=utf-8")
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (reply.status == 401) ex.responseHeaders.add("WWW-Authenticate", "Bearer")
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun dispatch(r: Req): Reply {
        log += "${r.method} ${r.path}${r.rawQuery?.let { "?$it" }.orEmpty()}"
        failures.keys.firstOrNull { r.path.startsWith(it) }?.let { prefix ->
            val left = failures.getValue(prefix) - 1
            if (left <= 0) failures.remove(prefix) else failures[prefix] = left
            fail(500, "Simulated server failure")
        }
        val m = r.method; val p = r.path
        return when {
            m == "POST" && p == "/api/auth/password" -> {
                val name = r.body.str("username")?.trim(); val password = r.body.str("password")
                if (name.isNullOrBlank() || password.isNullOrBlank()) fail(400, "Username and password are required")
                val user = users.values.firstOrNull { it.username.equals(name, ignoreCase = true) && it.password == password }
                    ?: fail(401, "Invalid username or password")
                ok(login(user))
            }
            m == "GET" && p == "/auth/mobile/oidc/start" -> {
                // The sign-in service itself is not rebuilt: this stand-in signs [ssoUsername] in at once.
                val redirect = r.query["redirect_uri"]?.takeIf { it.isNotBlank() } ?: fail(400, "redirect_uri is required")
                val param = ssoError?.let { "error=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: run {
                    val user = users.values.firstOrNull { it.username == ssoUsername } ?: fail(500, "SSO user $ssoUsername is not in the library")
                    val code = "sso_" + token()
                    ssoCodes[code] = user.id
                    "code=$code"
                }
                Reply(302, headers = mapOf("Location" to redirect + (if ('?' in redirect) "&" else "?") + param))
            }
            m == "POST" && p == "/api/auth/sso/exchange" -> {
                val code = r.body.str("code")?.takeIf { it.isNotBlank() } ?: fail(400, "code is required")
                val userId = ssoCodes.remove(code) ?: fail(401, "Unknown or already used sign-in code")
                ok(login(users.getValue(userId)))
            }
            m == "POST" && p == "/api/auth/refresh" -> {
                val old = sessions.firstOrNull { it.refresh == r.body.str("refresh_token") } ?: fail(401, "Invalid refresh token")
                sessions.remove(old)
                ok(tokens(newSession(old.userId)))
            }
            m == "POST" && p == "/api/auth/logout" -> {
                val user = authUser(r)
                ok(mapOf("revoked" to sessions.removeAll { it.userId == user.id && it.refresh == r.body.str("refresh_token") }))
            }
            m == "GET" && p.startsWith("/share/track/") -> {
                val t = tracks[p.substringAfterLast('/').toLongOrNull()] ?: fail(404, "Track not found")
                val html = "<!doctype html><title>${t.title}</title><h1>${t.title}</h1>" +
                    "<p>${names(t.artistIds)} · ${releases.getValue(t.releaseId).title}</p>"
                Reply(200, bytes = html.toByteArray(), type = "text/html; charset=utf-8")
            }
            p.startsWith("/api/player/") -> player(r, authUser(r), p.removePrefix("/api/player/").trimEnd('/').split('/'))
            m == "GET" && p.startsWith("/media/") -> { authUser(r); media(r) }
            else -> fail(404, "No route for $m $p")
        }
    }

    private fun player(r: Req, u: User, s: List<String>): Reply {
        val route = r.method + " " + s.joinToString("/") { if (it.toLongOrNull() != null) "{id}" else it }
        val id = s.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        val b = r.body
        val page = (r.int("page") ?: 1).coerceAtLeast(1)
        val limit = (r.int("limit") ?: 20).coerceIn(1, 200)
        return when (route) {
            "GET artists" -> {
                val all = artists.values.filter { r.query["mine"] != "true" || it.uploadedBy == u.id }.sortedBy { it.name.lowercase() }
                ok(mapOf("items" to all.drop((page - 1) * limit).take(limit).map(::artistCard), "total" to all.size,
                    "page" to page, "per_page" to limit, "has_more" to (page * limit < all.size)))
            }
            "GET artists/{id}" -> {
                val a = artists[id] ?: fail(404, "Artist not found")
                val playCounts = plays.groupingBy { it.trackId }.eachCount()
                ok(mapOf("artist" to artistCard(a),
                    "releases" to releases.values.filter { a.id in it.artistIds }.sortedByDescending { it.year }.map(::releaseCard),
                    "top_tracks" to tracks.values.filter { a.id in it.artistIds }.sortedByDescending { playCounts[it.id] ?: 0 }.take(10).map(::trackItem),
                    "featured_tracks" to tracks.values.filter { a.id in it.featuredIds }.map(::trackItem)))
            }
            "GET releases/{id}" -> {
                val rel = releases[id] ?: fail(404, "Release not found")
                ok(mapOf("release" to releaseCard(rel), "artists" to rel.artistIds.mapNotNull { artists[it] }.map(::artistCard),
                    "tracks" to tracksOf(rel).map(::trackItem)))
            }
            "GET search" -> {
                val q = r.query["q"].orEmpty().trim()
                fun hit(text: String) = q.isNotEmpty() && text.contains(q, ignoreCase = true)
                ok(mapOf("artists" to artists.values.filter { hit(it.name) }.take(limit).map(::artistCard),
                    "releases" to releases.values.filter { hit(it.title) }.take(limit).map(::releaseCard),
                    "tracks" to tracks.values.filter { t -> hit(t.title) || (t.artistIds + t.featuredIds).any { hit(artists[it]?.name.orEmpty()) } }
                        .take(limit).map(::trackItem)))
            }
            "GET history" -> {
                val mine = plays.filter { it.userId == u.id }.sortedWith(compareByDescending<Play> { it.startedAt }.thenByDescending { it.id })
                ok(mapOf("items" to mine.drop((page - 1) * limit).take(limit).map { play ->
                    val t = tracks.getValue(play.trackId)
                    mapOf("id" to play.id, "track_id" to t.id, "track_title" to t.title, "release_title" to releases.getValue(t.releaseId).title,
                        "track" to trackItem(t), "played_at" to Instant.ofEpochSecond(play.startedAt).toString(),
                        "duration_listened" to play.listened, "completed" to play.completed)
                }, "total" to mine.size, "page" to page, "per_page" to limit))
            }
            "POST history" -> {
                val t = tracks[b.long("track_id")] ?: fail(404, "Track not found")
                plays += Play(++seq, u.id, t.id, b.long("started_at") ?: (now() / 1000), b["duration_listened"] as? Number ?: 0, b["completed"] == true)
                Reply(201, emptyMap<String, Any?>())
            }
            "GET likes" -> ok(mapOf("track_ids" to likesOf(u.id).toList()))
            "POST likes/toggle/{id}" -> {
                val t = tracks[id] ?: fail(404, "Track not found")
                val liked = likesOf(u.id).let { if (t.id in it) !it.remove(t.id) else it.add(t.id) }
                ok(mapOf("liked" to liked))
            }
            "GET playlists" -> ok(playlists.values.filter { it.ownerId == u.id || it.isPublic }
                .sortedWith(compareBy<Playlist> { it.ownerId != u.id }.thenBy { it.id }).map { playlistCard(it, u) })
            "GET playlists/{id}" -> {
                val pl = playlists[id]?.takeIf { it.ownerId == u.id || it.isPublic } ?: fail(404, "Playlist not found")
                ok(mapOf("playlist" to playlistCard(pl, u), "description" to pl.description,
                    "tracks" to pl.trackIds.mapNotNull { tracks[it] }.map(::trackItem)))
            }
            "POST playlists/{id}/tracks" -> {
                val pl = playlists[id]?.takeIf { it.ownerId == u.id || it.isPublic } ?: fail(404, "Playlist not found")
                if (pl.ownerId != u.id) fail(403, "You can only add tracks to your own playlists")
                val ids = b.longs("track_ids").ifEmpty { fail(400, "track_ids must not be empty") }
                ids.firstOrNull { it !in tracks }?.let { fail(404, "Track $it not found") }
                val added = ids.distinct().filter { it !in pl.trackIds }
                pl.trackIds += added
                ok(mapOf("added" to added.size, "track_count" to pl.trackIds.size))
            }
            "POST devices/poll" -> {
                val d = device(u, b.str("device_id"), r, b.str("user_agent"))
                d.state = b["playback_state"]
                b.str("current_jam_id")?.let { if (jams[it]?.members?.get(u.id) == true) d.jamId = it }
                val commands = d.commands.toList()
                d.commands.clear()
                ok(pollShape(u, d, commands))
            }
            "POST devices/active" -> {
                val current = device(u, b.str("current_device_id"), r)
                val target = b.str("device_id")
                if (target == null) activeDevice.remove(u.id)
                else activeDevice[u.id] = devices["${u.id}/$target"]?.id ?: fail(404, "Unknown device $target")
                ok(pollShape(u, current))
            }
            "POST devices/command" -> {
                val command = b.str("command")?.takeIf { it.isNotBlank() } ?: fail(400, "command is required")
                val target = b.str("jam_id")?.let { jamId ->
                    val jam = jams[jamId] ?: fail(404, "Jam not found")
                    if (jam.members[u.id] != true) fail(403, "Only joined members can control this jam")
                    devices["${jam.hostUserId}/${jam.hostDeviceId}"] ?: fail(409, "The jam host's device is gone")
                } ?: b.str("target_device_id")?.let { devices["${u.id}/$it"] ?: fail(404, "Unknown device $it") }
                    ?: fail(400, "target_device_id or jam_id is required")
                target.commands += mapOf("id" to "cmd-${++seq}", "command" to command, "payload" to (b["payload"] ?: emptyMap<String, Any?>()))
                ok(emptyMap<String, Any?>())
            }
            "POST jams" -> {
                val d = device(u, b.str("device_id"), r)
                val jam = Jam("jam-${++seq}", "${u.displayName}'s jam", u.id, d.id, linkedMapOf(u.id to true))
                invitees(b, u).forEach { jam.members.putIfAbsent(it, false) }
                jams[jam.id] = jam
                d.jamId = jam.id
                ok(pollShape(u, d))
            }
            "POST jams/join", "POST jams/leave", "POST jams/invite" -> {
                val jam = jams[b.str("jam_id")] ?: fail(404, "Jam not found")
                val d = device(u, b.str("device_id"), r)
                when (route) {
                    "POST jams/join" -> {
                        if (u.id !in jam.members) fail(403, "You are not invited to this jam")
                        jam.members[u.id] = true
                        d.jamId = jam.id
                    }
                    "POST jams/leave" -> {
                        if (u.id !in jam.members) fail(403, "You are not in this jam")
                        if (jam.hostUserId == u.id) jams.remove(jam.id) else jam.members.remove(u.id)
                        devices.values.filter { it.jamId == jam.id && (it.userId == u.id || jam.id !in jams) }.forEach { it.jamId = null }
                    }
                    else -> {
                        if (jam.hostUserId != u.id) fail(403, "Only the host can invite")
                        invitees(b, u).forEach { jam.members.putIfAbsent(it, false) }
                    }
                }
                ok(pollShape(u, d))
            }
            "GET jams/users" -> {
                val q = r.query["q"].orEmpty().trim()
                ok(users.values.filter { it.id != u.id && listOf(it.username, it.displayName, it.email).any { f -> f.contains(q, ignoreCase = true) } }
                    .take(limit).map { mapOf("id" to it.id, "username" to it.username, "display_name" to it.displayName, "email" to it.email) })
            }
            else -> fail(404, "No route for ${r.method} ${r.path}")
        }
    }

    // ---- auth ----

    private fun token() = ByteArray(18).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun newSession(userId: Long) =
        Session(userId, "at_" + token(), "rt_" + token(), now() + accessTokenTtlSeconds * 1000L).also { sessions += it }

    private fun tokens(s: Session) = mapOf("access_token" to s.access, "refresh_token" to s.refresh, "token_type" to "Bearer",
        "expires_in_seconds" to accessTokenTtlSeconds)

    private fun login(u: User) = mapOf("user" to mapOf("id" to u.id, "name" to u.displayName, "role" to u.role), "tokens" to tokens(newSession(u.id)))

    private fun authUser(r: Req): User {
        val header = r.headers.getFirst("Authorization")?.trim() ?: fail(401, "Missing Authorization header")
        val parts = header.split(Regex("\\s+"), 2)
        if (parts.size != 2 || !parts[0].equals("Bearer", ignoreCase = true)) fail(401, "Authorization must be a Bearer token")
        val session = sessions.firstOrNull { it.access == parts[1] } ?: fail(401, "Invalid access token")
        if (now() >= session.accessExpiresAtMs) fail(401, "Access token expired")
        return users.getValue(session.userId)
    }

    // ---- JSON shapes ----

    private fun artistCard(a: Artist) = mapOf("id" to a.id, "name" to a.name, "image_url" to a.image?.let { "/media/artists/${a.id}.png" },
        "release_count" to releases.values.count { a.id in it.artistIds },
        "track_count" to tracks.values.count { a.id in it.artistIds || a.id in it.featuredIds })

    private fun releaseCard(r: Release) = mapOf("id" to r.id, "title" to r.title, "release_type" to r.type, "year" to r.year,
        "cover_url" to coverUrl(r), "track_count" to tracksOf(r).size)

    private fun trackItem(t: Track): Map<String, Any?> {
        val release = releases.getValue(t.releaseId)
        return mapOf("id" to t.id, "title" to t.title, "track_number" to t.trackNumber, "disc_number" to t.discNumber,
            "duration_seconds" to t.duration, "artists" to refs(t.artistIds), "featured_artists" to refs(t.featuredIds),
            "release_title" to release.title, "cover_url" to coverUrl(release), "stream_url" to "/media/stream/${t.id}.wav")
    }

    private fun playlistCard(p: Playlist, u: User) = mapOf("id" to p.id, "title" to p.title, "track_count" to p.trackIds.size,
        "is_own" to (p.ownerId == u.id), "owner_name" to users[p.ownerId]?.displayName, "is_public" to p.isPublic,
        "is_saved" to (u.id in p.savedBy), "kind" to p.kind)

    private fun coverUrl(r: Release) = r.cover?.let { "/media/covers/${r.id}.png" }
    private fun tracksOf(r: Release) = tracks.values.filter { it.releaseId == r.id }.sortedWith(compareBy({ it.discNumber }, { it.trackNumber }))
    private fun refs(ids: List<Long>) = ids.mapNotNull { artists[it] }.map { mapOf("id" to it.id, "name" to it.name) }
    private fun names(ids: List<Long>) = ids.mapNotNull { artists[it]?.name }.joinToString(", ")
    private fun likesOf(userId: Long) = likes.getOrPut(userId) { LinkedHashSet() }

    // ---- devices and jams ----

    /**
     * Registers or refreshes a device of [u]; the first device a user is seen with becomes active. Its name
     * and kind come from the polled user_agent (or, for a device first seen elsewhere, the User-Agent header).
     */
    private fun device(u: User, id: String?, r: Req, userAgent: String? = null): Device {
        if (id.isNullOrBlank()) fail(400, "device_id is required")
        devices.values.removeIf { now() - it.lastSeenMs > DEVICE_TTL_MS && it.lastSeenMs > 0 }
        val d = devices.getOrPut("${u.id}/$id") { Device(id, u.id) }
        if (userAgent != null || d.kind.isEmpty()) {
            val agent = userAgent ?: r.headers.getFirst("User-Agent").orEmpty()
            d.kind = when { agent.contains("android", true) -> "android"; agent.contains("iphone", true) -> "ios"; else -> "web" }
            val label = when (d.kind) { "android" -> "Android"; "ios" -> "iPhone"; else -> "Web player" }
            d.name = "$label · ${agent.substringBefore(' ').ifBlank { "unknown client" }} (${id.takeLast(4)})"
        }
        d.lastSeenMs = now()
        if (devices["${u.id}/${activeDevice[u.id]}"] == null) activeDevice[u.id] = id
        if (d.jamId != null && jams[d.jamId]?.members?.get(u.id) != true) d.jamId = null
        return d
    }

    private fun pollShape(u: User, d: Device, commands: List<Any> = emptyList()): Map<String, Any?> {
        val activeId = activeDevice[u.id]
        val jam = d.jamId?.let { jams[it] }
        val state = when {
            jam != null && !(jam.hostUserId == u.id && jam.hostDeviceId == d.id) -> devices["${jam.hostUserId}/${jam.hostDeviceId}"]?.state
            activeId != d.id -> devices["${u.id}/$activeId"]?.state
            else -> null
        }
        return mapOf("device_id" to d.id, "active_device_id" to activeId,
            "devices" to devices.values.filter { it.userId == u.id }.map {
                mapOf("id" to it.id, "name" to it.name, "kind" to it.kind, "is_current" to (it.id == d.id),
                    "is_active" to (it.id == activeId), "last_seen_ms" to it.lastSeenMs)
            },
            "jams" to jams.values.filter { u.id in it.members }.map { jamJson(it, u) },
            "current_jam_id" to d.jamId, "commands" to commands, "playback_state" to state)
    }

    private fun jamJson(j: Jam, u: User): Map<String, Any?> {
        val hostSeen = devices["${j.hostUserId}/${j.hostDeviceId}"]?.lastSeenMs ?: 0
        val online = now() - hostSeen < HOST_ONLINE_MS
        return mapOf("id" to j.id, "name" to j.name, "host_user_id" to j.hostUserId, "host_name" to users[j.hostUserId]?.displayName,
            "is_owner" to (j.hostUserId == u.id), "is_member" to (j.members[u.id] == true), "is_pending" to (j.members[u.id] == false),
            "is_active" to online, "member_count" to j.members.values.count { it }, "host_last_seen_ms" to hostSeen,
            "host_device_online" to online,
            "members" to j.members.map { (id, joined) ->
                mapOf("user_id" to id, "name" to users[id]?.displayName, "is_joined" to joined, "is_current_user" to (id == u.id),
                    "last_seen_ms" to (devices.values.filter { it.userId == id }.maxOfOrNull { it.lastSeenMs } ?: 0L))
            })
    }

    private fun invitees(b: Map<*, *>, u: User) =
        b.longs("invitee_user_ids").filter { it != u.id }.onEach { if (it !in users) fail(404, "User $it not found") }

    // ---- media ----

    private fun media(r: Req): Reply {
        val (kind, idText, ext) = Regex("/media/(covers|artists|stream)/(\\d+)\\.(png|wav)").matchEntire(r.path)?.destructured
            ?: fail(404, "Media not found")
        val id = idText.toLong()
        return when ("$kind.$ext") {
            "covers.png" -> png(releases[id]?.cover ?: fail(404, "No cover for release $id"))
            "artists.png" -> png(artists[id]?.image ?: fail(404, "No image for artist $id"))
            "stream.wav" -> ranged(r, wav(tracks[id] ?: fail(404, "Track not found")))
            else -> fail(404, "Media not found")
        }
    }

    private fun png(hex: String): Reply {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = Color.decode(hex).rgb
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }
        return Reply(200, bytes = out.toByteArray(), type = "image/png")
    }

    /** 16-bit mono 8 kHz sine; the pitch depends on the track id, the length on its duration (capped). */
    private fun wav(t: Track): ByteArray {
        val rate = 8000
        val samples = rate * t.duration.toInt().coerceIn(1, streamSecondsCap.coerceAtLeast(1))
        val freq = 220.0 * 2.0.pow((t.id % 24) / 12.0)
        val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buf.putShort((sin(2 * PI * freq * i / rate) * 8000).toInt().toShort())
        return buf.array()
    }

    private fun ranged(r: Req, data: ByteArray): Reply {
        val type = "audio/wav"
        val range = r.headers.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return Reply(200, bytes = data, type = type, headers = mapOf("Accept-Ranges" to "bytes"))
        val (from, to) = range.destructured
        val start = from.toIntOrNull() ?: (data.size - (to.toIntOrNull() ?: 0)).coerceAtLeast(0)
        val end = if (from.isEmpty()) data.size - 1 else minOf(to.toIntOrNull() ?: Int.MAX_VALUE, data.size - 1)
        if (start >= data.size || start > end) fail(416, "Range not satisfiable")
        return Reply(206, bytes = data.copyOfRange(start, end + 1), type = type,
            headers = mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/${data.size}"))
    }

    // ---- small helpers ----

    private fun ok(body: Any) = Reply(200, body)
    private fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)
    private fun now() = System.currentTimeMillis()

    /** Whole numbers parsed by Moshi as Double become Long, so they are echoed back as written. */
    private fun normalize(v: Any?): Any? = when (v) {
        is Double -> if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 1e15) v.toLong() else v
        is Map<*, *> -> v.mapValues { normalize(it.value) }
        is List<*> -> v.map(::normalize)
        else -> v
    }

    private fun Map<*, *>.str(k: String) = this[k] as? String
    private fun Map<*, *>.long(k: String) = (this[k] as? Number)?.toLong()
    private fun Map<*, *>.longs(k: String) = (this[k] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toLong() }
    private fun Map<*, *>.maps(k: String) = (this[k] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()

    companion object {
        private const val DEVICE_TTL_MS = 10 * 60_000L
        private const val HOST_ONLINE_MS = 15_000L

        /** Starts the stand-in on args[0] (or a free port), with an optional library path in args[1]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = FurumiServerStandIn(args.getOrNull(0)?.toIntOrNull() ?: 0, args.getOrNull(1))
            println("Furumi stand-in server: ${server.start()}  (sign in as demo / demo-password)")
            Thread.currentThread().join()
        }
    }
}
