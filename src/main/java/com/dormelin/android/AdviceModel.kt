package com.dormelin.android

/** Two backend advice models; anything unknown is rejected instead of silently remapped. */
enum class AdviceModel(val key: String, val title: String, val detail: String) {
    /**
     * Keys are the exact strings sent to and read from the backend.
     */
    SHARK("shark", "普通", "响应更快，适合日常对局"),
    SHARKX("sharkx", "强力", "思考能力更强，需要更长思考时间");

    companion object {
        val DEFAULT = SHARK

        /**
         * A null or unmatched raw value returns null, not DEFAULT.
         */
        fun parse(raw: String?): AdviceModel? = entries.firstOrNull { it.key == raw }
    }
}
