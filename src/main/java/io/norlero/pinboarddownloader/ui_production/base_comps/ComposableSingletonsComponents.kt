/*
 * Holds composable lambdas as object-level vals, so each icon slot and the showcase layout is
 * built once and reused instead of being recreated as a new lambda wherever it is passed. The icon
 * lambdas feed the icon parameter of the numbered primary and secondary button composables.
 * buttonStylesShowcase stacks three groups of those buttons, each pairing one primary style with
 * its matching secondary styles. The showcase reads the icon vals only when it is invoked.
 */
package io.norlero.pinboarddownloader.ui_production.base_comps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 单例包装类，用于存放组件的 Composable Lambda 表达式，避免重复创建。
 */
object ComposableSingletonsComponents {

    // 白色下拉箭头图标（第三组主按钮）。
    internal val arrowDownIcon3: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = Color.White)
    }

    // 搜索图标（第三组“相似 Pin”按钮）。
    internal val searchIcon3: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    // 白色下拉箭头图标（第二组主按钮）。
    internal val arrowDownIcon2: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = Color.White)
    }

    // 分享图标（第一组次要按钮）。
    internal val shareIcon1: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = null)
    }

    // 搜索图标（第二组“相似 Pin”按钮）。
    internal val searchIcon2: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    // 分享图标（第二组次要按钮）。
    internal val shareIcon2: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = null)
    }

    // 分享图标（第三组次要按钮）。
    internal val shareIcon3: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = null)
    }

    // 三组按钮样式的展示布局。
    internal val buttonStylesShowcase: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The first group passes no icon to the primary button, and only the secondary button
            // gets the share icon.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every onClick in the showcase is an empty lambda, so tapping any of these
                // buttons has no effect.
                PrimaryActionButton1("Download this pin", onClick = {})
                SecondaryActionButton1("Download related pins", onClick = {}, icon = shareIcon1)
            }
            // The second group gives the primary button the white down-arrow and adds a third,
            // search-icon entry of the same secondary style.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryActionButton2("Download this pin", onClick = {}, icon = arrowDownIcon2)
                SecondaryActionButton2("Download related pins", onClick = {}, icon = shareIcon2)
                SecondaryActionButton2("Download visually similar pins", onClick = {}, icon = searchIcon2)
            }
            // The third group uses two different secondary styles, 3 and 4, for its related and
            // similar entries.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryActionButton3("Download this pin", onClick = {}, icon = arrowDownIcon3)
                SecondaryActionButton3("Download related pins", onClick = {}, icon = shareIcon3)
                SecondaryActionButton4("Download visually similar pins", onClick = {}, icon = searchIcon3)
            }
        }
    }
}
