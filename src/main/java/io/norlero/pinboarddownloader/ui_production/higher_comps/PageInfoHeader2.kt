/*
 * Builds the header at the top of a page from whichever model the page shows. Each overload picks
 * a picture URL, a title and a list of fact lines, and passes them to the private InfoHeader,
 * which lays out an optional square thumbnail beside a bold title and the lines. Missing facts are
 * dropped with listOfNotNull rather than shown as blanks, and missing names fall back to string
 * resources.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.data_models.Board
import io.norlero.pinboarddownloader.data_models.PAGE_TYPE
import io.norlero.pinboarddownloader.data_models.Pin
import io.norlero.pinboarddownloader.data_models.SearchEntity
import io.norlero.pinboarddownloader.data_models.Section
import io.norlero.pinboarddownloader.data_models.User

/** Header of a page: its picture (when it has one), its name and a few facts, one per line. */
@Composable
private fun InfoHeader(imageUrl: String?, title: String, lines: List<String>) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A null URL leaves out both the thumbnail and its spacer, so the text starts at the left
        // edge.
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp))
            )
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1f gives the text column all the width the thumbnail leaves, and titles longer
        // than two lines end in an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            lines.forEach {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
fun PageInfoHeader2(board: Board, pageType: PAGE_TYPE) {
    // The owner is the publisher's full name, else their username; with no publisher, or neither
    // name, there is no owner line.
    val owner = board.publishedBy?.let { it.full_name ?: it.username }
    // A section count of 0 or null adds no line, so a board with 0 sections shows only its owner
    // and pins lines.
    InfoHeader(
        imageUrl = board.image,
        title = board.name ?: stringResource(R.string.fallback_board_name),
        lines = listOfNotNull(
            owner?.let { "${stringResource(R.string.owner_prefix)} $it" },
            board.pins?.let { "${stringResource(R.string.pins_prefix)} $it" },
            board.section_count?.takeIf { it > 0 }?.let { "${stringResource(R.string.sections_prefix)} $it" },
        )
    )
}

@Composable
fun PageInfoHeader2(user: User, pageType: PAGE_TYPE) {
    // The title falls back from full name to username and then to an empty string. The stats line
    // formats board_count and pinsCount into user_stats_line with unknown counts as 0, so this
    // line is always present.
    InfoHeader(
        imageUrl = user.imageUrl,
        title = user.full_name ?: user.username.orEmpty(),
        lines = listOfNotNull(
            user.username?.let { "@$it" },
            stringResource(R.string.user_stats_line, user.board_count ?: 0, user.pinsCount ?: 0),
        )
    )
}

@Composable
fun PageInfoHeader2(pin: Pin, pageType: PAGE_TYPE) {
    // The cover image is used when it is set, else the URL of the first image; with neither, the
    // header has no thumbnail, and a pin has no fact lines.
    InfoHeader(
        imageUrl = pin.coverImageUrl ?: pin.images.firstOrNull()?.url,
        title = "${stringResource(R.string.pin_prefix)} ${pin.id}",
        lines = emptyList()
    )
}

@Composable
fun PageInfoHeader2(section: Section, pageType: PAGE_TYPE) {
    InfoHeader(
        imageUrl = section.coverImage,
        title = "${stringResource(R.string.section_prefix)} ${section.title ?: stringResource(R.string.fallback_section_name)}",
        lines = listOfNotNull(section.pinCount?.let { "${stringResource(R.string.pins_prefix)} $it" })
    )
}

/** A search page: its query, and whether it searches pins or boards. */
@Composable
fun PageInfoHeader2(search: SearchEntity, pageType: PAGE_TYPE) {
    InfoHeader(
        imageUrl = null,
        title = "${stringResource(R.string.search_title)}: ${search.query}",
        lines = listOf(search.scope)
    )
}
