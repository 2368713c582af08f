/*
 * Chooses between inline English and Thai strings using the current AppLanguage code.
 */
@file:JvmName("AppLanguageKt")

package com.welnelor.batterymonitoring.i18n

fun tr(english: String, thai: String): String = if (AppLanguage.code == "th") thai else english

fun lt(english: String, thai: String) = LocalizedText(english, thai)
