// Plain stand-in for a sign-in SDK (a sign-in service is not rebuilt): it records the user's
// answer to the privacy policy that the app hands it.
package com.mob

object MobSDK {
    var policyGranted: Boolean? = null
        private set

    @JvmStatic
    fun submitPolicyGrantResult(granted: Boolean, callback: Any?) {
        policyGranted = granted
    }
}
