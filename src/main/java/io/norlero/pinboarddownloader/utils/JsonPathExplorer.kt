package io.norlero.pinboarddownloader.utils

import com.jayway.jsonpath.Configuration
import com.jayway.jsonpath.DocumentContext
import com.jayway.jsonpath.JsonPath
import com.jayway.jsonpath.Option
import com.jayway.jsonpath.PathNotFoundException

/**
 * A utility class to explore a JSON document using JsonPath.
 * It can find both values and their corresponding normalized paths.
 *
 * @param json The JSON string to explore.
 */
class JsonPathExplorer(json: String) {
    // Context for getting the actual values
    private val valueContext: DocumentContext

    // Context for evaluating paths and getting the path list
    private val pathListContext: DocumentContext

    /**
     * The same JSON is parsed twice. With AS_PATH_LIST, reads return normalized paths like
     * $['a'][0] instead of values, so one expression yields both lists; ALWAYS_RETURN_LIST makes a
     * definite path give a list of its one value too.
     */
    init {
        val pathListConfig = Configuration.builder()
            .options(
                Option.AS_PATH_LIST,
            ).build()

        valueContext = JsonPath.parse(json, Configuration.builder().options(Option.ALWAYS_RETURN_LIST).build())
        pathListContext = JsonPath.parse(json, pathListConfig)

    }

    /**
     * Finds all paths and their corresponding values that match the given JsonPath expression.
     *
     * @param pathExpression The JsonPath expression (e.g., "$.store..[?(@.price > 10)]").
     * @return A list of pairs, where each pair contains the normalized JsonPath string and the corresponding
     * value. Returns an empty list if there are no matches.
     */
    fun findPathsAndValues(pathExpression: String): List<Pair<String, Any?>> {
        // Paths and values are paired by position, which relies on both reads visiting matches in
        // the same order.
        return try {
            // Get the list of all matching paths from the raw JSON
            val paths: List<String> = pathListContext.read(pathExpression)

            // Get the list of all corresponding values from the raw JSON
            // Note: This might differ from the paths list if your configuration changes.
            // Be sure to use a consistent configuration.
            val values: List<Any?> = valueContext.read(pathExpression)

            // It's crucial to ensure the paths and values lists are synchronized.
            if (paths.size != values.size) {
                System.err.println(
                    "Warning: Mismatch between number of paths (${paths.size}) and values " +
                            "(${values.size}) found for expression: $pathExpression"
                )
                // A count mismatch discards every match rather than pairing them partially.
                return emptyList()
            }

            // Zip the paths and values together into a list of pairs
            paths.zip(values)
        } catch (e: PathNotFoundException) {
            // This exception can occur if the path legitimately doesn't exist in the document.
            // Returning an empty list is the desired behavior in this case.
            emptyList()
        } catch (e: Exception) {
            // Catch other potential JsonPath-related exceptions.
            System.err.println("An error occurred while evaluating path '$pathExpression': ${e.message}")
            // Any other failure, such as invalid expression syntax, is logged to stderr and
            // returned as an empty list. Callers cannot tell it apart from no match.
            emptyList()
        }
    }
}
