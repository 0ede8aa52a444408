/*
 * Checks CredentialStore slot writes on the Robolectric application, the expiry and binding rules
 * of Credentials, and how account and pairing-code slots are keyed. Each store access builds a new
 * CredentialStore, so only what was persisted passes from one step to the next.
 */
package com.dormelin.android

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountStorageTest {
    private val store get() = CredentialStore(RuntimeEnvironment.getApplication())

    @Test
    fun oneWriteReplacesAndRemovesSlotsTogetherAndReadsBack() {
        // Seeds two slots so the next write can be seen to leave one of them alone.
        store.write(mapOf("legacy" to Credentials("old", ""), "other" to Credentials("keep", "")))
        val login = Credentials("token", "user@example.com", setOf("wpk", "aa"), "machine", 1_700_000_000)
        // A null value deletes its slot in the same write that stores the new record.
        store.write(mapOf("legacy" to null, "shared" to login))
        assertNull(store.load("legacy"))
        assertEquals(login, store.load("shared"))
        assertEquals("keep", store.load("other")?.token)
        store.clear("shared")
        assertNull(store.load("shared"))
    }

    @Test
    fun expiryAndBindingDecideWhatARecordAllows() {
        val now = 1_700_000_000_000
        // The expiry is in seconds while now is in milliseconds, so 1_700_000_000 seconds equals
        // now exactly.
        val bound = Credentials("token", "a", setOf("wpk"), "machine", now / 1000)
        // A record counts as expired once now reaches the expiry: equal counts, and one
        // millisecond earlier does not.
        assertTrue(bound.expired(now))
        assertFalse(bound.expired(now - 1))
        assertFalse(bound.copy(expiry = null).expired(now))
        assertTrue(bound.boundTo("machine"))
        assertFalse(bound.boundTo("other"))
        assertTrue(bound.isBound("wpk"))
        assertFalse(bound.isBound("aa"))
        // A platform in the set is not enough without a bound machine id.
        assertFalse(bound.copy(boundMachineID = null).isBound("wpk"))
    }

    @Test
    fun accountSlotsFollowTheLoginAddressWhichIsBlankInThisBuild() {
        // Endpoints.loginBase refuses every address, so the account store refuses too and its
        // callers read that as no account.
        assertThrows(IllegalArgumentException::class.java) {
            AccountStore(store).load("wss://api.service.example/api/v1/ws/holdem")
        }
    }

    @Test
    fun assistantPageFillsInThePairingCodeStoredForItsAddress() {
        val endpoint = DdzInput.endpoint(AppSettings(RuntimeEnvironment.getApplication()).ddzManualServer)
        // The slot key is ddz-manual: followed by the lowercase hex SHA-256 of the endpoint
        // string.
        val slot = "ddz-manual:" + MessageDigest.getInstance("SHA-256").digest(endpoint.toByteArray())
            .joinToString("") { "%02x".format(it) }
        store.save(slot, Credentials("p".repeat(40), ""))
        val activity = Robolectric.buildActivity(DdzAssistantActivity::class.java).setup().get()
        assertEquals("p".repeat(40), field(activity.window.decorView, "开发配对码").text.toString())
    }
}
