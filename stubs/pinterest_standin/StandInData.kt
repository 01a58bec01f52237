/*
 * Stand-in for Pinterest's content: the users, boards, sections and pins of a data folder
 * (users.json, boards.json, sections.json, pins.json, media/) and the JSON shapes the site gives
 * them, as the app's parsers read them. PinterestStandIn serves it.
 */
package pinterest_standin

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.abs

class UserData(val id: String = "", val username: String = "", val full_name: String = "", val about: String = "",
               val image: String? = null, val follower_count: Int = 0)

/** privacy other than "public" makes the board, its sections and its pins private. */
class BoardData(val id: String = "", val owner: String = "", val slug: String = "", val name: String = "",
                val description: String = "", val privacy: String = "public", val follower_count: Int = 0,
                val pin_it: String? = null)

class SectionData(val id: String = "", val board: String = "", val slug: String = "", val title: String = "")

/** Media are file names under media/; creator defaults to the board's owner; carousel and shuffle list image files. */
class PinData(val id: String = "", val board: String = "", val section: String? = null, val creator: String? = null,
              val title: String = "", val description: String = "", val image: String = "", val video: String? = null,
              val hls: String? = null, val carousel: List<String> = emptyList(), val shuffle: List<String> = emptyList(),
              val pin_it: String? = null, val created_at: String = "")

class StandInData(val dir: File) {
    private inline fun <reified T> load(name: String): List<T> = File(dir, name).takeIf { it.isFile }?.reader()?.use {
        Gson().fromJson<List<T>>(it, TypeToken.getParameterized(List::class.java, T::class.java).type)
    } ?: emptyList()

    val users = load<UserData>("users.json")
    val boards = load<BoardData>("boards.json")
    val sections = load<SectionData>("sections.json")
    val pins = load<PinData>("pins.json")

    fun media(name: String): File? =
        File(dir, "media/$name").takeIf { name.isNotEmpty() && !name.startsWith(".") && '/' !in name && it.isFile }

    private val sizes = ConcurrentHashMap<String, Pair<Int, Int>>()
    /** Width and height of an image file, read from the file. */
    fun size(file: String): Pair<Int, Int> = sizes.getOrPut(file) {
        media(file)?.let { runCatching { ImageIO.read(it) }.getOrNull() }?.let { it.width to it.height } ?: (1 to 1)
    }

    // ---- lookups; only public boards and what they hold can be seen ----
    fun user(name: String?) = users.firstOrNull { it.username.equals(name, true) }
    fun userById(id: String?) = users.firstOrNull { it.id == id }
    fun isPublic(b: BoardData?) = b?.privacy == "public"
    fun boardById(id: String?) = boards.firstOrNull { it.id == id }
    fun board(user: String?, slug: String?) = boards.firstOrNull { it.owner.equals(user, true) && it.slug == slug }
    fun sectionById(id: String?) = sections.firstOrNull { it.id == id }
    fun section(b: BoardData, slug: String?) = sections.firstOrNull { it.board == b.id && it.slug == slug }
    fun pin(id: String?) = pins.firstOrNull { it.id == id }
    fun visible(p: PinData) = isPublic(boardById(p.board))
    fun creatorOf(p: PinData) = user(p.creator ?: boardById(p.board)?.owner)

    fun allPins(b: BoardData) = pins.filter { it.board == b.id }
    fun boardPins(b: BoardData) = pins.filter { it.board == b.id && it.section == null }
    fun sectionsOf(b: BoardData) = sections.filter { it.board == b.id }
    fun sectionPins(s: SectionData) = pins.filter { it.section == s.id }
    fun userBoards(u: UserData) = boards.filter { it.owner.equals(u.username, true) && isPublic(it) }
    fun createdPins(u: UserData) = pins.filter { visible(it) && creatorOf(it)?.id == u.id }

    /** Other visible pins: the same board first, then the same creator, then the rest. */
    fun relatedPins(p: PinData) = pins.filter { visible(it) && it.id != p.id }
        .sortedWith(compareBy({ it.board != p.board }, { creatorOf(it)?.id != creatorOf(p)?.id }))

    /** Other visible pins, nearest image shape first. */
    fun visualPins(p: PinData) = pins.filter { visible(it) && it.id != p.id }.sortedBy { abs(aspect(it) - aspect(p)) }

