// Stand-in for the Godot engine's mark on a plugin method that GDScript calls.
package org.godotengine.godot.plugin

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UsedByGodot
