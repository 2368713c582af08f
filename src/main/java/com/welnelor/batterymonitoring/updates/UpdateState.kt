package com.welnelor.batterymonitoring.updates

/**
 * Snapshot of an update operation: a phase, a target version,
 * bytes copied / total, and a message.
 */
data class UpdateState(
    val phase : UpdatePhase = UpdatePhase.IDLE,
    val version: Int        = 0,
    val bytes : Long        = 0L,
    val total : Long        = -1L,
    val message: String     = ""
)
