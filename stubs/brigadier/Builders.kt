// Stand-in for Brigadier's node builders (see Dispatcher.kt).
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode
import java.util.function.Predicate

/** Common builder: children, command and requirement. */
abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    /**
     * A plain list keeps a second child with the same name as a separate entry, unlike Brigadier,
     * whose node merges it into the existing child.
     */
    protected val arguments = mutableListOf<CommandNode<S>>()
    protected var command: Command<S>? = null
    protected var requirement: Predicate<S> = Predicate { true }

    protected abstract fun getThis(): T

    fun then(argument: ArgumentBuilder<S, *>): T = getThis().also { arguments += argument.build() }

    fun executes(command: Command<S>): T = getThis().also { this.command = command }

    fun requires(requirement: Predicate<S>): T = getThis().also { this.requirement = requirement }

    abstract fun build(): CommandNode<S>
}

/** Builds a literal node. */
class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this

    override fun build(): CommandNode<S> =
        LiteralCommandNode(literal, command, requirement).also { it.children += arguments }
}

/** Builds an argument node. */
class RequiredArgumentBuilder<S, T>(private val name: String, private val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    private var suggestions: SuggestionProvider<S>? = null

    override fun getThis() = this

    fun suggests(provider: SuggestionProvider<S>): RequiredArgumentBuilder<S, T> = also { suggestions = provider }

    override fun build(): CommandNode<S> =
        ArgumentCommandNode(name, type, suggestions, command, requirement).also { it.children += arguments }
}
