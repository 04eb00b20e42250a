/*
 * Rounds half-up from the value's decimal text, so 12.345f becomes 12.35f and 48.1249 becomes
 * 48.12.
 */
package com.example.live_step.utils

import java.math.BigDecimal
import java.math.RoundingMode

// 保留decimals位小数（四舍五入）
fun Float.roundTo(decimals: Int): Float {
    return BigDecimal(this.toString()).setScale(decimals, RoundingMode.HALF_UP).toFloat()
}

fun Double.roundTo(decimals: Int): Double {
    return BigDecimal(this.toString()).setScale(decimals, RoundingMode.HALF_UP).toDouble()
}
