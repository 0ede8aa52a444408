/*
 * Turns the device part of a server response into the list of bound devices, the limit flag and
 * gas, then answers whether a given machine id is among them. parse gives all or nothing: any
 * missing key, wrong type, blank id or out-of-range gas ends in one LoginFailure with code -1, so
 * callers never get a partial result.
 */
package com.dormelin.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号的设备详情：绑定设备列表、设备数是否已达上限，以及 `gas`。
 */
data class AccountDevices(
    val devices: List<BoundDevice>,
    val maximumReached: Boolean,
    val gas: Int,
) {
    /** 本机是否已在绑定设备列表中。 */
    fun contains(machineID: String): Boolean = devices.any { it.id == machineID }

    companion object {
        /**
         * `bind_machines` 数组、`is_maximum_machine` bool、`gas` int(32)。
         * 任一字段缺失或格式不符都当作无法确认绑定，抛出 [LoginFailure]；重复 id 的设备只保留第一个。
         */
        @Throws(LoginFailure::class)
        fun parse(data: JSONObject): AccountDevices {
            try {
                // get throws on a missing key, and the safe cast gives null on a wrong type; both
                // paths end in the catch below.
                val bindMachines = data.get("bind_machines") as? JSONArray
                    ?: error("devices")
                val maximumReached = data.get("is_maximum_machine") as? Boolean
                    ?: error("maximum")
                val gas = data.get("gas")
                // gas must be an integral JSON number that fits in Int, so 3000000000 fails the
                // range check and 3.0 fails this type check.
                require(gas is Int || gas is Long)
                val gasValue = (gas as Number).toLong()
                require(gasValue in Int.MIN_VALUE..Int.MAX_VALUE)
                val devices = (0 until bindMachines.length()).map { index ->
                    val device = bindMachines.get(index) as? JSONObject
                        ?: error("device")
                    BoundDevice(
                        id = device.get("id") as? String ?: error("id"),
                        name = device.get("name") as? String ?: error("name"),
                    ).also { require(it.id.isNotBlank()) }
                }.distinctBy { it.id }
                return AccountDevices(devices, maximumReached, gasValue.toInt())
            } catch (e: Exception) {
                // Every failure, including the messages passed to error, collapses into this one
                // failure, and the underlying cause is dropped.
                throw LoginFailure(-1, "设备信息不完整，无法确认绑定，请刷新或联系服务方")
            }
        }
    }
}
