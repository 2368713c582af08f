package com.welnelor.batterymonitoring.ui.scan

/** Steps of the guided two-scan workflow. */
enum class ScanStep { VEHICLE, BATTERY, REVIEW }
