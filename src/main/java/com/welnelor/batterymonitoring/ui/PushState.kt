/*
 * Push registration states that LiveViewModel.updatePush sets for the account.
 */
package com.welnelor.batterymonitoring.ui

enum class PushState { READY, DISABLED, UNSUPPORTED, CONNECTING, FAILED }