    /** Visible pins of other boards, the same owner's first. */
    fun boardRelatedPins(b: BoardData) = pins.filter { visible(it) && it.board != b.id }
        .sortedBy { !boardById(it.board)!!.owner.equals(b.owner, true) }

    private fun aspect(p: PinData) = size(p.image).let { it.second.toDouble() / it.first }
    private fun words(q: String) = q.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
    private fun matches(q: String, text: String) = words(q).let { w -> w.isNotEmpty() && w.all { it in text.lowercase() } }
    fun searchPins(q: String) = pins.filter { visible(it) && matches(q, "${it.title} ${it.description} ${boardById(it.board)!!.name}") }
    fun searchBoards(q: String) = boards.filter { isPublic(it) && matches(q, "${it.name} ${it.description}") }

    // ---- the JSON shapes of the site ----
    fun img(size: String, file: String) = "https://i.pinimg.com/$size/$file"

    /**
     * Image URLs here end in the bare media file name, whereas the site's pinimg URLs put each
     * file under hashed subfolders; media() keeps only the last path segment, so both shapes reach
     * the same file.
     */
    fun images(file: String, sizes: List<Int> = listOf(236, 474, 736)): Map<String, Any?> {
        val (w, h) = size(file)
        return sizes.associate { "${it}x" to mapOf("url" to img("${it}x", file), "width" to it, "height" to it * h / w) } +
            ("orig" to mapOf("url" to img("originals", file), "width" to w, "height" to h))
    }

    fun userJson(u: UserData) = linkedMapOf("id" to u.id, "type" to "user", "username" to u.username,
        "full_name" to u.full_name, "about" to u.about, "image_medium_url" to u.image?.let { img("140x140_RS", it) },
        "follower_count" to u.follower_count, "pin_count" to createdPins(u).size, "board_count" to userBoards(u).size)

    fun boardJson(b: BoardData) = linkedMapOf("id" to b.id, "type" to "board", "name" to b.name,
        "url" to "/${user(b.owner)?.username ?: b.owner}/${b.slug}/", "description" to b.description,
        "privacy" to b.privacy, "pin_count" to allPins(b).size, "section_count" to sectionsOf(b).size,
        "follower_count" to b.follower_count, "image_cover_url" to allPins(b).firstOrNull()?.let { img("236x", it.image) },
        "owner" to user(b.owner)?.let(::userJson))

    fun sectionJson(s: SectionData) = linkedMapOf("id" to s.id, "type" to "board_section", "slug" to s.slug,
        "title" to s.title, "pin_count" to sectionPins(s).size,
        "image_cover_url" to sectionPins(s).firstOrNull()?.let { img("236x", it.image) })

    fun pinJson(p: PinData): Map<String, Any?> {
        val b = boardById(p.board)!!
        val (w, h) = size(p.image)
        val video = p.video?.let { "V_720P" to "https://v1.pinimg.com/videos/mc/720p/$it" }
            ?: p.hls?.let { "V_HLSV3_MOBILE" to "https://v1.pinimg.com/videos/iht/hls/$it" }
        return linkedMapOf("id" to p.id, "type" to "pin", "title" to p.title, "description" to p.description,
            "created_at" to p.created_at, "images" to images(p.image),
            "videos" to video?.let { (k, url) -> mapOf("video_list" to mapOf(k to mapOf("url" to url, "width" to w, "height" to h))) },
            "carousel_data" to p.carousel.takeIf { it.isNotEmpty() }?.let { files ->
                mapOf("id" to p.id, "cover_index" to 0,
                    "carousel_slots" to files.mapIndexed { i, f -> mapOf("id" to "${p.id}$i", "images" to images(f)) })
            },
            "shuffle" to p.shuffle.takeIf { it.isNotEmpty() }?.let { mapOf("id" to p.id) },
            "method" to if (p.shuffle.isNotEmpty()) "shuffles_composer" else null,
            "board" to mapOf("id" to b.id, "type" to "board", "name" to b.name, "url" to boardJson(b)["url"]),
            "pinner" to creatorOf(p)?.let { mapOf("id" to it.id, "type" to "user", "username" to it.username, "full_name" to it.full_name) })
    }

    /** The pieces of a shuffle pin, as the shuffle API lists them. */
    fun shuffleJson(p: PinData) = mapOf("id" to p.id, "items" to p.shuffle.mapIndexed { i, f ->
        mapOf("id" to "${p.id}$i", "item_type" to 1, "settings" to mapOf("is_hidden" to false), "images" to images(f, listOf(236, 750)))
    })
}
