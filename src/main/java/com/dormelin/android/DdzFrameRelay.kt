/*
 * Throttles encoded frames so that at most one posted callback waits at a time.
 */
package com.dormelin.android

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 编码结果搬运的反压：编码线程出块时经 [post] 投递执行 [emit]，同一时刻至多一块在途。
 * 在途期间到达的块直接丢弃并记下；在途块执行时若有块被丢弃，则改调 [dropped]，不再 emit。
 */
class DdzFrameRelay(
  private val post: (() -> Unit) -> Unit,
  private val emit: (EncodedFrame) -> Unit,
  private val dropped: () -> Unit
) {
  private val pending = AtomicBoolean(false)
  private val skipped = AtomicBoolean(false)

  /** 编码回调线程调用。 */
  fun offer(frame: EncodedFrame) {
    // 原子占位：同一时刻只允许一块在途，不变量与线程无关。
    if (!pending.compareAndSet(false, true)) {
      skipped.set(true)
      return
    }
    post {
      try {
        // A frame skipped while this one was queued turns this run into dropped(). The queued
        // frame itself is then discarded too.
        if (skipped.getAndSet(false)) dropped() else emit(frame)
      } finally {
        // 回调抛出也必须清位，否则之后每块都被判为在途。
        pending.set(false)
      }
    }
  }
}
