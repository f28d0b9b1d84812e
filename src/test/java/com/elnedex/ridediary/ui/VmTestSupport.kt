package com.elnedex.ridediary.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.net.RideDiaryApiClient
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The app's own Application, with its base-URL setting pointed at [baseUrl] before the view model starts. */
fun newViewModel(baseUrl: String): RideDiaryViewModel {
    val app = ApplicationProvider.getApplicationContext<Application>()
    RideDiaryApiClient(app).baseUrl = baseUrl
    return RideDiaryViewModel(app)
}

/** Runs the main looper (where viewModelScope lives) until [condition] holds; network and Room work on other threads. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}
