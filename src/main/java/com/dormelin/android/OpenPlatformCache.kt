package com.dormelin.android

// Local store for the last-fetched open set, keyed by server base.
interface OpenPlatformCache {
    // Last open set for [base], or null when none is stored.
    fun read(base: String): Set<String>?
    fun write(base: String, keys: Set<String>)
}
