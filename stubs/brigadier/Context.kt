// Stand-in for Brigadier's command context (see Dispatcher.kt).
package com.mojang.brigadier.context

/** The source running a command and the arguments parsed so far. */
class CommandContext<S>(val source: S, private val arguments: Map<String, Any>) {
    /** The named argument; throws when the command ended before it. */
    fun getArgument(name: String): Any = arguments[name] ?: throw IllegalArgumentException("No argument '$name' on this command")
}
