/*
 * Persists resume points through CredentialStorage as one JSON record per account, machine,
 * endpoint and pairing, holding a session list and an optional active id. Every public method
 * first reads and validates the whole record through read, then rewrites it whole through write. A
 * malformed or inconsistent record therefore makes the call throw rather than being overwritten.
 * save and selectAccountSession move the given point to the front and mark it active, and load
 * returns the active point.
 */
package com.dormelin.android

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class DdzSessionStore(
    private val storage: CredentialStorage,
    private val accountEndpoint: String,
    private val accountToken: String,
    private val machineID: String
) : DdzSessionStorage {
    /**
     * read enforces that ids are unique and that active is null or one of the ids.
     */
    private data class Saved(val active: String?, val points: List<DdzResumePoint>)

    // Storage key: SHA-256 over account, machine, endpoint and pairing, so each combination gets its own slot.
    private fun slot(endpoint: String, pairing: String): String {
        /**
         * Throws before hashing if the account token or machine id is blank, so no slot is derived
         * without both.
         */
        require(accountToken.isNotBlank() && machineID.isNotBlank())
        /**
         * A JSON array keeps element boundaries, so moving characters between neighbouring fields
         * changes the hashed text.
         */
        val identity = JSONArray(
            listOf(
                "ddz-resume-v1",
                Endpoints.loginBase(accountEndpoint),
                accountToken,
                machineID,
                DdzInput.endpoint(endpoint),
                pairing
            )
        )
        /**
         * Lowercase hex of the 32-byte digest; masking with 0xff keeps a negative byte at two
         * digits, e.g. -1 becomes ff.
         */
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.toString().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return "ddz-session:$digest"
    }

    private fun read(endpoint: String, pairing: String): Saved {
        val raw = storage.load(slot(endpoint, pairing)) ?: return Saved(null, emptyList())
        // The JSON record lives in the credential's token field; write leaves the other field
        // empty.
        val root = JSONObject(raw.token)
        // Only a parsed integer equal to 1 passes.
        require(root["schema"] == 1) { "已保存会话版本不兼容" }
        val points = root.getJSONArray("sessions")
        // The same 1024 cap that save and selectAccountSession enforce before writing.
        require(points.length() <= 1024)
        val loaded = (0 until points.length()).map { i ->
            val item = points.getJSONObject(i)
            val id = item.getString("sessionId")
            val generation = item["generation"]
            // Each entry needs a non-blank id of up to 128 characters and a positive integral
            // generation; a value parsed as Double, such as 2.0, fails.
            require(id.isNotBlank() && id.length <= 128 && (generation is Int || generation is Long) && (generation as Number).toLong() > 0)
            DdzResumePoint(id, (generation as Number).toLong())
        }
        // Rejects duplicate session ids.
        require(loaded.map { it.sessionId }.distinct().size == loaded.size)
        val active = if (root.isNull("active")) null else root.getString("active")
        // A non-null active id must name a loaded entry.
        require(active == null || loaded.any { it.sessionId == active })
        return Saved(active, loaded)
    }

    private fun write(endpoint: String, pairing: String, saved: Saved) {
        // JSONObject.NULL stores an explicit JSON null, which read's isNull check maps back to no
        // active session.
        val root = JSONObject().put("schema", 1).put("active", saved.active ?: JSONObject.NULL).put(
            "sessions",
            JSONArray(saved.points.map { JSONObject().put("sessionId", it.sessionId).put("generation", it.generation) })
        )
        storage.write(mapOf(slot(endpoint, pairing) to Credentials(root.toString(), "")))
    }

    override fun load(endpoint: String, pairing: String): DdzResumePoint? {
        val saved = read(endpoint, pairing)
        // Null when no record exists or nothing is active.
        return saved.points.firstOrNull { it.sessionId == saved.active }
    }

    override fun save(endpoint: String, pairing: String, point: DdzResumePoint) {
        require(point.sessionId.isNotBlank() && point.sessionId.length <= 128 && point.generation > 0)
        val saved = read(endpoint, pairing)
        val known = saved.points.firstOrNull { it.sessionId == point.sessionId }
        if (known != null) {
            // A stored session may only move to a strictly higher generation; an equal one throws
            // as well.
            require(point.generation > known.generation) { "服务器返回了旧会话代际，请核对服务数据" }
        }
        // The new point goes first and replaces any entry with the same id, e.g. [A:2, B:1] saving
        // B:3 gives [B:3, A:2].
        val points = listOf(point) + saved.points.filter { it.sessionId != point.sessionId }
        // Only reachable when adding a new id to 1024 stored ones; throwing here skips the write.
        require(points.size <= 1024) { "已保存会话达到容量，原资料仍保留" }
        write(endpoint, pairing, Saved(point.sessionId, points))
    }

    fun list(endpoint: String, pairing: String): List<DdzResumePoint> = read(endpoint, pairing).points

    fun selectAccountSession(endpoint: String, point: DdzResumePoint) {
        require(point.sessionId.isNotBlank() && point.sessionId.length <= 128 && point.generation > 0)
        val saved = read(endpoint, DdzAccountConnection.SESSION_SCOPE)
        val known = saved.points.firstOrNull { it.sessionId == point.sessionId }
        // Unlike save, a lower or equal generation is accepted, and the higher one is kept, e.g.
        // stored 5 and given 3 stays 5.
        val effective = point.copy(generation = maxOf(point.generation, known?.generation ?: 0L))
        val points = listOf(effective) + saved.points.filter { it.sessionId != point.sessionId }
        require(points.size <= 1024) { "已保存会话达到容量，原资料仍保留" }
        write(endpoint, DdzAccountConnection.SESSION_SCOPE, Saved(effective.sessionId, points))
    }

    fun select(endpoint: String, pairing: String, sessionId: String?) {
        val saved = read(endpoint, pairing)
        // Null clears the active id; a non-null id must already be stored.
        require(sessionId == null || saved.points.any { it.sessionId == sessionId })
        write(endpoint, pairing, saved.copy(active = sessionId))
    }
}
