/*
 * Drives the whole app inside one Robolectric test. It fires the manifest's launch intent, then
 * each round drains the intents the shadow application has recorded: started activities, stopped
 * services and started services. It builds or tears each one down through Robolectric controllers,
 * and destroys activities that are finishing. The loop advances the main looper 50 ms per round
 * until no activity is left or launch.seconds pass, then destroys whatever remains.
 */
package com.eldalin.dataimax

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The app's start under Robolectric, its host here: does what Android's activity manager does for
 * the launcher activity the manifest names, the activities and services the app starts, and the
 * main looper's clock. Run: mvn -q test -Dtest=Launcher -Dlaunch.seconds=120
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val activities = mutableListOf<ActivityController<out Activity>>()
        val services = mutableMapOf<String, ServiceController<out Service>>()
        // launch.seconds defaults to 120. It is parsed with toLong, so a non-numeric value fails
        // the test immediately.
        val end = System.nanoTime() + Duration.ofSeconds(System.getProperty("launch.seconds", "120").toLong()).toNanos()
        // Under Robolectric this only records the intent; the loop below creates the activity.
        app.startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName))
        var startId = 0
        do {
            // generateSequence stops at the first null, so each round takes every intent queued
            // since the last one, including those sent while the looper idled.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                println("Launcher: showing ${it.component!!.className}")
                // setup runs create, start, postCreate, resume and visible, as a real launch
                // would.
                activities.add(Robolectric.buildActivity(classOf<Activity>(it), it).setup())
            }
            // Stops are handled before starts. A stop for a service that was never built is
            // ignored.
            generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
            generateSequence { shadowOf(app).nextStartedService }.forEach {
                // getOrPut creates each service class once. Later start intents only call
                // onStartCommand again, with a startId that grows across all services.
                services.getOrPut(it.component!!.className) { Robolectric.buildService(classOf<Service>(it), it).create() }
                    .startCommand(0, ++startId)
            }
            // filter makes a copy first, so removing from activities inside forEach does not
            // disturb the iteration.
            activities.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); activities.remove(it) }
            // The real sleep gives background threads wall time to post their work before the
            // looper's clock is advanced.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        } while (activities.isNotEmpty() && System.nanoTime() < end)
        activities.forEach { it.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
        println("Launcher: stopped")
    }

    /**
     * Loads the class named by the intent's explicit component. An intent without a component
     * fails on the !!.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> classOf(intent: Intent) = Class.forName(intent.component!!.className) as Class<T>
}
