package com.example.jinhaigang.util

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Events between screens: a value posted under a tag reaches whoever observes that tag. */
class RxBus private constructor() {
    private val events = PublishSubject.create<Pair<String, Any>>()

    fun post(tag: String, value: Any) {
        events.onNext(tag to value)
    }

    fun <T> observe(tag: String, type: Class<T>): Observable<T> =
        events.filter { it.first == tag && type.isInstance(it.second) }.map { type.cast(it.second)!! }

    companion object {
        private val instance = RxBus()

        fun getInstance(): RxBus = instance
    }
}
