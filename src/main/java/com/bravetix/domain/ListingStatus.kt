package com.bravetix.domain

/**
 * Lifecycle state of a [Listing]. Only [ACTIVE] counts as open.
 */
enum class ListingStatus {
    ACTIVE,
    CANCELLED,
    EXPIRED,
    FULFILLED,
    INVALIDATED;

    /**
     * Any status but ACTIVE makes isActiveAt and isExpiredAt false, whatever the time.
     */
    val isOpen: Boolean get() = this == ACTIVE
}
