package com.example.jinhaigang.util

import java.math.BigDecimal
import java.math.RoundingMode

/** A share as text with the given decimals; nothing is a share of 0. */
object ProgressCalculator {
    fun divide(a: String, b: String, scale: Int): String {
        val total = BigDecimal(b)
        if (total.signum() == 0) return BigDecimal.ZERO.setScale(scale).toPlainString()
        return BigDecimal(a).divide(total, scale, RoundingMode.HALF_UP).toPlainString()
    }
}
