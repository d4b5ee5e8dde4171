/*
 * Tests how ApkPicker chooses an APK by the device's ABI list, and how SpeedMeter derives a rate
 * from byte totals at nanosecond times.
 */
package com.elmeza.core.install

import com.elmeza.core.model.ArtifactKind
import com.elmeza.core.model.Asset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApkPickerAndSpeedTest {
    private fun apk(name: String) = Asset(name, "u/$name", kind = ArtifactKind.APK)

    @Test
    fun pickFollowsTheDeviceAbiOrderThenTheUniversalApk() {
        val assets = listOf(
            Asset("app-arm64-v8a.zip", "u"), apk("app-x86_64.apk"), apk("app-x86.apk"),
            apk("app-armeabi-v7a.apk"), apk("app-aarch64.apk"), apk("app-universal.apk"),
        )
        // Only APK assets count, and the aarch64 name matches arm64-v8a, the first ABI.
        assertEquals("app-aarch64.apk", ApkPicker.pick(assets, listOf("arm64-v8a", "armeabi-v7a"))?.name)
        assertEquals("app-x86.apk", ApkPicker.pick(assets, listOf("x86"))?.name)
        assertEquals("app-x86_64.apk", ApkPicker.pick(assets, listOf("x86_64", "x86"))?.name)
        assertEquals("app-universal.apk", ApkPicker.pick(assets, listOf("riscv64"))?.name)
        // Left with the armeabi-v7a and universal APKs, the second ABI wins over the universal
        // one.
        assertEquals("app-armeabi-v7a.apk", ApkPicker.pick(assets.drop(3).minus(assets[4]), listOf("arm64-v8a", "armeabi-v7a"))?.name)
        // With no matching ABI and no universal APK, the result is null.
        assertNull(ApkPicker.pick(listOf(apk("app-x86_64.apk")), listOf("arm64-v8a")))
        assertNull(ApkPicker.pick(listOf(Asset("a.exe", "u", kind = ArtifactKind.WINDOWS)), listOf("x86_64")))
    }

    @Test
    fun speedMeterWaitsForAFullSecondSmoothsAndDropsToZeroAfterTwoIdleWindows() {
        val s = 1_000_000_000L
        val m = SpeedMeter()
        assertEquals(0L, m.sample(100, 0))
        // Before a full second has passed the meter returns null; at one second, 1000 new bytes
        // give 1000.
        assertNull(m.sample(5_000, s / 2))
        assertEquals(1000L, m.sample(1_100, s))
        // The raw rate of 2000 bytes per second is smoothed to 1200. The jump to 100 MiB also
        // leaves 1200, and the rate drops to zero only on the second idle second.
        assertEquals(1200L, m.sample(3_100, 2 * s))
        assertEquals(1200L, m.sample(100 * 1024 * 1024L, 3 * s))
        assertEquals(1200L, m.sample(100 * 1024 * 1024L, 4 * s))
        assertEquals(0L, m.sample(100 * 1024 * 1024L, 5 * s))
    }
}
