/*
 * Renders the Free-tier explanation card: a title, one or two body lines picked from the user's
 * trial state, a small note, and an optional subscribe button. The body strings pass through
 * boldMarkup, which turns `**…**` runs in the localized text into bold spans and drops the
 * asterisks. Limits and trial hours are formatted into those strings before the markup is parsed.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.settings.FreeUsageGuard
import io.norlero.pinboarddownloader.settings.TrialLadder
import io.norlero.pinboarddownloader.ui_production.base_comps.PrimaryActionButton1

private val FreeCardAccent: Color = Color(0xFFFF9800)
/**
 * The lazy `.+?` makes each bold run end at the nearest closing `**`, so `**a** and **b**` gives
 * two runs, not one. An empty `****` does not match, and `.` does not cross line breaks.
 */
private val BoldMarkupRegex = Regex("""\*\*(.+?)\*\*""")

/**
 * Card explaining the Free tier rules to the user.
 * Trial copy uses [TrialLadder.trialDurationMs] for the trial length in hours.
 *
 * The background is a vertical gradient from the surface color tinted slightly orange down to the plain surface.
 */
@Composable
fun FreeVersionCard(
    tierInfo: FreeUsageGuard.FreeTierInfo,
    modifier: Modifier = Modifier,
    showSubscribe: Boolean = false,
    onSubscribe: () -> Unit = {},
) {
    val accent = FreeCardAccent
    val shape = MaterialTheme.shapes.medium
    val baseSurface = MaterialTheme.colorScheme.surface
    // Moves the surface 7% of the way toward the orange accent. This tinted color is the top stop
    // of the gradient.
    val tintedSurface = lerp(baseSurface, accent, 0.07f)
    // The shadow is applied with the same shape before the clip, so it follows the rounded
    // outline. The clip then keeps the gradient inside the corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 1.dp, shape = shape)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(tintedSurface, baseSurface)))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.subscription_plan_free_title),
                style = MaterialTheme.typography.titleLarge
                    .copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(20.dp))

            val bodyStyle = MaterialTheme.typography.bodyMedium
                .copy(color = MaterialTheme.colorScheme.onSurface)
            // The branches are checked in order, so an active trial wins even when isTrialCohort
            // is also true. A cohort member whose trial is not active sees only the post-trial
            // limit. Everyone else sees the legacy daily limit.
            when {
                tierInfo.trialActive -> {
                    // Integer division truncates to whole hours. For example, 5,400,000 ms (90
                    // minutes) shows as 1 hour, and anything under an hour shows as 0.
                    val trialHours = (TrialLadder.trialDurationMs() / 3_600_000L).toInt()
                    Text(
                        text = boldMarkup(stringResource(R.string.free_version_trial_hours_line, trialHours)),
                        style = bodyStyle,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = boldMarkup(stringResource(R.string.free_version_trial_after_line, tierInfo.postTrialLimit)),
                        style = bodyStyle,
                        textAlign = TextAlign.Center
                    )
                }
                tierInfo.isTrialCohort -> {
                    Text(
                        text = boldMarkup(stringResource(R.string.free_version_post_trial_line, tierInfo.postTrialLimit)),
                        style = bodyStyle,
                        textAlign = TextAlign.Center
                    )
                }
                else -> {
                    Text(
                        text = boldMarkup(stringResource(R.string.free_version_legacy_line, tierInfo.legacyDailyLimit)),
                        style = bodyStyle,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(Modifier.height(28.dp))

            Text(
                text = stringResource(R.string.free_version_note),
                style = MaterialTheme.typography.bodySmall
                    .copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
                textAlign = TextAlign.Center
            )

            // With the defaults (false and a no-op callback), the card shows no button at all.
            if (showSubscribe) {
                Spacer(Modifier.height(16.dp))
                PrimaryActionButton1(
                    text = stringResource(R.string.free_version_subscribe),
                    onClick = onSubscribe
                )
            }
        }
    }
}

/** Converts `**bold**` markup into an [AnnotatedString] with [FontWeight.Bold] spans. */
fun boldMarkup(text: String): AnnotatedString = buildAnnotatedString {
    // Holds the index just past the previous bold run, where the next plain segment starts.
    var lastIndex = 0
    for (match in BoldMarkupRegex.findAll(text)) {
        // Appends the plain text between the previous run and this match without a style.
        append(text.substring(lastIndex, match.range.first))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(match.groupValues[1])
        }
        // `range.last` is inclusive, so +1 skips past the closing asterisks. For "a **b** c", the
        // match spans 2..6, "b" is appended bold, and lastIndex becomes 7.
        lastIndex = match.range.last + 1
    }
    // Appends whatever follows the last match, here " c". An unmatched `**` stays in this tail as
    // literal text. Empty input or a string ending in a match appends nothing here.
    if (lastIndex < text.length) {
        append(text.substring(lastIndex))
    }
}
