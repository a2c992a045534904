// Stand-in for Brigadier's syntax error (see Dispatcher.kt).
package com.mojang.brigadier.exceptions

/** A line that does not parse, or a command that cannot run for this source; [cursor] is where it failed. */
class CommandSyntaxException(rawMessage: String, input: String? = null, val cursor: Int = -1) :
    Exception(if (input == null || cursor <= 0) rawMessage else "$rawMessage, after: ${input.take(cursor)}")
