package com.example.jinhaigang.model

/** The sale's end time, as yyyy-MM-dd HH:mm:ss. */
data class Mstime(val mstime_ends: String?)
