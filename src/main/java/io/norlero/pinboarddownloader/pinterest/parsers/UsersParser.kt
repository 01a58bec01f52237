/*
 * Extracts User records from a response body in two passes, both feeding candidate maps through
 * parse_single. The first pass reads the node at feedPath and converts each map found there. The
 * second scans the raw body for long numeric keys and uses JsonWalker to fetch the object each key
 * maps to. Errors in either pass are swallowed, so the result holds whatever the other pass found,
 * reduced to the first user seen for each id.
 */
package io.norlero.pinboarddownloader.pinterest.parsers

import com.jayway.jsonpath.JsonPath
import io.norlero.pinboarddownloader.data_models.User
import io.norlero.pinboarddownloader.pinterest.configs.PinterestApiStrings
import io.norlero.pinboarddownloader.pinterest.configs.hardcodingProvider
import io.norlero.pinboarddownloader.utils.JsonWalker
import io.norlero.pinboarddownloader.utils.sout

class UsersParser {

    /**
     * Read once at construction; its typeTokens.userTokens decide which type values count as users
     * in parse_single.
     */
    private val strings: PinterestApiStrings = hardcodingProvider.current

    fun parse(responseBody: String, feedPath: String): List<User> {
        // Blank input ends the call before any parsing.
        if (responseBody.isBlank() || feedPath.isBlank()) {
            sout("UsersParser.parse: blank input feedPath='$feedPath'")
            return emptyList()
        }

        // An insertion-ordered set, so first-pass users come before second-pass ones when ids are
        // deduplicated below.
        val foundUsers = mutableSetOf<User>()
        try {
            // Undo double-escaped quotes before handing the body to JsonPath
            val document = JsonPath.parse(responseBody.replace("\\\\\"", "\\\""), jsonPathSafeConfig)
            val payloadObject = document.read<Any?>(feedPath)

            // A missing path or a scalar gives null here, which adds nothing. List elements that
            // are not maps are dropped by the safe cast.
            val usersFromFeed = when (payloadObject) {
                is List<*> -> payloadObject.mapNotNull { (it as? Map<String, Any>)?.let(::parse_single) }
                is Map<*, *> -> listOfNotNull(parse_single(payloadObject as Map<String, Any>))
                else -> null
            }

            usersFromFeed?.let { foundUsers.addAll(it.filterNotNull()) }
        } catch (e: Exception) {

        }

        // Runs even when the first pass threw, so either source alone can produce results.
        try {
            // Long numeric keys mark embedded user objects anywhere in the body
            val idRegex = Regex("\\\"(\\d{14,22})\\\":")
            // Only keys of 14 to 22 digits match: "12345678901234": is picked up, while a 13-digit
            // key is not. Group 1 holds just the digits.
            val ids = idRegex.findAll(responseBody).map { it.groups[1]!!.value }.toList()

            val walker = JsonWalker(responseBody)
            // Only the first value found for each id is used. Ids with no value are dropped.
            val objs = ids.mapNotNull { id ->
                walker.findValues(id).map { it.second }.firstOrNull()
            }
            foundUsers.addAll(
                objs.mapNotNull { obj ->
                    runCatching {
                        val doc = JsonPath.parse(obj, jsonPathSafeConfig)
                        val map = doc.read<Map<String, Any?>>("$")
                        parse_single(map)
                    }.getOrNull()
                }
            )
        } catch (e: Exception) { }

        sout("UsersParser: found: ${foundUsers.size}")

        // Keeps the first user per id in set order, so a first-pass user wins over a second-pass
        // user with the same id.
        val seen = HashSet<String?>()
        val unique = ArrayList<User>()
        for (u in foundUsers) {
            if (seen.add(u.id)) {
                unique.add(u)
            }
        }
        return unique
    }

    fun parse_single(dataObj: Map<String, Any?>): User? {
        return runCatching {
            val doc = JsonPath.parse(dataObj, jsonPathSafeConfig)

            // runCatching is inline, so these returns exit parse_single itself. A missing id,
            // missing type or non-user type gives null.
            val id = runCatching { doc.read<String>("$.id") }.getOrNull() ?: return null
            val type = ParsingUtils.getType(doc) ?: return null
            if (type.lowercase() !in strings.typeTokens.userTokens) return null

            // Top-level string values, used only as the .jpg fallback for imageUrl.
            val allStrings = doc.read<List<Any?>>("$.*")
                .filterIsInstance<String>()

            // Only top-level values boxed as Int qualify; Long or Double counts are not used as
            // fallbacks.
            val numericMap = dataObj
                .filterValues { it is Int }
                .mapValues { (_, v) -> v as Int }

            // The first present key wins; a value of the wrong type yields null
            val imageUrl =
                listOf("image_medium_url", "image_cover_hd_url", "image_xlarge_url")
                    .firstNotNullOfOrNull { key ->
                        runCatching { doc.read<Any?>("$.$key") }.getOrNull()
                    } as? String
                    ?: allStrings.firstOrNull { it.endsWith(".jpg") }

            val username =
                listOf("username", "user_name", "slug")
                    .firstNotNullOfOrNull { key ->
                        runCatching { doc.read<Any?>("$.$key") }.getOrNull()
                    } as? String

            val fullname =
                listOf("full_name", "fullname", "first_name", "name")
                    .firstNotNullOfOrNull { key ->
                        runCatching { doc.read<Any?>("$.$key") }.getOrNull()
                    } as? String

            val about =
                listOf("about", "bio", "description")
                    .firstNotNullOfOrNull { key ->
                        runCatching { doc.read<Any?>("$.$key") }.getOrNull()
                    } as? String

            // If neither named key holds an Int, the first Int entry whose key contains "follower"
            // is used, e.g. {"follower_total": 42} gives 42.
            val followersCount =
                (
                        listOf("follower_count", "followers_count")
                            .firstNotNullOfOrNull { key ->
                                runCatching { doc.read<Any?>("$.$key") }.getOrNull()
                            } as? Int
                            ?: numericMap.entries.firstOrNull { it.key.contains("follower") }?.value
                        )

            // The substring fallback is broad: with no pin_count or pins_count, {"repin_count": 3}
            // gives 3.
            val pinsCount =
                (
                        listOf("pin_count", "pins_count")
                            .firstNotNullOfOrNull { key ->
                                runCatching { doc.read<Any?>("$.$key") }.getOrNull()
                            } as? Int
                            ?: numericMap.entries.firstOrNull { it.key.contains("pin") }?.value
                        )

            val boardsCount =
                (
                        listOf("board_count", "boards_count")
                            .firstNotNullOfOrNull { key ->
                                runCatching { doc.read<Any?>("$.$key") }.getOrNull()
                            } as? Int
                            ?: numericMap.entries.firstOrNull { it.key.contains("board") }?.value
                        )

            // Any exception while building the user makes the whole call return null through
            // getOrNull.
            User(
                id = id,
                imageUrl = imageUrl,
                username = username,
                full_name = fullname,
                about = about,
                followersCount = followersCount,
                pinsCount = pinsCount,
                board_count = boardsCount,
            )
        }.getOrNull()
    }


}
