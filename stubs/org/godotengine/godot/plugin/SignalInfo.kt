// Stand-in for the Godot engine's signal declaration.
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
