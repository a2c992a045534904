// Stand-in for Brigadier, the command library: a small working dispatcher written from the calls
// this mod and the host console make. It parses a typed line against the registered tree (a
// literal child wins over arguments, the line must be consumed whole), runs the command, and lists
// suggestions for the last, partly typed argument.
package com.mojang.brigadier

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode

/** What a command node runs. */
fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

/** The command tree and its parser. */
class CommandDispatcher<S> {
    private val root = CommandNode.root<S>()

    /** Adds a top-level command. */
    fun register(command: LiteralArgumentBuilder<S>): CommandNode<S> = command.build().also { root.children += it }

    /** Runs [input] (no leading slash) for [source]; throws [CommandSyntaxException] when it does not parse. */
    fun execute(input: String, source: S): Int {
        val (node, arguments) = parse(root, input, 0, source, emptyMap())
        return node.command!!.run(CommandContext(source, arguments))
    }

    /** Suggestions for the last word of [input], which may be partly typed or empty. */
    fun getCompletionSuggestions(input: String, source: S): List<String> =
        LinkedHashSet<String>().also { suggest(root, input, 0, source, emptyMap(), it) }.toList()

    private fun parse(
        node: CommandNode<S>,
        input: String,
        pos: Int,
        source: S,
        arguments: Map<String, Any>,
    ): Pair<CommandNode<S>, Map<String, Any>> {
        if (pos == input.length) {
            if (node.command != null) return node to arguments
            throw CommandSyntaxException("Unknown or incomplete command", input, pos)
        }
        val start = wordStart(node, input, pos) ?: throw CommandSyntaxException("Expected a space to end the argument", input, pos)
        // The error that got furthest into the line explains best why nothing matched.
        var error: CommandSyntaxException? = null
        for (child in relevant(node, input, start, source)) {
            try {
                val reader = StringReader(input, start)
                val value = child.parse(reader)
                return parse(child, input, reader.cursor, source, if (value == null) arguments else arguments + (child.name to value))
            } catch (e: CommandSyntaxException) {
                if (error == null || e.cursor > error.cursor) error = e
            }
        }
        throw error ?: CommandSyntaxException("Unknown command", input, start)
    }

    private fun suggest(node: CommandNode<S>, input: String, pos: Int, source: S, arguments: Map<String, Any>, out: MutableSet<String>) {
        val start = wordStart(node, input, pos) ?: return
        if (input.indexOf(' ', start) >= 0) {
            for (child in relevant(node, input, start, source)) {
                try {
                    val reader = StringReader(input, start)
                    val value = child.parse(reader)
                    suggest(child, input, reader.cursor, source, if (value == null) arguments else arguments + (child.name to value), out)
                } catch (_: CommandSyntaxException) {
                    // This branch does not fit what is typed, so it suggests nothing.
                }
            }
            return
        }
        val typed = input.substring(start)
        for (child in node.children.filter { it.requirement.test(source) }) {
            when (child) {
                is LiteralCommandNode -> if (child.name.startsWith(typed, ignoreCase = true)) out += child.name
                is ArgumentCommandNode<S, *> -> child.suggestions
                    ?.getSuggestions(CommandContext(source, arguments), com.mojang.brigadier.suggestion.SuggestionsBuilder(input, start))
                    ?.join()?.list?.let(out::addAll)
            }
        }
    }

    /** Where the next word starts: right away at the root, else after one space; null when no space follows. */
    private fun wordStart(node: CommandNode<S>, input: String, pos: Int): Int? = when {
        node === root -> pos
        pos < input.length && input[pos] == ' ' -> pos + 1
        else -> null
    }

    /** The literal child naming the next word, if any; otherwise every argument child. */
    private fun relevant(node: CommandNode<S>, input: String, start: Int, source: S): List<CommandNode<S>> {
        val visible = node.children.filter { it.requirement.test(source) }
        val word = input.substring(start).substringBefore(' ')
        val literal = visible.firstOrNull { it is LiteralCommandNode && it.name == word }
        return if (literal != null) listOf(literal) else visible.filterIsInstance<ArgumentCommandNode<S, *>>()
    }
}

/** A cursor over the typed line. */
class StringReader(val string: String, var cursor: Int = 0) {
    fun canRead(): Boolean = cursor < string.length

    fun peek(): Char = string[cursor]

    val remaining: String get() = string.substring(cursor)

    fun error(message: String): CommandSyntaxException = CommandSyntaxException(message, string, cursor)

    /** Letters a-z and A-Z, digits and `_ - . +`, as many as follow. */
    fun readUnquotedString(): String {
        val start = cursor
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++
        return string.substring(start, cursor)
    }

    /** A string in double or single quotes, where a backslash escapes the quote or itself. */
    fun readQuotedString(): String {
        val quote = peek()
        cursor++
        val text = StringBuilder()
        while (canRead()) {
            val c = string[cursor++]
            when {
                c == '\\' && canRead() -> text.append(string[cursor++])
                c == quote -> return text.toString()
                else -> text.append(c)
            }
        }
        throw error("Unclosed quoted string")
    }

    /** A quoted string, or else an unquoted one. */
    fun readString(): String = when {
        canRead() && (peek() == '"' || peek() == '\'') -> readQuotedString()
        else -> readUnquotedString().ifEmpty { throw error("Expected a word") }
    }

    fun readInt(): Int {
        val start = cursor
        while (canRead() && (peek().isDigit() || peek() == '-')) cursor++
        val text = string.substring(start, cursor)
        return text.toIntOrNull() ?: run {
            cursor = start
            throw error(if (text.isEmpty()) "Expected a whole number" else "'$text' is not a whole number")
        }
    }

    fun readBoolean(): Boolean {
        val start = cursor
        return when (val word = readUnquotedString()) {
            "true" -> true
            "false" -> false
            else -> {
                cursor = start
                throw error("Expected true or false, found '$word'")
            }
        }
    }

    companion object {
        fun isAllowedInUnquotedString(c: Char): Boolean =
            c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z' || c == '_' || c == '-' || c == '.' || c == '+'
    }
}
