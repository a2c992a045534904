// Stand-in for Brigadier's suggestion classes (see Dispatcher.kt).
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

/** Supplies suggestions for an argument. */
fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}

/** Collects suggestions for the word that starts at [start] in [input]. */
class SuggestionsBuilder(val input: String, val start: Int) {
    private val result = mutableListOf<String>()

    /** What is typed of the word so far. */
    val remaining: String get() = input.substring(start)

    fun suggest(text: String): SuggestionsBuilder = also { result += text }

    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(Suggestions(result.toList()))
}

/** The suggested words. */
class Suggestions(val list: List<String>)
