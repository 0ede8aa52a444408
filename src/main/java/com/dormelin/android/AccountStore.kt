/*
 * Keeps one shared credential record per endpoint, in a slot derived from the endpoint's login
 * base, and deletes the per-platform legacy slots on login and logout. Every public method that
 * touches storage runs under one companion lock, which all instances share. Login replaces the
 * record outright, while device updates only rewrite an existing record whose token matches the
 * caller's.
 */
package com.dormelin.android

/** Slot ownership for reads, login writes, device sync, and logout. */
class AccountStore(
    private val storage: CredentialStorage,
) {
    companion object {
        /**
         * This lives in the companion, so instances built over different storages still serialize
         * against each other.
         */
        private val lock = Object()
        private val platforms: List<String> = listOf("wpk", "aa")

        fun sharedSlot(endpoint: String): String =
            CredentialSlots.shared(Endpoints.loginBase(endpoint))

        fun legacySlot(endpoint: String, platform: String): String =
            CredentialSlots.legacy(platform, Endpoints.loginBase(endpoint))

        private fun legacySlots(endpoint: String): List<String> =
            platforms.map { legacySlot(endpoint, it) }
    }

    /** Shared record only; legacy records are deleted on login and logout. */
    fun load(endpoint: String): Credentials? =
        synchronized(lock) { storage.load(sharedSlot(endpoint)) }

    fun saveLogin(endpoint: String, credential: Credentials) {
        synchronized(lock) {
            // Each platform must be one of the known keys, and a failed check throws
            // IllegalArgumentException before anything is written.
            require(credential.platforms.all(platforms::contains))
            require(credential.boundMachineID == null)
            require(credential.token.isNotBlank())
            // Null values mark slots to delete, so removing the legacy slots and storing the new
            // shared record happen in one write call.
            val deleted = legacySlots(endpoint).associateWith { null }
            storage.write(deleted + (sharedSlot(endpoint) to credential))
        }
    }

    fun updateDevices(
        endpoint: String,
        token: String,
        machineID: String,
        devices: AccountDevices,
    ): Boolean {
        require(machineID.isNotBlank())
        // A machine absent from the device list loses its binding and all its platforms, while a
        // listed machine is bound and keeps its platforms.
        val authorized = devices.contains(machineID)
        return saveDeviceBinding(
            endpoint = endpoint,
            token = token,
            boundMachineID = machineID.takeIf { authorized },
            dropPlatforms = !authorized,
        )
    }

    fun clearDeviceBinding(endpoint: String, token: String): Boolean =
        saveDeviceBinding(
            endpoint = endpoint,
            token = token,
            boundMachineID = null,
            dropPlatforms = false,
        )

    private fun saveDeviceBinding(
        endpoint: String,
        token: String,
        boundMachineID: String?,
        dropPlatforms: Boolean,
    ): Boolean = synchronized(lock) {
        require(boundMachineID == null || boundMachineID.isNotBlank())
        val slot = sharedSlot(endpoint)
        val current = storage.load(slot) ?: return@synchronized false
        // A different token means the record belongs to another login, so nothing is written and
        // false is returned.
        if (current.token != token) return@synchronized false
        val platforms = if (dropPlatforms) emptySet() else current.platforms
        storage.write(mapOf(slot to current.copy(
            platforms = platforms,
            boundMachineID = boundMachineID,
        )))
        true
    }

    /** Clears shared and legacy records. When expectedToken is present, the current record must match it. */
    fun clear(endpoint: String, expectedToken: String? = null): Boolean =
        synchronized(lock) {
            if (expectedToken != null) {
                val current = storage.load(sharedSlot(endpoint))
                // A missing record also returns false here, since a null record never matches a
                // non-null expected token.
                if (current?.token != expectedToken) return@synchronized false
            }
            storage.write((legacySlots(endpoint) + sharedSlot(endpoint)).associateWith { null })
            true
        }
}
