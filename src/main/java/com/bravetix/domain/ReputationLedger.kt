/*
 * Keeps one reputation record per player uuid and serves lookups, trade counts and a leaderboard
 * from it. restore replaces every record. recordCompletedTrade and markAntiScamReminderSeen update
 * or create a single record. Each of these changes increments revision, so a changed revision
 * marks a mutation.
 */
package com.bravetix.domain

/** Deterministic in-memory reputation store. */
class ReputationLedger {
    /**
     * A linked map keeps insertion order, so all() follows it, and the stable sort in leaderboard
     * keeps it for equal counts and names.
     */
    private val records = linkedMapOf<String, ReputationRecord>()
    var revision: Long = 0
        private set

    fun restore(loaded: Collection<ReputationRecord>) {
        records.clear()
        // If two loaded records share a uuid, the later one wins.
        loaded.forEach { records[it.playerUuid] = it }
        revision++
    }

    fun record(playerUuid: String): ReputationRecord? = records[playerUuid]

    fun completedTrades(playerUuid: String): Int = records[playerUuid]?.completedTrades ?: 0

    fun all(): List<ReputationRecord> = records.values.toList()

    fun recordCompletedTrade(playerUuid: String, playerName: String, at: Long): ReputationRecord {
        val previous = records[playerUuid]
        // An existing record keeps its reminder flag and gains one trade, so 4 becomes 5. An
        // unknown player starts at 1.
        val updated = previous?.copy(
            playerName = playerName,
            completedTrades = previous.completedTrades + 1,
            lastTradeAt = at,
        ) ?: ReputationRecord(playerUuid, playerName, completedTrades = 1, lastTradeAt = at)
        records[playerUuid] = updated
        revision++
        return updated
    }

    fun hasSeenAntiScamReminder(playerUuid: String): Boolean =
        records[playerUuid]?.antiScamReminderSeen ?: false

    /** True only the first time a player passes through the anti-scam notice. */
    fun markAntiScamReminderSeen(playerUuid: String, playerName: String): Boolean {
        val previous = records[playerUuid]
        // A repeat call changes nothing and leaves revision as it is. A missing record goes on to
        // be created.
        if (previous?.antiScamReminderSeen == true) return false

        records[playerUuid] = previous?.copy(
            playerName = playerName,
            antiScamReminderSeen = true,
        ) ?: ReputationRecord(
            playerUuid = playerUuid,
            playerName = playerName,
            antiScamReminderSeen = true,
        )
        revision++
        return true
    }

    /** Highest completed-trade counts first, name as deterministic tie-breaker. */
    fun leaderboard(limit: Int): List<ReputationRecord> = records.values
        .filter { it.completedTrades > 0 }
        .sortedWith(
            compareByDescending<ReputationRecord> { it.completedTrades }
                .thenBy { it.playerName },
        )
        .take(limit)
}
