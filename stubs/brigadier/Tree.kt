// Stand-in for Brigadier's command tree nodes (see Dispatcher.kt).
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import java.util.function.Predicate

/** A node: its children, the command it runs when the line ends here, and who may see it. */
abstract class CommandNode<S>(val name: String, val command: Command<S>?, val requirement: Predicate<S>) {
    val children = mutableListOf<CommandNode<S>>()

    /** Reads this node's word; an argument's value, or null for a literal. */
    abstract fun parse(reader: StringReader): Any?

    companion object {
        fun <S> root(): CommandNode<S> = LiteralCommandNode("", null) { true }
    }
}

/** A fixed word. */
class LiteralCommandNode<S>(name: String, command: Command<S>?, requirement: Predicate<S>) :
    CommandNode<S>(name, command, requirement) {
    override fun parse(reader: StringReader): Any? {
        val end = reader.cursor + name.length
        if (!reader.remaining.startsWith(name) || (end < reader.string.length && reader.string[end] != ' ')) {
            throw reader.error("Unknown command")
        }
        reader.cursor = end
        return null
    }
}

/** A typed value with an optional suggestion provider. */
class ArgumentCommandNode<S, T>(
    name: String,
    val type: ArgumentType<T>,
    val suggestions: SuggestionProvider<S>?,
    command: Command<S>?,
    requirement: Predicate<S>,
) : CommandNode<S>(name, command, requirement) {
    override fun parse(reader: StringReader): Any? = type.parse(reader)
}
