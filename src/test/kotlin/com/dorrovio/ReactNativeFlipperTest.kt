package com.dorrovio

import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReactNativeFlipperTest {

    // Callers invoke it unchanged, before React Native has an instance manager
    @Test
    fun initializeFlipperIsANoOp() {
        ReactNativeFlipper.initializeFlipper(ApplicationProvider.getApplicationContext(), null)
    }
}
