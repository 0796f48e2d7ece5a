/*
 * Runs PushService under Robolectric against the stub backend. Creating the service must connect
 * to the push server and announce the device MAC in an init packet. A bind typed into the backend
 * must then arrive as a PushContent event on EventBus. The test class is itself the subscriber and
 * collects events in a blocking queue.
 */
package com.eldalin.dataimax.push

import com.eldalin.dataimax.StubBackend
import com.eldalin.dataimax.await
import com.eldalin.dataimax.utils.SystemUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    /**
     * A thread-safe blocking queue lets poll wait for an event posted from any thread.
     */
    private val received = LinkedBlockingQueue<PushContent>()

    @Subscribe
    fun onPush(content: PushContent) {
        received.add(content)
    }

    @Test
    fun connectsWithTheMacAndPostsPushesOnEventBus() {
        StubBackend.start()
        val mac = SystemUtil.getMacAddress()
        // Output lines are counted before the service starts, so only this connection's init line
        // can match.
        val from = StubBackend.lineCount
        val controller = Robolectric.buildService(PushService::class.java).create()
        // onBind is called directly; the binder is used only to read the connection state.
        val binder = controller.get().onBind(null) as PushService.ServiceBinder
        // Waits on the client's log output; await also turns the looper so main-thread work can
        // run.
        await { ShadowLog.getLogsForTag(PushClient.TAG).any { it.msg == "onConnected" } }
        assertTrue(binder.isPushServerConnected)
        StubBackend.awaitLine(from) { it.contains("deviceID=$mac") && it.contains("buss=imaxClientInit") }

        // Registered only after connecting, so the first event collected is the bind push.
        EventBus.getDefault().register(this)
        try {
            assertTrue(StubBackend.command("bind $mac 7 Stall").startsWith("bound"))
            // poll returns null after 10 s, which the !! turns into a failing
            // NullPointerException.
            val push = received.poll(10, TimeUnit.SECONDS)!!
            assertEquals(1, push.type)
            assertTrue(push.bind)
            assertEquals(7L, push.data.brandId)
        } finally {
            // Done in finally so neither this subscriber nor the running service outlives the
            // test.
            EventBus.getDefault().unregister(this)
            controller.destroy()
        }
    }
}
