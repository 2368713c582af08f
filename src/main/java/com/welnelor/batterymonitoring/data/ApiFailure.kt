package com.welnelor.batterymonitoring.data

/**
 * Lỗi từ API kèm mã trạng thái.
 */
class ApiFailure(val status: Int, message: String) : Exception(message)
