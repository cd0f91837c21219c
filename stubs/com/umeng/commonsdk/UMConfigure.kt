// Stand-in for Umeng's common SDK, an analytics service that no registry here serves: it keeps the
// user's privacy consent and starts only after consent was given. Nothing is sent anywhere.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    private var policyGranted = false
    private var initialized = false

    @JvmStatic
    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        policyGranted = granted
    }

    @JvmStatic
    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        initialized = policyGranted
    }

    @JvmStatic
    fun getInitStatus(): Boolean = initialized
}
