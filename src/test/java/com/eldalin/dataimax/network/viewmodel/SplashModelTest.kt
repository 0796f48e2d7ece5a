/*
 * Checks SplashModel end to end against the stub backend. A PushClient connects with the device's
 * MAC so the backend accepts a bind. The model's lookup must then return that bind's brand id and
 * name, and a failure for a MAC that was never bound. The second test pins that isOk accepts
 * status 200 only, including when the field is missing.
 */
package com.eldalin.dataimax.network.viewmodel

import com.eldalin.dataimax.StubBackend
import com.eldalin.dataimax.await
import com.eldalin.dataimax.network.entity.MacBindResponse
import com.eldalin.dataimax.push.PushClient
import com.eldalin.dataimax.utils.SystemUtil
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SplashModelTest {

    @Test
    fun looksUpTheBrandBoundToTheMac() {
        StubBackend.start()
        val mac = SystemUtil.getMacAddress()
        // The backend refuses to bind a MAC that has no live connection, so the device must
        // connect first. The push listener ignores everything.
        val device = PushClient("push.example", 9000) { _, _ -> }
        device.connect()
        try {
            // Retried inside await because the connection and its init handshake finish
            // asynchronously; until then the bind command answers with an error.
            await { StubBackend.command("bind $mac 42 Shop").startsWith("bound") }
        } finally {
            device.close()
        }

        val model = SplashModel(RuntimeEnvironment.getApplication())
        val results = mutableListOf<Result<MacBindResponse.Data>>()
        // observeForever needs no lifecycle owner, so each posted Result is collected in order.
        model.resultLiveData.observeForever { results.add(it) }
        model.refreshParam(mac)
        await { results.size == 1 }
        assertEquals(42L, results[0].getOrThrow().brandId)
        assertEquals("Shop", results[0].getOrThrow().name)

        // This MAC was never bound, so the backend answers with status 404 and the Result must be
        // a failure.
        model.refreshParam("00:00:00:00:00:00")
        await { results.size == 2 }
        assertTrue(results[1].isFailure)
    }

    @Test
    fun onlyStatus200IsOk() {
        assertTrue(Gson().fromJson("""{"status":200}""", MacBindResponse::class.java).isOk())
        assertFalse(Gson().fromJson("""{"status":404}""", MacBindResponse::class.java).isOk())
        // A body with no status field must not count as OK either.
        assertFalse(Gson().fromJson("""{"message":"no status"}""", MacBindResponse::class.java).isOk())
    }
}
