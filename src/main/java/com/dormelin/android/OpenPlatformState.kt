package com.dormelin.android

// Shared runtime store of which platforms are open. Holds the last-offered value plus the
// currently-applied value; applying is decided separately by [apply].
class OpenPlatformState(private val supported: Set<String>, private val fallback: Set<String>) {
    /**
     * Starts from the bundled fallback until a server value is offered.
     */
    var latest: Set<String> = merge(null, supported, fallback)
        private set

    @Volatile
    var applied: Set<String> = latest
        private set

    // Record the newly-fetched value (or null when none is known).
    fun offer(server: Set<String>?) {
        latest = merge(server, supported, fallback)
    }

    // Unless [locked], promote the latest value to applied. Returns true when the applied set changed.
    fun apply(locked: Boolean): Boolean {
        // While locked, applied stays put; a later unlocked apply promotes the pending latest.
        if (locked || latest == applied) return false
        applied = latest
        return true
    }

    // Server set clipped to supported; a null server set falls back to the bundled set.
    companion object {
        val serverKeys: Set<String> get() = GameCatalog.allPlatforms(GameBusiness.HOLDEM).map { it.key }.toSet()

        /**
         * With supported {wpk,aa}, fallback {wpk} and serverKeys {wpk}, server {aa} gives {},
         * because the server closed wpk and cannot decide aa.
         */
        fun merge(server: Set<String>?, supported: Set<String>, fallback: Set<String>): Set<String> {
            val local = fallback intersect supported
            if (server == null) return local
            // The server decides only keys it knows about; local keys outside that range are kept as bundled.
            return (server intersect supported intersect serverKeys) + (local - serverKeys)
        }
    }
}
