/*
 * Callback interface for cloud-save request outcomes; every method has an empty default body, so
 * an implementer overrides only the results it handles.
 */
package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData
import org.json.JSONException

interface TapCloudSaveRequestCallback {
    @Throws(JSONException::class)
    fun onArchiveListResult(archiveList: List<ArchiveData>) {}
    @Throws(JSONException::class)
    fun onArchiveCreated(archive: ArchiveData) {}
    @Throws(JSONException::class)
    fun onArchiveUpdated(archive: ArchiveData) {}
    fun onArchiveDeleted(archive: ArchiveData) {}
    fun onArchiveDataResult(archiveData: ByteArray) {}
    fun onArchiveCoverResult(coverData: ByteArray) {}
    fun onRequestError(errorCode: Int, errorMessage: String) {}
}
