package com.dormelin.android

// Reads the open set off the UI thread and handles the result on the main thread. Only one
// read runs at a time; if the base changed meanwhile, the new base is read next.
class OpenPlatformSync(
    private val state: OpenPlatformState,
    private val cache: OpenPlatformCache,
    // Blocking read of <base>/client/config.
    private val fetch: (String) -> Result<Set<String>>,
    // Runs the blocking fetch off the UI thread; main-thread callbacks run on the UI thread.
    private val background: (() -> Unit) -> Unit,
    private val main: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
) {
    // Re-render hook for a changed value; fired on the main thread.
    var onChange: (() -> Unit)? = null

    private var base: String? = null
    private var loaded = false
    // Base currently being read; while non-null, start does nothing.
    private var inFlight: String? = null

    // Resolve [serverBase] to its cache key and publish the cached open set for it.
    fun load(serverBase: String) {
        val target = ClientConfig.httpBase(serverBase)
        base = target
        // Set even when the base resolves to null, so follow treats a null base as loaded.
        loaded = true
        // A null base or an empty cache offers null, which restores the fallback.
        state.offer(target?.let { cache.read(it) })
    }

    // Reload only when the resolved base changed (or nothing was loaded yet); returns whether it did.
    fun follow(serverBase: String): Boolean {
        val target = ClientConfig.httpBase(serverBase)
        if (loaded && target == base) return false
        load(serverBase)
        return true
    }

    // Follow [serverBase], then read the current base's config.
    fun refresh(serverBase: String) {
        follow(serverBase)
        // A base that resolved to null is never fetched.
        base?.let { start(it) }
    }

    private fun start(target: String) {
        if (inFlight != null) return // the in-flight read's completion chains the latest base
        inFlight = target
        background {
            val result = fetch("$target/client/config")
            main { finish(target, result) }
        }
    }

    private fun finish(target: String, result: Result<Set<String>>) {
        // Cleared first so the chained start below is not blocked.
        inFlight = null
        // Cached under the read's own base even if the client has since moved to another server.
        result.onSuccess { keys ->
            cache.write(target, keys)
            log("开放平台 服务端=" + keys.sorted().joinToString(",").ifEmpty { "无" })
            // Apply only if still on that server.
            if (target == base) {
                state.offer(keys)
                onChange?.invoke()
            }
        }
        result.onFailure { e -> log("开放平台 读取失败 ${e.javaClass.simpleName} ${e.message ?: ""}".trim()) }
        // A changed base is read next.
        base?.takeIf { it != target }?.let { start(it) }
    }
}
