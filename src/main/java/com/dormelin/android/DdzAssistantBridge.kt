/*
 * Process-wide singleton whose mutable, nullable slot holds one Request: an owner string, a
 * connect callback taking a client, access key and table, and a validity predicate.
 */
package com.dormelin.android

object DdzAssistantBridge {
    var request: Request? = null

    data class Request(
        val owner: String,
        val connect: (client: DdzClient, accessKey: String, table: DdzTableChoice) -> Unit,
        val valid: () -> Boolean
    )
}
