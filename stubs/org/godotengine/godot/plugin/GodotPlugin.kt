// Stand-in for the Godot engine's plugin base class, with only the members the plugin uses.
package org.godotengine.godot.plugin

import android.app.Activity
import android.util.Log

import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    val activity: Activity? get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    /** Passes on, from any thread, only a declared signal given as many arguments as declared. */
    protected fun emitSignal(signalName: String, vararg signalArgs: Any?) {
        val info = getPluginSignals().find { it.name == signalName }
        // Unlike Godot, this stub never checks each argument's type against the declared one.
        if (info == null || info.paramTypes.size != signalArgs.size) {
            Log.w("GodotPlugin", "signal $signalName with ${signalArgs.size} arguments is not declared")
            return
        }
        godot.onSignal(signalName, signalArgs)
    }
}
