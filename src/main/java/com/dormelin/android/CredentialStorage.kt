package com.dormelin.android

/** Slot-keyed credential records. */
interface CredentialStorage {
    fun load(slot: String): Credentials?

    // Applies every change in one write; a null value removes its slot. Throws when the write fails.
    fun write(changes: Map<String, Credentials?>)
}
