/*
 * Runs the plugin outside the engine. A Robolectric test builds an Activity, finds the plugin
 * class through the manifest, and replays a text file of calls against its @UsedByGodot methods by
 * reflection. For each line, the text arguments are converted to the method's parameter types and
 * the method is invoked. Then the main looper is drained and new threads are joined, so every
 * signal is printed before the next line. PluginHost reuses loadPlugin, so the tests load the
 * plugin the same way.
 */
package com.evralin.taptapbridge

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper

import java.io.File

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: does the engine's part under Robolectric. It loads the plugin named in the manifest
 * and runs the calls file given by -Dcalls (one `method|arg|arg` a line, `#` lines skipped),
 * printing each return value and every signal before the next line.
 */
@RunWith(RobolectricTestRunner::class)
class GodotHostExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Gives the host package a versionName for the plugin's appVersion call to report.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "1.4.2"
        val plugin = loadPlugin(activity) { name, args -> println("  signal $name(${args.joinToString()})") }
        println("loaded plugin ${plugin.getPluginName()}")
        // Only annotated methods can be named in the file, matching what GDScript may call.
        val methods = plugin.javaClass.methods.filter { it.isAnnotationPresent(UsedByGodot::class.java) }
        // Without -Dcalls, example/calls.txt is read relative to the working directory.
        for (line in File(System.getProperty("calls") ?: "example/calls.txt").readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            // split keeps empty pieces, and an argument can never itself contain a bar.
            val parts = line.split("|")
            println("> $line")
            try {
                // Overloads are told apart only by argument count, and the first match wins; an
                // unknown call raises an error that the catch below prints.
                val method = methods.firstOrNull { it.name == parts[0] && it.parameterCount == parts.size - 1 }
                    ?: error("no call ${parts[0]} with ${parts.size - 1} arguments")
                val args = method.parameterTypes.mapIndexed { i, type -> convert(parts[i + 1], type) }
                // Snapshot of the live threads, so threads the call starts can be picked out
                // afterwards.
                val before = Thread.getAllStackTraces().keys
                val result = method.invoke(plugin, *args.toTypedArray())
                if (method.returnType != Void.TYPE) println("  = $result")
                // The first idle runs main-looper work the call posted, which may itself start
                // threads.
                shadowOf(Looper.getMainLooper()).idle()
                // Signals sent from the plugin's own threads arrive before the next line is read.
                (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach { it.join(5000) }
                // The second idle delivers what those threads posted back to the main looper.
                shadowOf(Looper.getMainLooper()).idle()
            } catch (error: Exception) {
                // Method.invoke wraps what the plugin throws in InvocationTargetException, so its
                // cause is printed; errors raised here, such as a bad number, have no cause and
                // print themselves.
                println("  error: ${error.cause ?: error}")
            }
        }
    }

    /**
     * Int and Boolean text is trimmed and parsed: toInt throws on a non-number, and
     * toBooleanStrict accepts only true or false. Any other parameter type receives the text
     * unchanged.
     */
    private fun convert(text: String, type: Class<*>): Any = when (type) {
        Int::class.javaPrimitiveType -> text.trim().toInt()
        Boolean::class.javaPrimitiveType -> text.trim().toBooleanStrict()
        else -> text
    }

    companion object {
        /** Finds the plugin class as the engine does, from the manifest's v2 meta-data entry. */
        fun loadPlugin(activity: Activity, onSignal: (String, Array<out Any?>) -> Unit): GodotPlugin {
            val metaData = activity.packageManager
                .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
            // first throws if the manifest has no v2 plugin entry; with several entries, the one
            // keySet yields first is used.
            val key = metaData.keySet().first { it.startsWith("org.godotengine.plugin.v2.") }
            // The plugin class needs a public constructor taking Godot; the stub Godot carries the
            // activity and the signal receiver.
            return Class.forName(metaData.getString(key)).getConstructor(Godot::class.java)
                .newInstance(Godot(activity, onSignal)) as GodotPlugin
        }
    }
}
