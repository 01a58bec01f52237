/*
 * Shows a scrollable screen of fixed example addresses grouped under board, pin and user headings,
 * each drawn by url_comp as a tappable card. A tap writes that address into HomeController.input
 * and pops this screen off the navigator's back stack. Inside the block handed to cor, it then
 * waits one second and calls HomeController.onStartClick with a context captured during
 * composition. The screen keeps no state of its own beyond scrolling, so its whole effect goes
 * through HomeController state that outlives it, in the order: set input, navigate back, then
 * start.
 */
package io.norlero.pinboarddownloader.ui_production.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ramcosta.composedestinations.navigation.DestinationsNavigator
import io.norlero.pinboarddownloader.ui.old_theme.AppTheme
import io.norlero.pinboarddownloader.ui_production.base_comps.SectionCard
import io.norlero.pinboarddownloader.ui_production.controller.HomeController
import io.norlero.pinboarddownloader.utils.cor
import kotlinx.coroutines.delay

@Composable
fun examplespage(  navigator: DestinationsNavigator, ) {
    // The remembered scroll state keeps the position across recompositions and lets the list
    // scroll when it is taller than the screen.
    val scroll  = rememberScrollState()
    // The safeDrawing insets arrive as innerPadding and are applied before the extra 16 dp, so the
    // cards stay clear of system bars and cutouts.
    Scaffold(Modifier.fillMaxSize(),containerColor = AppTheme.extraColors.color_screen_back,contentWindowInsets = WindowInsets.safeDrawing) { innerPadding ->
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(innerPadding).padding( horizontal = 16.dp,vertical = 16.dp,),horizontalAlignment = Alignment.CenterHorizontally) {
            // A fixed 60 dp gap sits above the first heading, on top of the inset and 16 dp
            // padding.
            Spacer(Modifier.height(60.dp))
            Text(text = "Board example links:", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Start))
            Spacer(Modifier.height(16.dp))
            // Each card gets the navigator so it can leave this screen itself, and its string
            // serves as both the shown label and the value put into the input.
            url_comp(navigator, "https://www.pinterest.com/sampleuser/mobile-wallpaper/")
            Spacer(Modifier.height(8.dp))
            url_comp(navigator, "https://www.pinterest.com/sampleshop/inspired-by-animals-nature/")
            Spacer(Modifier.height(8.dp))
            url_comp(navigator, "https://www.pinterest.com/sampleblog/design/")
            Spacer(Modifier.height(16.dp))
            Divider()
            Spacer(Modifier.height(16.dp))

            Text(text = "Pin example links:", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Start))
            Spacer(Modifier.height(16.dp))

            url_comp(navigator, "https://www.pinterest.com/pin/490610953173741122/")
            Spacer(Modifier.height(8.dp))
            url_comp(navigator, "https://www.pinterest.com/pin/490610953173897055/")
            Spacer(Modifier.height(16.dp))
            Divider()
            Spacer(Modifier.height(16.dp))

            Text(text = "User example links:", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Start))
            Spacer(Modifier.height(16.dp))
            url_comp(navigator, "https://www.pinterest.com/sampletrends/")
            Spacer(Modifier.height(8.dp))
            url_comp(navigator, "https://www.pinterest.com/SampleNature/")
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
fun url_comp( navigator: DestinationsNavigator,url : String){

    // The context must be read here during composition, because a composition local cannot be read
    // inside the click lambda.
    val context = LocalContext.current

SectionCard(

    Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 16.dp).clickable {
                // Put the link into the home input, go back, then start the download after a short pause
                HomeController.input.value = url
                // The screen is popped before the start call is scheduled, so onStartClick runs
                // once this screen has been left.
                navigator.popBackStack()
                cor {
                    // The wait is a fixed 1000 ms from the tap and is not tied to when the back
                    // transition actually ends.
                    delay(1_000)

                    HomeController.onStartClick(context )

                }

            },
     ){
        // The raw address is shown, so the text on the card is exactly what gets written into the
        // input.
        Text(text = url, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.Start))

    }

}
