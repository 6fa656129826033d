/*
 * Stand-in for the QuickPlay platform backend (not available): a small HTTP server on 127.0.0.1 that answers the
 * endpoints the SDK's platform package calls (OAuth client-credentials token, device registration, content and
 * partner authorization, licence refresh and licence delivery, anonymous user token, Primetime token, geolocation,
 * APS bids, the analytics throttler, heartbeat, stream concurrency). It checks what it is sent (client id/secret,
 * bearer token, X-Client-Id, user token, signed device token) and answers from its own catalogue and state (streams
 * per user and device) (catalogue.json beside this file, or a file given to main).
 * It also serves the catalogue's media under /media/: each content as HLS (2 s segments of silent MP3 with an
 * English WebVTT rendition carrying its title; VOD ends after its durationSeconds, live is a sliding window that
 * moves with the clock) plus a SubRip file, and each ad of the catalogue as a VAST tag with its media file.
 * Start it with PlatformServer().start(port) (0 = any free port), which returns its base URL, or with main.
 */
package platformserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PlatformServer(catalogueJson: String = defaultCatalogue()) {

    /** An answer the server sends back: HTTP status, content type and body. */
    class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json")

    /** Thrown by a handler to answer with [reply]. */
    class Refusal(val reply: Reply) : RuntimeException()

    class AccessToken(val clientId: String, val xClientId: String, val expiresAtMs: Long)
    class Device(val id: String, val secret: String, val proxyId: String?)
    class Grant(val contentId: String, val deviceId: String, val drm: String, val expiresAtMs: Long)
    class Playback(val contentId: String, val deviceId: String, val userId: String)
    class Stream(val contentId: String?, val catalogType: String?)

    private val json = Moshi.Builder().build().adapter(Any::class.java)

    @Suppress("UNCHECKED_CAST")
    val catalogue = json.fromJson(catalogueJson) as Map<String, Any?>
    private val clients = list("clients")
    private val contents = list("contents").associateBy { it["id"] as String }

    /** User tokens the server accepts in X-Authorization, with their user id. */
    val userTokens = ConcurrentHashMap(list("users").associate { it["token"] as String to it["id"] as String })
    val accessTokens = ConcurrentHashMap<String, AccessToken>()
    val devices = ConcurrentHashMap<String, Device>()
    val licences = ConcurrentHashMap<String, Grant>()
    val refreshTokens = ConcurrentHashMap<String, Grant>()

    /** What the analytics throttler tells devices: quality-of-experience tracking on or off and, per stream kind, the
     *  seconds of a playback to monitor (catalogue "qoe"). */
    @Volatile
    var qualityOfExperience: Any? = catalogue["qoe"]

    /** Playbacks authorized so far, by the heartbeat token given with them. */
    val playbacks = ConcurrentHashMap<String, Playback>()

    /** Streams being played, by user id and then device id: recorded by stream puts and heartbeats, removed by deletes. */
    val streams = ConcurrentHashMap<String, MutableMap<String, Stream>>()

    private val handlers = LinkedHashMap<String, (HttpExchange) -> Reply>()
    private var server: HttpServer? = null
    var baseUrl = ""
        private set

    init {
        handle("/oauth2/token", ::token)
        handle("/device/app/register", ::registerDevice)
        handle("/media/content/authorize", ::authorizeContent)
        handle("/partner/content/authorize", ::authorizePartner)
        handle("/media/license/refresh", ::refreshLicence)
        handle("/drm/license/", ::licence)
        handle("/platform/anonymous/token", ::anonymousToken)
        handle("/platform/access/token", ::primetimeToken)
        handle("/device/location/lookup", ::geoLocation)
        handle("/aps/bid", ::apsBids)
        handle("/analytics/throttler", ::analyticsThrottler)
        handle("/user/stream/create", ::putStream)
        handle("/user/stream/delete/", ::deleteStream)
        handle("/user/heartbeat/update", ::heartbeat)
        handle("/media/", ::media)
    }

    /** Adds an endpoint: requests whose path starts with [path] go to [handler]. */
    fun handle(path: String, handler: (HttpExchange) -> Reply) {
        handlers[path] = handler
        server?.createContext(path) { serve(it, handler) }
    }

    /** Starts listening on 127.0.0.1:[port] (0 picks a free port) and returns the base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server = http
        handlers.forEach { (path, handler) -> http.createContext(path) { serve(it, handler) } }
        http.start()
        baseUrl = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange, handler: (HttpExchange) -> Reply) {
        val reply = try {
            handler(exchange)
        } catch (refusal: Refusal) {
            refusal.reply
        } catch (e: Exception) {
            failure(400, 40000, "Malformed request: ${e.message}")
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    //region Endpoints

    private fun token(exchange: HttpExchange): Reply {
        val form = exchange.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }
            .associate { field -> field.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it.getOrElse(1) { "" } } }
        fun oauthError(status: Int, error: String, description: String) =
            Reply(status, toJson(mapOf("error" to error, "error_description" to description)))
        if (exchange.requestMethod != "POST") return oauthError(400, "invalid_request", "POST expected")
        if (form["grant_type"] != "client_credentials") return oauthError(400, "unsupported_grant_type", "only client_credentials")
        val client = clients.find { it["id"] == form["client_id"] && it["secret"] == form["client_secret"] }
            ?: return oauthError(401, "invalid_client", "unknown client or wrong secret")
        val lifetime = number("accessTokenLifetimeSeconds", 3600)
        val accessToken = newToken()
        accessTokens[accessToken] = AccessToken(client["id"] as String, client["xClientId"] as String,
            System.currentTimeMillis() + lifetime * 1000)
        return Reply(200, toJson(mapOf("access_token" to accessToken, "token_type" to "Bearer",
            "expires_in" to lifetime, "scope" to (form["scope"] ?: ""))))
    }

    private fun registerDevice(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        user(exchange)
        val body = body(exchange)
        val deviceId = body["UniqueId"] as? String ?: return failure(200, 40001, "UniqueId missing")
        val device = Device(deviceId, newToken(), body["castDeviceId"] as? String)
        devices[deviceId] = device
        return data(mapOf("secret" to device.secret, "expiry" to number("deviceTokenLifetimeSeconds", 3600),
            "deviceId" to deviceId))
    }

    private fun authorizeContent(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        val userId = user(exchange)
        val body = body(exchange)
        val device = device(exchange, body["deviceId"] as? String)
        val content = content(body)
        val format = body["mediaFormat"] as? String
        val stream = (content["streams"] as Map<*, *>)[format] as? String
            ?: return failure(200, 40902, "Content ${content["id"]} has no $format stream")
        val drm = body["drm"] as? String ?: "none"
        if (drm !in content["drm"] as List<*>) return failure(200, 40903, "Content ${content["id"]} is not offered with drm $drm")
        val token = mutableMapOf<String, Any?>("contentId" to content["id"], "contentUrl" to place(stream),
            "mediaFormat" to format, "drm" to drm, "streamId" to newToken())
        if (drm != "none") {
            val grant = grant(content["id"] as String, device.id, drm)
            token["licenseUrl"] = licenceUrl(grant)
            token["licenseRefreshToken"] = newToken().also { refreshTokens[it] = grant }
        }
        if (content["heartbeat"] == true) {
            token["heartbeatFlag"] = true
            token["heartbeatToken"] = newToken().also { playbacks[it] = Playback(content["id"] as String, device.id, userId) }
            token["heartbeatFreq"] = number("heartbeatFrequencyMs", 30000)
        }
        return data(token)
    }

    private fun authorizePartner(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        user(exchange)
        val body = body(exchange)
        device(exchange, body["deviceId"] as? String)
        val content = content(body)
        val deeplink = content["partnerDeeplinkUrl"] as? String
            ?: return failure(200, 40904, "Content ${content["id"]} is not a partner title")
        return data(mapOf("contentId" to content["id"], "deeplinkUrl" to deeplink, "deeplinkToken" to newToken()))
    }

    private fun refreshLicence(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        user(exchange)
        val body = body(exchange)
        val device = device(exchange, body["deviceId"] as? String)
        val old = refreshTokens[body["licenseRefreshToken"]]
        if (old == null || old.deviceId != device.id || old.contentId != body["contentId"]) {
            return failure(200, 40305, "Licence refresh token not valid for this content and device")
        }
        licences.entries.removeIf { it.value == old }
        val grant = grant(old.contentId, device.id, old.drm)
        refreshTokens[body["licenseRefreshToken"] as String] = grant
        return data(mapOf("licenseUrl" to licenceUrl(grant)))
    }

    /** Licence delivery for the URLs handed out above: needs a valid bearer token and a live licence token. */
    private fun licence(exchange: HttpExchange): Reply {
        bearer(exchange)
        val token = query(exchange)["token"]
        val grant = licences[token]
        val drm = exchange.requestURI.path.substringAfterLast('/')
        if (grant == null || grant.drm != drm || grant.expiresAtMs < System.currentTimeMillis()) {
            return Reply(403, "licence token not valid".toByteArray(), "text/plain")
        }
        val challenge = MessageDigest.getInstance("SHA-256").digest(exchange.requestBody.readBytes())
        return Reply(200, toJson(mapOf("contentId" to grant.contentId, "deviceId" to grant.deviceId, "drm" to drm,
            "challengeSha256" to Base64.getEncoder().encodeToString(challenge))), "application/octet-stream")
    }

    private fun anonymousToken(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        val deviceId = body(exchange)["deviceId"] as? String ?: return failure(200, 40001, "deviceId missing")
        val token = newToken()
        userTokens[token] = "anonymous:$deviceId"
        return data(mapOf("token" to token, "expires_in" to number("accessTokenLifetimeSeconds", 3600)))
    }

    private fun primetimeToken(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        val userId = user(exchange)
        val body = body(exchange)
        if (!devices.containsKey(body["deviceId"])) return failure(200, 40401, "Device ${body["deviceId"]} is not registered")
        if (exchange.requestURI.path.endsWith("/v2") && body["userId"] != userId) {
            return failure(200, 40306, "userId does not match the user token")
        }
        val expiresAt = System.currentTimeMillis() / 1000 + number("accessTokenLifetimeSeconds", 3600)
        return data(mapOf("token" to newToken(), "expires_in" to expiresAt.toString()))
    }

    private fun geoLocation(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        user(exchange)
        val ip = query(exchange)["ip"] ?: exchange.remoteAddress.address.hostAddress
        val location = (catalogue["locations"] as Map<*, *>)[ip] ?: return failure(200, 40402, "No location known for $ip")
        return data(location)
    }

    private fun apsBids(exchange: HttpExchange): Reply {
        if (exchange.requestHeaders.getFirst("Accept") != "application/json") return failure(406, 40600, "Accept application/json")
        val body = body(exchange)
        val aps = catalogue["aps"] as Map<*, *>
        val bids = (body["imp"] as List<*>).map { it as Map<*, *> }.mapNotNull { impression ->
            val slotId = ((impression["video"] as Map<*, *>)["ext"] as Map<*, *>)["slotId"]
            (aps["slots"] as Map<*, *>)[slotId]?.let { slot ->
                mapOf("impid" to (impression["id"] ?: ""), "ext" to mapOf("targeting" to mapOf("amznslots" to listOf(slot))))
            }
        }
        return Reply(200, toJson(mapOf("id" to (body["id"] ?: newToken()), "cur" to "USD",
            "instrPixelURL" to "$baseUrl/aps/pixel", "ext" to mapOf("amznregion" to listOf(aps["region"]),
                "amznbrmId" to listOf(aps["brmId"])), "seatbid" to if (bids.isEmpty()) emptyList() else listOf(mapOf("bid" to bids)))))
    }

    /** The analytics throttler: a device's SDK asks whether, and for how long, to monitor its playbacks. */
    private fun analyticsThrottler(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        user(exchange)
        val deviceId = body(exchange)["deviceId"] as? String
        if (deviceId.isNullOrEmpty()) return failure(200, 40001, "deviceId missing")
        return data(mapOf("qoe" to qualityOfExperience))
    }

    private fun putStream(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        val body = body(exchange)
        val deviceId = body["deviceId"] as? String ?: return failure(200, 40001, "deviceId missing")
        record(user(exchange), deviceId, Stream(body["itemId"] as? String, body["cty"] as? String))
        return data(null)
    }

    private fun deleteStream(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        val deviceId = exchange.requestURI.path.substringAfterLast('/')
        streams[user(exchange)]?.remove(deviceId) ?: return failure(200, 40405, "No stream recorded for device $deviceId")
        return data(null)
    }

    /**
     * A heartbeat of a playback authorized with the X-Heartbeat token: keeps the device's stream recorded (refused past
     * the stream limit), answers a blackout for content blacked out in the caller's region, and the current program of a
     * live channel scheduled in slots of programMinutes.
     */
    private fun heartbeat(exchange: HttpExchange): Reply {
        platformCaller(exchange)
        val userId = user(exchange)
        val body = body(exchange)
        val playback = playbacks[exchange.requestHeaders.getFirst("X-Heartbeat")]
        if (playback == null || playback.userId != userId || playback.contentId != body["itemId"]) {
            return failure(200, 40104, "Heartbeat token not valid for this user and content")
        }
        val deviceId = body["deviceId"] as? String ?: return failure(200, 40001, "deviceId missing")
        record(userId, deviceId, Stream(playback.contentId, body["cty"] as? String))
        val content = contents.getValue(playback.contentId)
        val answer = mutableMapOf<String, Any?>("heartbeatAction" to "CONTINUE")
        (content["blackout"] as? Map<*, *>)?.let { blackout ->
            val location = (catalogue["locations"] as Map<*, *>)[exchange.remoteAddress.address.hostAddress] as? Map<*, *>
            if (location?.get("region") in blackout["regions"] as List<*>) {
                answer["blackoutAction"] = blackout["action"]
                answer["blackoutUrl"] = place(blackout["url"] as String)
            }
        }
        (content["programMinutes"] as? Double)?.let { minutes ->
            val length = (minutes * 60_000).toLong()
            val start = System.currentTimeMillis() / length * length
            val (from, to) = Instant.ofEpochMilli(start).toString() to Instant.ofEpochMilli(start + length).toString()
            answer += mapOf("pgmId" to "${content["id"]}-$start", "pgmStartTime" to from, "pgmEndTime" to to,
                "liveStartTime" to from, "liveEndTime" to to)
        }
        return data(answer)
    }

    /** /media/<content>/{master.m3u8, audio.m3u8, subtitles.m3u8, <n>.mp3, <n>.vtt, subtitles.srt}, /media/ads/<ad>.{xml, mp3}. */
    private fun media(exchange: HttpExchange): Reply {
        val (owner, file) = exchange.requestURI.path.removePrefix("/media/").split('/').let { it.first() to it.last() }
        val notFound = Reply(404, "no media ${exchange.requestURI.path}".toByteArray(), "text/plain")
        if (owner == "ads") {
            val ad = list("ads").find { it["id"] == file.substringBeforeLast('.') } ?: return notFound
            val seconds = (ad["durationSeconds"] as Double).toInt()
            val skip = (ad["skipOffsetSeconds"] as? Double)?.toInt()
            fun time(seconds: Int) = "00:%02d:%02d".format(seconds / 60, seconds % 60)
            return when (file.substringAfterLast('.')) {
                "xml" -> Reply(200, ("<VAST version=\"3.0\"><Ad id=\"${ad["id"]}\"><InLine><AdSystem>platform-server</AdSystem>" +
                    "<AdTitle>${ad["title"]}</AdTitle><Creatives><Creative id=\"${ad["id"]}-creative\"><Linear${skip?.let { " skipoffset=\"${time(it)}\"" } ?: ""}><Duration>${time(seconds)}" +
                    "</Duration><MediaFiles><MediaFile type=\"audio/mpeg\">$baseUrl/media/ads/${ad["id"]}.mp3</MediaFile></MediaFiles>" +
                    "</Linear></Creative></Creatives></InLine></Ad></VAST>").toByteArray(), "application/xml")
                "mp3" -> Reply(200, silence(seconds), "audio/mpeg")
                else -> notFound
            }
        }
        val content = contents[owner] ?: return notFound
        val live = content["consumptionType"] == "live"
        // VOD: segments 0 until its duration; live: a window of three that moves every segment's length.
        val segments = if (live) ((System.currentTimeMillis() / 1000 / SEGMENT_SECONDS).toInt()).let { (it - 2)..it }
            else 0 until ((content["durationSeconds"] as? Double ?: 20.0).toInt() / SEGMENT_SECONDS)
        fun playlist(extension: String) = Reply(200, ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n" +
            "#EXT-X-MEDIA-SEQUENCE:${segments.first}\n" + segments.joinToString("") { "#EXTINF:$SEGMENT_SECONDS.0,\n$it.$extension\n" } +
            (if (live) "" else "#EXT-X-ENDLIST\n")).toByteArray(), "application/vnd.apple.mpegurl")
        fun cue(from: Int, to: Int) = "%02d:%02d:%02d.000 --> %02d:%02d:%02d.000".format(from / 3600, from / 60 % 60, from % 60, to / 3600, to / 60 % 60, to % 60)
        val number = file.substringBefore('.').toIntOrNull()
        return when {
            file == "master.m3u8" -> Reply(200, ("#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\"," +
                "DEFAULT=YES,AUTOSELECT=YES,URI=\"subtitles.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.34\",SUBTITLES=\"subs\"\n" +
                "audio.m3u8\n").toByteArray(), "application/vnd.apple.mpegurl")
            file == "audio.m3u8" -> playlist("mp3")
            file == "subtitles.m3u8" -> playlist("vtt")
            file == "subtitles.srt" -> Reply(200, segments.mapIndexed { i, n ->
                "${i + 1}\n${cue(n * SEGMENT_SECONDS, n * SEGMENT_SECONDS + 1).replace('.', ',')}\n${content["title"]}\n" }
                .joinToString("\n").toByteArray(), "application/x-subrip")
            number == null || (!live && number !in segments) -> notFound
            file.endsWith(".mp3") -> Reply(200, timestamp(number * SEGMENT_SECONDS) + silence(SEGMENT_SECONDS), "audio/mpeg")
            file.endsWith(".vtt") -> Reply(200, ("WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:0,LOCAL:00:00:00.000\n\n" +
                "${cue(number * SEGMENT_SECONDS, number * SEGMENT_SECONDS + 1)}\n${content["title"]}\n").toByteArray(), "text/vtt")
            else -> notFound
        }
    }

    /** The ID3 tag that starts an HLS packed-audio segment: its start time on the 90 kHz MPEG-TS clock (PRIV frame). */
    private fun timestamp(seconds: Int): ByteArray {
        val owner = "com.apple.streaming.transportStreamTimestamp".toByteArray()
        val frame = owner + 0 + java.nio.ByteBuffer.allocate(8).putLong(seconds * 90_000L).array()
        fun size(n: Int) = byteArrayOf((n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte())
        return "ID3".toByteArray() + byteArrayOf(4, 0, 0) + size(frame.size + 10) + "PRIV".toByteArray() + size(frame.size) + byteArrayOf(0, 0) + frame
    }

    /** [seconds] of silent MPEG-1 Layer III audio: 128 kbit/s, 44.1 kHz, mono frames of 417 bytes. */
    private fun silence(seconds: Int): ByteArray {
        val frames = seconds * 44100 / 1152
        return ByteArray(frames * 417).also { audio ->
            for (frame in 0 until frames) byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0xC0.toByte()).copyInto(audio, frame * 417)
        }
    }
    //endregion

    //region Checks

    /** The access token of the Authorization header; refuses with 401 when missing, unknown or expired. */
    fun bearer(exchange: HttpExchange): AccessToken {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val access = accessTokens[token]
        if (access == null || access.expiresAtMs < System.currentTimeMillis()) {
            throw Refusal(failure(401, 40100, "Access token missing, unknown or expired"))
        }
        return access
    }

    /** Checks the bearer token and that X-Client-Id belongs to the client it was issued to. */
    fun platformCaller(exchange: HttpExchange): AccessToken = bearer(exchange).also {
        if (exchange.requestHeaders.getFirst("X-Client-Id") != it.xClientId) {
            throw Refusal(failure(401, 40101, "X-Client-Id does not match the access token's client"))
        }
    }

    /** The user id for the X-Authorization user token. */
    fun user(exchange: HttpExchange): String = userTokens[exchange.requestHeaders.getFirst("X-Authorization")]
        ?: throw Refusal(failure(200, 40102, "User token missing or unknown"))

    /** Verifies the X-Device-Id token: HS256 with the device's secret, audience, expiry and [deviceId]. */
    fun device(exchange: HttpExchange, deviceId: String?): Device {
        fun refuse(why: String): Nothing = throw Refusal(failure(200, 40103, "Device token rejected: $why"))
        val parts = exchange.requestHeaders.getFirst("X-Device-Id")?.split('.') ?: refuse("missing")
        if (parts.size != 3) refuse("not a signed token")
        val decoder = Base64.getUrlDecoder()
        val header = json.fromJson(decoder.decode(parts[0]).decodeToString()) as Map<*, *>
        val claims = json.fromJson(decoder.decode(parts[1]).decodeToString()) as Map<*, *>
        val device = devices[claims["deviceId"]] ?: refuse("device ${claims["deviceId"]} is not registered")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(device.secret.toByteArray(), "HmacSHA256")) }
        val expected = mac.doFinal("${parts[0]}.${parts[1]}".toByteArray())
        if (header["alg"] != "HS256" || !MessageDigest.isEqual(expected, decoder.decode(parts[2]))) refuse("bad signature")
        if (claims["aud"] != "playback-auth-service") refuse("wrong audience")
        if ((claims["exp"] as? Double ?: 0.0) * 1000 < System.currentTimeMillis()) refuse("expired")
        if (deviceId != device.id) refuse("issued for another device")
        return device
    }

    private fun content(body: Map<String, Any?>): Map<String, Any?> {
        val content = contents[body["contentId"]] ?: throw Refusal(failure(200, 40400, "Content ${body["contentId"]} not found"))
        if (content["consumptionType"] != body["contentTypeId"] || content["catalogType"] != body["catalogType"]) {
            throw Refusal(failure(200, 40901, "Content ${content["id"]} is ${content["consumptionType"]} in ${content["catalogType"]}"))
        }
        return content
    }

    /** Records [stream] for the user's device, refused once the user plays maxStreamsPerUser streams on other devices. */
    fun record(userId: String, deviceId: String, stream: Stream) {
        val userStreams = streams.getOrPut(userId) { ConcurrentHashMap() }
        val limit = number("maxStreamsPerUser", 2)
        if (userStreams.keys.count { it != deviceId } >= limit) {
            throw Refusal(failure(200, 40310, "Stream limit of $limit reached for user $userId"))
        }
        userStreams[deviceId] = stream
    }
    //endregion

    //region Helpers

    fun data(value: Any?): Reply = Reply(200, toJson(mapOf("header" to header(0, "OK"), "data" to value)))

    fun failure(status: Int, code: Int, message: String): Reply = Reply(status, toJson(mapOf(
        "header" to header(code, message) + ("errors" to listOf(mapOf("code" to code, "description" to message))),
        "data" to null)))

    private fun header(code: Int, message: String) =
        mapOf("source" to "platform-server", "code" to code, "message" to message, "system_time" to System.currentTimeMillis())

    @Suppress("UNCHECKED_CAST")
    fun body(exchange: HttpExchange) = json.fromJson(exchange.requestBody.readBytes().decodeToString()) as Map<String, Any?>

    fun query(exchange: HttpExchange): Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.contains('=') }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    fun toJson(value: Any?): ByteArray = json.serializeNulls().toJson(value).toByteArray()

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    fun number(key: String, default: Long): Long = (catalogue[key] as? Double)?.toLong() ?: default

    /** Replaces {server} in a catalogue URL with this server's base URL. */
    fun place(url: String) = url.replace("{server}", baseUrl)

    private fun grant(contentId: String, deviceId: String, drm: String) =
        Grant(contentId, deviceId, drm, System.currentTimeMillis() + number("licenseLifetimeSeconds", 600) * 1000)

    private fun licenceUrl(grant: Grant) = "$baseUrl/drm/license/${grant.drm}?token=" + newToken().also { licences[it] = grant }

    @Suppress("UNCHECKED_CAST")
    private fun list(key: String) = (catalogue[key] as? List<Map<String, Any?>>).orEmpty()
    //endregion

    companion object {
        private const val SEGMENT_SECONDS = 2

        /** The catalogue shipped beside this class. */
        fun defaultCatalogue(): String =
            PlatformServer::class.java.getResource("catalogue.json")!!.readText()

        /** Arguments: [port] [catalogue file]. Prints the base URL and serves until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val catalogue = args.getOrNull(1)?.let { File(it).readText() } ?: defaultCatalogue()
            println(PlatformServer(catalogue).start(args.getOrNull(0)?.toInt() ?: 0))
        }
    }
}
