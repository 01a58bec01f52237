/*
 * Stand-in for the outside hosts the app talks to: Pinterest's web site (www.pinterest.com pages with
 * __PWS_DATA__ / __PWS_INITIAL_PROPS__, its /resource/<Name>Resource/get/ info calls and feeds, homepage
 * cookies, robots.txt), pin.it short links, the image and video hosts (*.pinimg.com) and the two time
 * services TimeTrust asks (1.1.1.1/cdn-cgi/trace, timeapi.io). Every answer is computed from a data folder
 * (see StandInData) and the request. A request names its original host by a path prefix
 * /_host/<host>/<path>; without one it is for www.pinterest.com.
 * Run alone: main(dataDir, port, pageSize); in-process: PinterestStandIn(dir).start().
 */
package pinterest_standin

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.Executors

class PinterestStandIn(dataDir: File, private val pageSize: Int = 2) {
    val data = StandInData(dataDir)
    private val gson = GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Base URL of the running server, e.g. http://127.0.0.1:8089 */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): PinterestStandIn = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex -> try { runCatching { handle(ex) }.onFailure { e -> send(ex, 500, "text/plain", "$e") } } finally { ex.close() } }
            executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "pinterest-standin").apply { isDaemon = true } }
            start()
        }
    }

    fun stop() { server?.stop(0); server = null }

    /**
     * Set by tests: a request whose path contains a key of [failures] answers 503 while that key's
     * count lasts (each such answer takes one); one whose path contains a key of [delays] waits that many ms first.
     */
    val failures: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()
    val delays: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()

    private class Req(val ex: HttpExchange, val host: String, val prefix: String, val path: String, val params: Map<String, String>)

    private fun handle(ex: HttpExchange) {
        val raw = ex.requestURI.rawPath
        delays.entries.firstOrNull { it.key in raw }?.let { Thread.sleep(it.value) }
        val failing = failures.keys.firstOrNull { it in raw }
        if (failing != null && (failures.computeIfPresent(failing) { _, n -> n - 1 } ?: -1) >= 0) return send(ex, 503, "text/plain", "failing $raw")
        val prefixed = raw.startsWith("/_host/")
        val host = if (prefixed) raw.removePrefix("/_host/").substringBefore('/').lowercase() else "www.pinterest.com"
        val path = if (prefixed) "/" + raw.removePrefix("/_host/").substringAfter('/', "") else raw
        val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ""
        val params = (listOfNotNull(ex.requestURI.rawQuery, body)).flatMap { it.split('&') }.filter { '=' in it }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
        val r = Req(ex, host, if (prefixed) "/_host/www.pinterest.com" else "", path, params)
        when {
            host == "pin.it" || host.endsWith(".pin.it") -> pinIt(r)
            host.endsWith("pinimg.com") -> media(r)
            host == "1.1.1.1" && path == "/cdn-cgi/trace" -> trace(r)
            host == "timeapi.io" && path == "/api/time/current/zone" -> timeApi(r)
            "pinterest" in host.split('.') -> site(r)
            else -> send(ex, 404, "text/plain", "no stand-in for $host$path")
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun send(ex: HttpExchange, code: Int, type: String, body: Any, headers: List<Pair<String, String>> = emptyList()) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD" || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(bytes)
    }

    // ---- pin.it, media, time ----
    private fun pinIt(r: Req) {
        val code = r.path.trim('/')
        val target = data.pins.firstOrNull { it.pin_it == code }?.let { "/pin/${it.id}/" }
            ?: data.boards.firstOrNull { it.pin_it == code }?.let { data.boardJson(it)["url"] as String }
            ?: return send(r.ex, 404, "text/plain", "unknown short link $code")
        send(r.ex, 302, "text/html", "", listOf("Location" to r.prefix + target))
    }

    private fun media(r: Req) {
        val file = data.media(dec(r.path.substringAfterLast('/'))) ?: return send(r.ex, 404, "text/plain", "no media ${r.path}")
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "mp4", "cmfv" -> "video/mp4"
            "cmfa" -> "audio/mp4"; "m3u8" -> "application/vnd.apple.mpegurl"; else -> "application/octet-stream"
        }
        send(r.ex, 200, type, file.readBytes())
    }

    private fun trace(r: Req) {
        val ms = System.currentTimeMillis()
        // Gives only a few of the trace lines, whereas Cloudflare's own answer also has fields
        // such as colo, loc, tls and sni, and its fl names a real edge server rather than a fixed
        // word.
        send(r.ex, 200, "text/plain", "fl=standin\nh=1.1.1.1\nip=${r.ex.remoteAddress.address.hostAddress}\n" +
            "ts=${ms / 1000}.${"%03d".format(ms % 1000)}\nvisit_scheme=https\nuag=${r.ex.requestHeaders.getFirst("User-Agent") ?: ""}\nhttp=http/1.1\n")
    }

    private fun timeApi(r: Req) {
        val zone = runCatching { ZoneId.of(r.params["timeZone"] ?: "UTC") }.getOrNull()
            ?: return send(r.ex, 400, "text/plain", "Invalid Timezone")
        val t = ZonedDateTime.now(zone)
        send(r.ex, 200, "application/json", gson.toJson(linkedMapOf("year" to t.year, "month" to t.monthValue,
            "day" to t.dayOfMonth, "hour" to t.hour, "minute" to t.minute, "seconds" to t.second,
            "milliSeconds" to t.nano / 1_000_000, "dateTime" to t.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
            "date" to t.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), "time" to t.format(DateTimeFormatter.ofPattern("HH:mm")),
            "timeZone" to zone.id, "dayOfWeek" to t.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() },
            "dstActive" to zone.rules.isDaylightSavings(t.toInstant()))))
    }

    // ---- the web site ----
    private fun site(r: Req) {
        val s = r.path.split('/').filter { it.isNotEmpty() }.map(::dec)
        when {
            s.isEmpty() -> home(r)
            // Answers with a short robots.txt whose rules and closing comment line are made up
            // here from the data, unlike Pinterest's own, much longer file.
            s == listOf("robots.txt") -> send(r.ex, 200, "text/plain",
                "User-agent: *\nDisallow: /resource/\nDisallow: /search/\nAllow: /pin/\n# ${r.host}: ${data.users.size} users, ${data.pins.size} pins\n")
            s[0] == "resource" && s.size == 3 && s[2] == "get" -> resource(r, s[1])
            else -> page(r, s)
        }
    }

    private fun home(r: Req) {
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val session = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
        send(r.ex, 200, "text/html; charset=utf-8", html("www/index.js", "Pinterest", emptyList(), data.boards.filter(data::isPublic)),
            listOf("Set-Cookie" to "csrftoken=$token; Path=/; SameSite=Lax", "Set-Cookie" to "_pinterest_sess=$session; Path=/; HttpOnly"))
    }

    /** Board, section, pin, user, user-created and search pages; 404 for a private board's pages as for unknown ones (the site hides them). */
    private fun page(r: Req, s: List<String>) {
        val q = r.params["q"].orEmpty()
        val first = { all: List<PinData> -> all.take(pageSize) }
        val html: String? = when {
            s[0] == "search" && s.size == 2 && s[1] == "pins" -> html("www/search/[scope].js", q, first(data.searchPins(q)), search = "pins" to q)
            s[0] == "search" && s.size == 2 && s[1] == "boards" -> html("www/search/[scope].js", q, boards = data.searchBoards(q).take(pageSize), search = "boards" to q)
            s[0] == "pin" && s.size in 2..3 && (s.size == 2 || s[2] == "visual-search") -> data.pin(s[1])?.let { p ->
                if (!data.visible(p)) return send(r.ex, 404, "text/html", "<h1>Not found</h1>")
                html(if (s.size == 2) "www/pin/[id].js" else "www/pin/[id]/visual-search.js", p.title, listOf(p), users = listOfNotNull(data.creatorOf(p)))
            }
            s.size == 1 || (s.size == 2 && s[1] in setOf("_created", "_saved")) -> data.user(s[0])?.let { u ->
                when (s.getOrNull(1)) {
                    "_created" -> html("www/[username]_created.js", u.full_name, first(data.createdPins(u)), users = listOf(u))
                    "_saved" -> html("www/[username]_saved.js", u.full_name, boards = data.userBoards(u), users = listOf(u))
                    else -> html("www/[username].js", u.full_name, boards = data.userBoards(u), users = listOf(u))
                }
            }
            s.size in 2..3 -> data.board(s[0], s[1])?.let { b ->
                if (!data.isPublic(b)) return send(r.ex, 404, "text/html", "<h1>Not found</h1>")
                val owner = listOfNotNull(data.user(b.owner))
                if (s.size == 2) html("www/[username]/[slug].js", b.name, first(data.boardPins(b)), listOf(b), data.sectionsOf(b), owner)
                else data.section(b, s[2])?.let { sec ->
                    html("www/[username]/[slug]/[section_slug].js", sec.title, first(data.sectionPins(sec)), listOf(b), listOf(sec), owner)
                }
            }
            else -> null
        }
        if (html == null) send(r.ex, 404, "text/html", "<h1>Not found</h1>") else send(r.ex, 200, "text/html; charset=utf-8", html)
    }

    private fun html(handler: String, title: String, pins: List<PinData> = emptyList(), boards: List<BoardData> = emptyList(),
                     sections: List<SectionData> = emptyList(), users: List<UserData> = emptyList(), search: Pair<String, String>? = null): String {
        val state = linkedMapOf<String, Any?>("pins" to pins.associate { it.id to data.pinJson(it) },
            "boards" to boards.associate { it.id to data.boardJson(it) },
            "boardsections" to sections.associate { it.id to data.sectionJson(it) },
            "users" to users.associate { it.id to data.userJson(it) })
        search?.let { (scope, q) -> state["search"] = mapOf("currentSearch" to mapOf("query" to q, "scope" to scope, "url" to "/search/$scope/?q=${enc(q)}")) }
        val pws = mapOf("initialHandlerId" to handler, "isAuthenticated" to false)
        fun script(id: String, v: Any) = "<script id=\"$id\" type=\"application/json\">${gson.toJson(v).replace("</", "<\\/")}</script>"
        fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val items = pins.joinToString("") { "<a href=\"/pin/${it.id}/\"><img src=\"${data.img("236x", it.image)}\" alt=\"${esc(it.title)}\"></a>" } +
            boards.joinToString("") { "<a href=\"${data.boardJson(it)["url"]}\">${esc(it.name)}</a>" } +
            sections.joinToString("") { "<p>${esc(it.title)}</p>" }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>" +
            "<div id=\"grid\">$items</div>${script("__PWS_DATA__", pws)}${script("__PWS_INITIAL_PROPS__", mapOf("initialReduxState" to state))}</body></html>"
    }

    // ---- /resource/<Name>Resource/get/ ----
    private fun opt(o: Map<*, *>, vararg keys: String) = keys.firstNotNullOfOrNull { o[it]?.toString()?.takeIf(String::isNotBlank) }

    /** One-object answers (the info calls). */
    private val infos: Map<String, (Map<*, *>) -> Any?> = mapOf(
        "BoardResource" to { o -> data.board(opt(o, "username"), opt(o, "slug"))?.takeIf(data::isPublic)?.let(data::boardJson) },
        "UserResource" to { o -> data.user(opt(o, "username"))?.let(data::userJson) },
        "PinResource" to { o -> data.pin(opt(o, "id"))?.takeIf(data::visible)?.let(data::pinJson) },
        "BoardSectionResource" to { o -> data.board(opt(o, "username"), opt(o, "board_slug"))?.takeIf(data::isPublic)
            ?.let { data.section(it, opt(o, "section_slug")) }?.let(data::sectionJson) },
        "ApiResource" to { o -> Regex("^/v3/shuffles/(\\d+)/$").find(opt(o, "url").orEmpty())?.let { data.pin(it.groupValues[1]) }
            ?.takeIf { data.visible(it) && it.shuffle.isNotEmpty() }?.let(data::shuffleJson) },
    )

    /** Paged answers (the feeds); null when the board, section, user or pin they name is unknown or private. */
    private val feeds: Map<String, (Map<*, *>) -> List<Any>?> = mapOf(
        "BoardFeedResource" to { o -> data.boardById(opt(o, "board_id"))?.takeIf(data::isPublic)?.let { data.boardPins(it).map(data::pinJson) } },
        "BoardSectionPinsResource" to { o -> data.sectionById(opt(o, "section_id"))?.takeIf { data.isPublic(data.boardById(it.board)) }
            ?.let { data.sectionPins(it).map(data::pinJson) } },
        "BoardSectionsResource" to { o -> data.boardById(opt(o, "board_id"))?.takeIf(data::isPublic)?.let { data.sectionsOf(it).map(data::sectionJson) } },
        "BoardsResource" to { o -> (data.user(opt(o, "username")) ?: data.userById(opt(o, "user_id")))?.let { data.userBoards(it).map(data::boardJson) } },
        "UserActivityPinsResource" to { o -> (data.userById(opt(o, "user_id")) ?: data.user(opt(o, "username")))?.let { data.createdPins(it).map(data::pinJson) } },
        "RelatedModulesResource" to { o -> data.pin(opt(o, "pin_id", "id"))?.takeIf(data::visible)?.let { data.relatedPins(it).map(data::pinJson) } },
        "VisualLiveSearchResource" to { o -> data.pin(opt(o, "pin_id", "id"))?.takeIf(data::visible)?.let { data.visualPins(it).map(data::pinJson) } },
        "BoardContentRecommendationResource" to { o -> data.boardById(opt(o, "board_id", "id"))?.takeIf(data::isPublic)
            ?.let { data.boardRelatedPins(it).map(data::pinJson) } },
        "BaseSearchResource" to { o -> opt(o, "query", "q")?.let { q ->
            if (opt(o, "scope") == "boards") data.searchBoards(q).map(data::boardJson) else data.searchPins(q).map(data::pinJson) } },
    )

    private fun resource(r: Req, name: String) {
        @Suppress("UNCHECKED_CAST")
        val o = (r.params["data"]?.let { runCatching { gson.fromJson(it, Map::class.java) }.getOrNull() }?.get("options") as? Map<String, Any?>) ?: emptyMap()
        fun answer(code: Int, result: Any?, bookmark: String? = null) = send(r.ex, code, "application/json", gson.toJson(linkedMapOf(
            "resource_response" to linkedMapOf("status" to if (code == 200) "success" else "failure", "code" to if (code == 200) 0 else code,
                "message" to if (code == 200) "ok" else "failed", "data" to result, "bookmark" to bookmark),
            "resource" to linkedMapOf("name" to name, "options" to if (bookmark == null) o else o + ("bookmarks" to listOf(bookmark))))))
        if (r.ex.requestMethod == "POST") {
            val cookie = r.ex.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
                .firstOrNull { it.startsWith("csrftoken=") }?.substringAfter('=')
            if (cookie.isNullOrEmpty() || cookie != r.ex.requestHeaders.getFirst("X-CSRFToken")) return answer(403, null)
        }
        infos[name]?.let { info -> return info(o)?.let { answer(200, it) } ?: answer(404, null) }
        val all = feeds[name]?.invoke(o) ?: return answer(404, null)
        val token = (o["bookmarks"] as? List<*>)?.firstOrNull()?.toString()
        val offset = when (token) {
            null, "" -> 0
            "-end-" -> all.size
            else -> runCatching { Base64.getUrlDecoder().decode(token).decodeToString().removePrefix("o:").toInt() }.getOrNull()
                ?: return answer(400, null)
        }
        // Caps page_size at pageSize (2 unless set otherwise), so feeds break into pages far
        // sooner than on the site, which gives up to the asked size, such as 25.
        val size = (o["page_size"]?.toString()?.toDoubleOrNull()?.toInt() ?: 25).coerceIn(1, pageSize)
        val next = if (offset + size < all.size) Base64.getUrlEncoder().withoutPadding().encodeToString("o:${offset + size}".toByteArray()) else "-end-"
        answer(200, all.drop(offset).take(size), next)
    }
}

/** Runs the stand-in alone: args = [dataDir (stubs/sample-data)] [port (8089)] [pageSize (2)]. */
fun main(args: Array<String>) {
    val s = PinterestStandIn(File(args.getOrElse(0) { "stubs/sample-data" }), args.getOrNull(2)?.toInt() ?: 2)
        .start(args.getOrNull(1)?.toInt() ?: 8089)
    println("Pinterest stand-in on ${s.baseUrl} (data ${s.data.dir.absolutePath}); ^C stops it")
    Thread.currentThread().join()
}
