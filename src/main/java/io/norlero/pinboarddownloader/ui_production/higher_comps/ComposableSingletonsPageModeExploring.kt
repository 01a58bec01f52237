package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.norlero.pinboarddownloader.R

/**
 * One instance is shared by every caller. The key must stay distinct from the other singletons'
 * keys.
 */
internal val selectAllIcon = composableLambdaInstance(
    key = -152444528,
    tracked = false,
) @Composable { Icon(imageVector = Icons.Filled.DoneAll, contentDescription = stringResource(id = R.string.explore_select_all_desc)) }

/**
 * The description comes from a string resource, so the accessibility label follows the device
 * locale.
 */
internal val selectNoneIcon = composableLambdaInstance(
    key = 1383378119,
    tracked = false,
) @Composable { Icon(imageVector = Icons.Filled.Clear, contentDescription = stringResource(id = R.string.explore_select_none_desc)) }

/**
 * The colour is fixed white, not read from the theme, so it stays white in both light and dark
 * themes.
 */
internal val loadingIndicator = composableLambdaInstance(
    key = -1100491799,
    tracked = false,
) @Composable { CircularProgressIndicator(modifier = Modifier.size(size = 18.0.dp), color = Color.White, strokeWidth = 2.0.dp) }
