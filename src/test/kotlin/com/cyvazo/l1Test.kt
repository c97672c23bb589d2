/*
 * Runs under Robolectric so that a real application context exists, which v3.a receives before
 * each test. One test checks l1's results against fixed strings and against values the test reads
 * from Build, TimeZone and Locale. The other checks three results before and after l.a gets a
 * Framework.
 */
package com.cyvazo

import android.os.Build
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class l1Test {

    @Before
    fun start() {
        v3.a(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun factsComeFromTheRunningApp() {
        assertEquals("com.dorrovio", l1.o())
        assertEquals("1.0", l1.d())
        assertEquals("1", l1.f())
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", l1.g())
        assertEquals("VANILLA_ICE_CREAM 35", l1.i())
        assertEquals(Build.VERSION.RELEASE, l1.k())
        assertEquals(TimeZone.getDefault().id, l1.m())
        assertEquals(Locale.getDefault().language, l1.n())
        // The installation id is made once and then kept
        assertTrue(l1.l().isNotEmpty())
        assertEquals(l1.l(), l1.l())
    }

    @Test
    fun frameworkFactsAreDashesUntilAWrapperSetsThem() {
        // Null both before and after, so the test starts from the unset case and leaves no
        // Framework behind for other tests.
        l.a(null)
        assertEquals(listOf("-", "-", "-"), listOf(l1.h(), l1.j(), l1.p()))
        l.a(l.Framework("flutter", "3.0.0", "1.2.0"))
        // The Framework's second argument comes back from p and its third from j.
        assertEquals(listOf("flutter", "1.2.0", "3.0.0"), listOf(l1.h(), l1.j(), l1.p()))
        l.a(null)
    }
}
