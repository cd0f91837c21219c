package app.channel

import android.content.Context
import com.umeng.commonsdk.UMConfigure

// Starts Umeng's analytics once the user has agreed to the privacy terms
internal object UmengAnalytics {
    fun initialize(context: Context) {
        if (UMConfigure.getInitStatus()) {
            return
        }
        UMConfigure.submitPolicyGrantResult(context, true)
        UMConfigure.init(context, null, null, UMConfigure.DEVICE_TYPE_PHONE, null)
    }
}
