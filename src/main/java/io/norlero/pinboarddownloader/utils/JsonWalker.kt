package io.norlero.pinboarddownloader.utils

/**
 * A class to walk through a JSON string to find key-value pairs.
 * It correctly handles nested structures within the value, such as maps and lists.
 *
 * @param text The JSON string to walk through.
 */
class JsonWalker(private val text: String) {

    /**
     * Finds the start and end indices of a value corresponding to a given key.
     *
     * @param key The key to search for (e.g., "category").
     * @param startIndex The index in the string to begin the search from.
     * @return An IntRange containing the start and end indices of the value, or null if the key is not found.
     */
    private fun findValueRange(key: String, startIndex: Int): IntRange? {
        // These special characters are used to find the end of a value that is not a
        // quoted string, map, or list (e.g., numbers, booleans, null).
        val terminatorChars = ",}]"

        /**
         * Helper function to find the index where the value following the key starts.
         */
        fun findValueStart(start: Int): Int {
            // This scans raw text, not parsed JSON, so the first key match after start wins at any
            // nesting depth.
            var currentPosition = start
            while (currentPosition < text.length) {
                // Check if a key is present at this position first.
                val doubleQuoteKey = "\"$key\""
                val singleQuoteKey = "'$key'"
                val keyIndexD = text.indexOf(doubleQuoteKey, currentPosition)
                val keyIndexS = text.indexOf(singleQuoteKey, currentPosition)

                // Both quote styles are searched, and whichever occurs first is used.
                val keyIndex = if (keyIndexD != -1 && keyIndexS != -1)
                    minOf(keyIndexD, keyIndexS)
                else
                    keyIndexD.takeIf { it != -1 } ?: keyIndexS.takeIf { it != -1 } ?: -1

                if (keyIndex == -1) return -1

                currentPosition = keyIndex + if (keyIndex == keyIndexD) doubleQuoteKey.length else singleQuoteKey.length

                // Find the colon
                while (currentPosition < text.length && text[currentPosition].isWhitespace()) {
                    currentPosition++
                }
                // A quoted key with no colon after it is not a key, as in "a": "category".
                // Scanning resumes past it.
                if (currentPosition < text.length && text[currentPosition] == ':') {
                    // Found the colon, now skip whitespace to the start of the value
                    currentPosition++
                    while (currentPosition < text.length && text[currentPosition].isWhitespace()) {
                        currentPosition++
                    }
                    if (currentPosition < text.length) {
                        return currentPosition
                    }
                    // A colon followed only by whitespace to the end of the text gives no value,
                    // and no later match is tried.
                    return -1
                }
                // If no colon, continue searching from after the key match
            }
            return -1
        }
        /**
         * Helper function to find the end of a value, handling nested structures.
         */
        fun findValueEnd(start: Int): Int {
            // A start at or past the end maps to the last index of the text.
            if (start >= text.length) return text.length - 1 // End of string

            val c = text[start]
            when (c) {
                '"', '\'' -> {
                    // If it's a string, find the matching quote, respecting escapes.
                    var escaped = false
                    // A backslash skips the next character, so \" does not close the string. An
                    // unterminated string falls through to the end of the text.
                    for (i in (start + 1) until text.length) {
                        if (escaped) {
                            escaped = false
                            continue
                        }
                        val ch = text[i]
                        if (ch == '\\') {
                            escaped = true
                        } else if (ch == c) {
                            return i
                        }
                    }
                }
                '{', '[' -> {
                    // If it's a map or list, use a counter to find the matching closing bracket.
                    val endMarker = if (c == '{') '}' else ']'
                    // Only the opening kind and its own closer are counted; a quoted string is
                    // skipped whole by the string case above. In {"a":{"b":"}"}}, balance reaches
                    // 0 at the final }.
                    var balance = 1
                    var i = start + 1
                    while (i < text.length) {
                        val ch = text[i]
                        if (ch == '"' || ch == '\'') i = findValueEnd(i)
                        else if (ch == c) balance++
                        else if (ch == endMarker) balance--
                        if (balance == 0) return i
                        i++
                    }
                }
                else -> {
                    // For other types (numbers, booleans, null, unquoted strings),
                    // find the next comma, closing brace, or bracket.
                    for (i in start until text.length) {
                        if (terminatorChars.contains(text[i])) {
                            // The end is the character before the terminator, so trailing
                            // whitespace stays in the range. In "n": 5 }, the raw value is "5 ",
                            // which findValues trims.
                            return i - 1
                        }
                    }
                }
            }
            // An unclosed string or bracket, or a scalar with no terminator, runs to the last
            // character.
            return text.length - 1 // Fallback to end of string
        }

        val valueStartIndex = findValueStart(startIndex)
        if (valueStartIndex == -1) return null

        val valueEndIndex = findValueEnd(valueStartIndex)

        // The range is inclusive; both ends index characters of the value itself.
        return valueStartIndex..valueEndIndex
    }

    /**
     * Finds all occurrences of a key and returns its corresponding value range and content.
     *
     * @param key The key to search for.
     * @return A list of pairs, where each pair contains the value's range and its String content.
     */
    fun findValues(key: String): List<Pair<IntRange, String>> {
        val results = mutableListOf<Pair<IntRange, String>>()
        var currentIndex = 0
        while (currentIndex < text.length) {
            val range = findValueRange(key, currentIndex) ?: break

            // Extract the string content from the raw text based on the found range.
            val rawValue = if (!range.isEmpty()) {
                text.substring(range)
            } else {
                ""
            }

            // Clean and unescape the raw value to get a "best guess" String representation.
            val cleanedValue = when {
                // Case 1: Properly quoted string. Strip quotes and unescape.
                (rawValue.startsWith('"') && rawValue.endsWith('"')) || (rawValue.startsWith('\'') && rawValue.endsWith('\'')) -> {
                    // An unclosed quote at the very end yields a one-character value like ", which
                    // both starts and ends with the quote.
                    if (rawValue.length >= 2) {
                        rawValue.substring(1, rawValue.length - 1).unescape()
                    } else {
                        "" // e.g. "" or ''
                    }
                }
                // Case 2: Not a quoted string. Trim whitespace (for numbers, booleans, etc.).
                else -> rawValue.trim()
            }

            results.add(Pair(range, cleanedValue))

            // Continue searching from after the end of the current value.
            currentIndex = range.last + 1
        }
        return results
    }

    /**
     * Unescapes a string by processing standard backslash escape sequences like \n, \t, \", etc.
     * It correctly uses 'this' to refer to the string it's called on.
     */
    private fun String.unescape(): String {
        val sb = StringBuilder(this.length)
        var i = 0
        while (i < this.length) {
            val c = this[i]
            if (c == '\\') {
                if (i + 1 < this.length) {
                    when (val nextChar = this[i + 1]) {
                        'n' -> sb.append('\n')
                        't' -> sb.append('\t')
                        'r' -> sb.append('\r')
                        '"', '\'', '\\' -> sb.append(nextChar)
                        else -> {
                            // If it's not a recognized escape sequence, keep both the backslash and the char.
                            sb.append('\\').append(nextChar)
                        }
                    }
                    i += 2 // We consumed two characters (the backslash and the one after).
                } else {
                    // If the string ends with a single backslash, treat it as a literal character.
                    sb.append('\\')
                    i++
                }
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }
}
