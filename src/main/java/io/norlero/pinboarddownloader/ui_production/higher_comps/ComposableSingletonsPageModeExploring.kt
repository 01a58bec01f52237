/*
 * Holds composable lambdas as top-level values, so the exploring-mode UI can hand the same icon
 * and spinner content to any slot typed @Composable () -> Unit. The icons resolve their content
 * descriptions through stringResource only when invoked inside composition.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.norlero.pinboarddownloader.R

/**
 * One instance is shared by every caller.
 */
internal val selectAllIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.DoneAll, contentDescription = stringResource(id = R.string.explore_select_all_desc)) }

/**
 * Like selectAllIcon, its accessibility label comes from a string resource, read from the current
 * resources each time it composes.
 */
internal val selectNoneIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Clear, contentDescription = stringResource(id = R.string.explore_select_none_desc)) }

/**
 * The spinner's size, stroke width and white color are fixed here rather than taken from the
 * theme.
 */
internal val loadingIndicator: @Composable () -> Unit = { CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.0.dp) }
