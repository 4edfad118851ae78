// Stand-in for the Godot engine, which can't be had here: it holds the host's Activity and the
// receiver that gets every signal a plugin emits.
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity?, val onSignal: (String, Array<out Any?>) -> Unit)
