/*
 * Loads and saves one resume point per endpoint and pairing.
 */
package com.dormelin.android

interface DdzSessionStorage {
    fun load(endpoint: String, pairing: String): DdzResumePoint?
    fun save(endpoint: String, pairing: String, point: DdzResumePoint)
}
