/*
 * Holds the one current ClientSnapshot and pushes every change to observers on the main thread,
 * reposting calls made from other threads. Next to the snapshot sit two owner tokens: the
 * operation owner, compared by equality and reflected into operationInProgress, and the capture
 * owner, compared by identity, whose holder alone may report capture state.
 */
package com.dormelin.android

import android.os.Handler
import android.os.Looper

object ClientState {
    private val main = Handler(Looper.getMainLooper())
    private val observers = linkedSetOf<(ClientSnapshot) -> Unit>()
    private var operationOwner: String? = null
    private var captureOwner: Any? = null
    @Volatile
    var lastSessionID: String = ""
    var value = ClientSnapshot()
    private set

    fun update(change: (ClientSnapshot) -> ClientSnapshot) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { update(change) }
            return
        }
        // operationInProgress is always derived from operationOwner, whatever the change returned.
        val progress = operationOwner != null
        value = change(value).copy(
            operationInProgress = progress
        )
        // Iterates over a copy so an observer may call observe or remove during dispatch.
        observers.toList().forEach { it(value) }
    }

    /** UI 线程原子领取用户操作；录屏归属不参与互斥，可以随时交还。 */
    internal fun claimOperation(owner: String): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        // A repeat claim by the current owner succeeds again, while any other owner gets false
        // until release.
        if (operationOwner != null) return operationOwner == owner
        operationOwner = owner
        // Republishes the snapshot so operationInProgress turns true.
        update { it }
        return true
    }

    internal fun ownsOperation(owner: String): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        return operationOwner == owner
    }

    internal fun releaseOperation(owner: String) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (operationOwner != owner) return
        operationOwner = null
        update { it }
    }

    /** 领取“唯一可写”的录屏归属。 */
    internal fun claimCapture(owner: Any): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Unlike claimOperation, even the current holder gets false on a second claim.
        if (captureOwner != null) return false
        captureOwner = owner
        return true
    }

    /** 只允许录屏拥有者回报状态。 */
    internal fun updateCapture(owner: Any, change: (ClientSnapshot) -> ClientSnapshot) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { updateCapture(owner, change) }
            return
        }
        // Identity check drops reports from an owner that has already released.
        if (captureOwner !== owner) return
        update(change)
    }

    internal fun releaseCapture(owner: Any) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { releaseCapture(owner) }
            return
        }
        if (captureOwner !== owner) return
        captureOwner = null
        // 旧拥有者可能永远收不到 terminal 回报；归还互斥时同步终结可取消的中间态。
        update { it.copy(running = false, captureBusiness = null, stopping = false,
            streaming = false, failed = false) }
    }

    fun observe(observer: (ClientSnapshot) -> Unit) {
        observers += observer
        // A new observer gets the current snapshot at once.
        observer(value)
    }

    fun remove(observer: (ClientSnapshot) -> Unit) {
        observers -= observer
    }
}
