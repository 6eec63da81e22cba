/*
 * Unit checks of UpdatePolicy's origin and digest rules, and of UpdateThrottle driven by an
 * injected clock and an in-memory MapStore.
 */
package com.lorvabex.zero27apps.update

import com.lorvabex.zero27apps.MapStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {

    @Test fun policyTrustsOnlyTheInstanceOriginOverHttps() {
        val base = "https://a.example"
        // An explicit default port 443 still counts as the same origin, while 8443 does not.
        assertTrue(UpdatePolicy.trustedUrl("https://a.example:443/app.apk", base, debug = false))
        assertFalse(UpdatePolicy.trustedUrl("https://b.example/app.apk", base, debug = false))
        assertFalse(UpdatePolicy.trustedUrl("https://a.example:8443/app.apk", base, debug = false))
        assertFalse(UpdatePolicy.trustedUrl("http://a.example/app.apk", base, debug = false))
        // In debug, plain http to another host is accepted.
        assertTrue(UpdatePolicy.trustedUrl("http://192.168.1.5:9000/app.apk", base, debug = true))
        assertTrue(UpdatePolicy.validDigest("ab".repeat(32)))
        assertFalse(UpdatePolicy.validDigest("ab".repeat(31)))
    }

    @Test fun throttleWaitsSixHours() {
        var now = 1_000L
        val throttle = UpdateThrottle(MapStore(), now = { now })
        assertTrue(throttle.shouldCheck())
        throttle.markChecked()
        now += UpdateThrottle.DEFAULT_INTERVAL_MS - 1
        // One millisecond short of the interval no check is due; at exactly the interval one is
        // due.
        assertFalse(throttle.shouldCheck())
        now += 1
        assertTrue(throttle.shouldCheck())
        // shouldCheck does not record anything, so the last check is still the one marked at 1000.
        assertEquals(1_000L, throttle.lastCheckAt())
    }
}
