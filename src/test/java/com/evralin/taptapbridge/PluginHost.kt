/*
 * Base for plugin tests. Before each test it builds a fresh Activity and plugin through
 * GodotHostExample.loadPlugin, and records each signal as text in a queue. call runs bridge
 * methods, drains the main looper and empties the queue.
 */
package com.evralin.taptapbridge

import android.app.Activity
import android.os.Looper

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Loads the plugin as the engine does and keeps every signal it sends, written as `name(args)`. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHost {
    /**
     * A blocking queue, because signals may arrive from the plugin's own threads.
     */
    private val signals = LinkedBlockingQueue<String>()
    lateinit var activity: Activity
    lateinit var bridge: TapTapBridge

    @Before
    fun loadPlugin() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        bridge = GodotHostExample.loadPlugin(activity) { name, args ->
            signals.add("$name(${args.joinToString()})")
        } as TapTapBridge
    }

    /** Makes the calls, runs the main looper, and returns the signals sent so far. */
    fun call(calls: TapTapBridge.() -> Unit): List<String> {
        bridge.calls()
        shadowOf(Looper.getMainLooper()).idle()
        // poll gives null once the queue is empty, which ends the sequence; signals are removed,
        // so each call returns only new ones.
        return generateSequence { signals.poll() }.toList()
    }

    /** Waits for a signal sent from another thread after call() returned. */
    fun nextSignal(): String? = signals.poll(5, TimeUnit.SECONDS)
}
