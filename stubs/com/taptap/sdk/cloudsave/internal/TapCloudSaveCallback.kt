// Stand-in for the TapTap SDK's cloud-save state callback.
package com.taptap.sdk.cloudsave.internal

interface TapCloudSaveCallback {
    fun onResult(resultCode: Int)
}
