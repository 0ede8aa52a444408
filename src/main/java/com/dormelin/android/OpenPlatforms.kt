package com.dormelin.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

// Client side of the open-platform table: supported keys, fallback and the shared state/sync.
object OpenPlatforms {
    private var sync: OpenPlatformSync? = null

    // Every key the client can render.
    val supported: Set<String> = GameCatalog.parse("wpk,aa")

    // Open set when /client/config is unavailable, clipped to the supported set.
    val fallback: Set<String> = GameCatalog.parse("wpk") intersect supported

    val state: OpenPlatformState = OpenPlatformState(supported, fallback)

    fun sync(context: Context): OpenPlatformSync {
        // Later calls return the first instance and ignore their context.
        val created = sync
        if (created != null) return created
        val client = ClientConfigClient()
        // One daemon thread runs reads in order and does not keep the process alive.
        val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "client-config").apply { isDaemon = true } }
        // Results are posted to the main looper, where OpenPlatformSync handles them.
        val handler = Handler(Looper.getMainLooper())
        // The application context is held so the cache does not keep the passed context alive.
        val app = context.applicationContext
        val next = OpenPlatformSync(
            state = state,
            cache = PrefsOpenPlatformCache(app),
            fetch = client::fetch,
            background = { task -> pool.execute { task() } },
            main = { task -> handler.post { task() } },
            log = { DiagLog.log("config", it) },
        )
        sync = next
        return next
    }
}
