// Stand-in for the runtime-permission library (not served by the registries reached here):
// answers whether the permissions are granted, asking the user for them when they are not.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {

    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return Observable.just(true)
        }
        val asker = AskFragment()
        activity.supportFragmentManager.beginTransaction().add(asker, "RxPermissions").commitNow()
        asker.requestPermissions(permissions, 1)
        return asker.result
    }

    class AskFragment : Fragment() {
        val result: PublishSubject<Boolean> = PublishSubject.create()

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            result.onComplete()
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
