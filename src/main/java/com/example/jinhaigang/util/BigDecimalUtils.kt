package com.example.jinhaigang.util

import java.math.BigDecimal
import java.math.RoundingMode

/** Exact decimal arithmetic on amounts given as text. */
object BigDecimalUtils {
    fun mul(a: String, b: String, scale: Int): String =
        BigDecimal(a).multiply(BigDecimal(b)).setScale(scale, RoundingMode.HALF_UP).toPlainString()
}
