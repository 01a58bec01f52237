package io.norlero.pinboarddownloader.ui_production.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ramcosta.composedestinations.annotation.Destination
import com.ramcosta.composedestinations.annotation.RootGraph
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import io.norlero.pinboarddownloader.R
import io.norlero.pinboarddownloader.ui.old_theme.AppTheme
import io.norlero.pinboarddownloader.ui_production.base_comps.SectionCard

/** How to make a private board public and copy its link: two numbered step lists and a picture. */
@Destination<RootGraph>
@Composable
fun HowToMakePublicScreen(destinationsNavigator: DestinationsNavigator) {
    Scaffold(
        Modifier.fillMaxSize(),
        containerColor = AppTheme.extraColors.color_screen_back,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(innerPadding).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { destinationsNavigator.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onSurface)
                }
                Text(
                    stringResource(R.string.auth_how_to_make_public),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.height(16.dp))
            SectionCard(Modifier.fillMaxWidth()) {
                Steps(
                    R.string.how_to_step_1_title,
                    R.string.how_to_step_1_1, R.string.how_to_step_1_2, R.string.how_to_step_1_3,
                    R.string.how_to_step_1_4, R.string.how_to_step_1_5,
                )
            }
            Spacer(Modifier.height(16.dp))
            Image(
                painterResource(R.drawable.how_to_make_public),
                contentDescription = stringResource(R.string.auth_how_to_make_public),
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
            Spacer(Modifier.height(16.dp))
            SectionCard(Modifier.fillMaxWidth()) {
                Steps(R.string.how_to_step_2_title, R.string.how_to_step_2_1, R.string.how_to_step_2_2, R.string.how_to_step_2_3)
            }
        }
    }
}

/** A step list's title, then each step numbered from 1. */
@Composable
private fun ColumnScope.Steps(title: Int, vararg steps: Int) {
    Text(stringResource(title), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
    steps.forEachIndexed { i, step ->
        Spacer(Modifier.height(8.dp))
        Text(
            "${i + 1}. ${stringResource(step)}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
