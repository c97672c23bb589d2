package com.dorrovio

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactNativeFlipperTest {

    // Callers invoke it unchanged, before React Native has an instance manager; it starts nothing
    @Test
    fun initializeFlipperIsANoOp() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        ReactNativeFlipper.initializeFlipper(application, null)
        // Robolectric records started activities and services; null for both means nothing
        // started.
        assertNull(shadowOf(application).nextStartedActivity)
        assertNull(shadowOf(application).nextStartedService)
    }
}
