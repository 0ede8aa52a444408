package com.dormelin.android

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to DdzTable.sceneLabel; invoke casts receiver, so it must be a DdzTable.
 */
internal class DdzTableSceneLabelFunction(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    DdzTable::class.java,
    "sceneLabel",
    "sceneLabel(Ljava/lang/String;)Ljava/lang/String;",
    0
), Function1<String, Any?> {
    override fun invoke(p1: String): String {
        return (receiver as DdzTable).sceneLabel(p1)
    }
}
