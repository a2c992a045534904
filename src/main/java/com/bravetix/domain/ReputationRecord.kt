package com.bravetix.domain

/** Completed-trade reputation of a single player. */
data class ReputationRecord(
    val playerUuid: String,
    val playerName: String,
    val completedTrades: Int = 0,
    val lastTradeAt: Long? = null,
    val antiScamReminderSeen: Boolean = false,
)
