/*
 * Defines top-level composable lambdas for ready-mode icons, each created once and reusable
 * wherever a @Composable () -> Unit slot is expected. The share and search icons draw built-in
 * vector images with hard-coded tints. The category icons load a drawable through painterResource
 * at a fixed 24 dp.
 */
package io.norlero.pinboarddownloader.ui_production.higher_comps

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import io.norlero.pinboarddownloader.R

/**
 * A null contentDescription marks the icon as decorative, so any label must come from the
 * surrounding control. The explicit tint overrides the default content color.
 */
internal val shareIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Share,
            contentDescription = null, tint = Color(color = 0xff4facfe),) }

/**
 * Follows shareIcon's pattern with its own fixed tint, which does not follow theme changes.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search,
            contentDescription = null, tint = Color(color = 0xffab47bc),) }

    /**
     * Its body matches selectCategoryIconB, but each is a separate
     * instance. Edit both to keep them alike.
     */
    internal val selectCategoryIconA: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.select_category),
            contentDescription = null, Modifier.size(24.dp),)
    }

    /**
     * painterResource can only run inside composition, so this lambda must be invoked from a
     * composable context.
     */
    internal val selectCategoryIconB: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.select_category),
            contentDescription = null, Modifier.size(24.dp),)
    }
