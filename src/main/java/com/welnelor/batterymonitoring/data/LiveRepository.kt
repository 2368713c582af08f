package com.welnelor.batterymonitoring.data

import com.google.gson.JsonObject

/**
 * Keys match case-insensitively and the first match wins; a missing or JSON-null key gives an
 * empty string.
 */
private fun JsonObject.string(key: String) =
    entrySet().firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.takeUnless { it.isJsonNull }?.asString.orEmpty()

/**
 * A value that does not parse, or parses to NaN or infinity, becomes null.
 */
private fun JsonObject.number(key: String) = string(key).toDoubleOrNull()?.takeIf { it.isFinite() }

private fun JsonObject.reading() = Reading(
    string("recordedAt"),
    number("soc"),
    number("maxTemperature"),
    number("diffVoltage"),
    number("diffTemperature"),
    number("totalVoltage"),
    number("capacity"),
    number("soh"),
    number("current")
)

/**
 * A missing released array becomes an empty list.
 */
private fun JsonObject.receipt() = ExchangeReceipt(
    string("id"),
    string("saved_at"),
    string("request_id"),
    string("vehicle"),
    string("battery"),
    getAsJsonArray("released")?.map { it.asString } ?: emptyList()
)
