/*
 * Wraps car_num, the same cart count that ProductDetailsBean carries.
 */
package com.example.jinhaigang.model

data class CarnumBean(val car_num: Int)
