/*
 * Groups the token string lists for sections, pins, boards and users.
 */
package io.norlero.pinboarddownloader.pinterest.configs

data class TypeTokens(
    val sectionTokens: List<String>,
    val pinTokens: List<String>,
    val boardTokens: List<String>,
    val userTokens: List<String>
)
