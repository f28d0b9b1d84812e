/*
 * Runs the single activity that hosts the Compose UI: onCreate attaches the update checker,
 * touches the lazily built view model, then sets themed content. The view model's recording flow
 * drives the keep-screen-on window flag in observeRecording, which suspends for as long as it
 * collects. Track sharing fetches a link from the view model and goes through shareText, which
 * builds the text, opens a chooser and turns any non-cancellation failure into a short toast.
 */
package com.elnedex.ridediary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelLazy
import com.elnedex.ridediary.ui.RideDiaryViewModel
import com.elnedex.ridediary.ui.theme.RideDiaryTheme
import com.elnedex.ridediary.update.UpdateChecker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

/**
 * The start: builds the view model through the activity's own store, default factory and extras,
 * and shows [MainActivityOnCreateContent] inside [RideDiaryTheme].
 */
class MainActivity : ComponentActivity() {
    /**
     * ViewModelLazy builds the view model on first read from the given store, factory and extras,
     * then returns that same instance on later reads.
     */
    val viewModel: RideDiaryViewModel by ViewModelLazy(
        RideDiaryViewModel::class,
        ActivityViewModelStore(this),
        ActivityViewModelFactory(this),
        ActivityViewModelExtras(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binds the update check to the app's prefs, so it reads its URL setting.
        UpdateChecker.attach(this)
        // Created before the first onResume, so the lifecycle callbacks its init registers see it.
        viewModel
        setContent {
            RideDiaryTheme {
                // MainActivityOnCreateContent is constructed with the activity and then invoked,
                // so its content is composed inside the theme.
                MainActivityOnCreateContent(this)()
            }
        }
    }

    /** Keeps the screen on while a ride is being recorded (the recorder runs the foreground service). */
    suspend fun observeRecording() {
        // A null track clears the flag just like one that is not recording; repeated emissions
        // simply set the same flag again.
        viewModel.currentRecordingTrack.collect { track ->
            if (track?.isRecording == true) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /** Shares a published track: fetches its share link, then opens the system share sheet. */
    suspend fun selectTrack(trackId: String, title: String?, context: Context) = shareText(context, "分享路线") {
        val link = viewModel.getShareLink(trackId)
        (title?.takeIf { it.isNotBlank() }?.let { it + "\n" } ?: "") + "点击查看路线：" + link
    }

    /** Shares a route guide through [ShareGuideCoroutine]. */
    suspend fun selectGuide(guideId: String, snippet: String, context: Context) = coroutineScope {
        ShareGuideCoroutine(this@MainActivity, guideId, snippet, context).invoke(this)
    }
}

/**
 * Builds the text (fetching its link suspends), then opens the system share sheet under
 * [chooserTitle]. A failure in either step is shown as a short message.
 */
internal suspend fun shareText(context: Context, chooserTitle: String, buildText: suspend () -> String) {
    try {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, buildText())
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show()
    }
}
