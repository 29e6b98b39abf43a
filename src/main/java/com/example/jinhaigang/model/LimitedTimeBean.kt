/*
 * A timed sale: its end time in mstime, its products in prolist.
 */
package com.example.jinhaigang.model

data class LimitedTimeBean(
    val mstime: Mstime,
    val prolist: List<ProductBean>
)
