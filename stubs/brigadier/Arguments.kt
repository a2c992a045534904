// Stand-in for Brigadier's argument types (see Dispatcher.kt).
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

/** Reads one value from the typed line. */
fun interface ArgumentType<T> {
    fun parse(reader: StringReader): T
}

/** Strings: one unquoted word, a word or quoted string, or the rest of the line. */
class StringArgumentType private constructor(private val read: (StringReader) -> String) : ArgumentType<String> {
    override fun parse(reader: StringReader): String = read(reader)

    companion object {
        fun word() = StringArgumentType { it.readUnquotedString().ifEmpty { throw it.error("Expected a word") } }

        fun string() = StringArgumentType { it.readString() }

        fun greedyString() = StringArgumentType { reader -> reader.remaining.also { reader.cursor = reader.string.length } }

        /** The named argument; throws when the command ended before it. */
        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name) as String
    }
}

/** Whole numbers within [min]..[max]. */
class IntegerArgumentType private constructor(private val min: Int, private val max: Int) : ArgumentType<Int> {
    override fun parse(reader: StringReader): Int {
        val start = reader.cursor
        val value = reader.readInt()
        if (value < min || value > max) {
            reader.cursor = start
            throw reader.error(if (value < min) "$value is below the minimum of $min" else "$value is above the maximum of $max")
        }
        return value
    }

    companion object {
        fun integer(min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE) = IntegerArgumentType(min, max)

        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name) as Int
    }
}

/** `true` or `false`. */
class BoolArgumentType private constructor() : ArgumentType<Boolean> {
    override fun parse(reader: StringReader): Boolean = reader.readBoolean()

    companion object {
        fun bool() = BoolArgumentType()

        fun getBool(context: CommandContext<*>, name: String): Boolean = context.getArgument(name) as Boolean
    }
}
