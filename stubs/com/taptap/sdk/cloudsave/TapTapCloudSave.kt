// Stand-in for TapTap cloud saves, a game-server service that can't be had here: archives are
// kept in memory, numbered in order (uuid-1, uuid-2, ...; each upload a new file-N), with the
// bytes read from the given path.
package com.taptap.sdk.cloudsave

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback
import com.taptap.sdk.login.TapTapLogin

import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

object TapTapCloudSave {
    private const val NEED_LOGIN = 300001
    private const val BAD_FILE = 400
    private const val NOT_FOUND = 404
    private val stateCallbacks = CopyOnWriteArrayList<TapCloudSaveCallback>()
    private val archives = LinkedHashMap<String, Pair<ArchiveData, ByteArray>>()
    private var archiveCount = 0
    private var fileCount = 0

    fun registerCloudSaveCallback(callback: TapCloudSaveCallback) { stateCallbacks += callback }

    /**
     * Every request is answered on the calling thread before the call returns, whereas the real
     * service answers after a network round trip.
     */
    fun getArchiveList(callback: TapCloudSaveRequestCallback) = signedIn {
        callback.onArchiveListResult(archives.values.map { it.first })
    }

    fun createArchive(
        metadata: ArchiveMetadata,
        archiveFilePath: String,
        archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback,
    ) = signedIn {
        save(null, metadata, archiveFilePath, archiveCoverPath, callback)?.let(callback::onArchiveCreated)
    }

    fun updateArchive(
        archiveUuid: String,
        metadata: ArchiveMetadata,
        archiveFilePath: String,
        archiveCoverPath: String?,
        callback: TapCloudSaveRequestCallback,
    ) = signedIn {
        val old = archives[archiveUuid]?.first
        if (old == null) callback.onRequestError(NOT_FOUND, "no archive $archiveUuid")
        else save(old, metadata, archiveFilePath, archiveCoverPath, callback)?.let(callback::onArchiveUpdated)
    }

    fun getArchiveData(archiveUuid: String, archiveFileId: String, callback: TapCloudSaveRequestCallback) = signedIn {
        val stored = archives[archiveUuid]?.takeIf { it.first.fileId == archiveFileId }
        if (stored == null) callback.onRequestError(NOT_FOUND, "no archive $archiveUuid with file $archiveFileId")
        else callback.onArchiveDataResult(stored.second.copyOf())
    }

    /** Signed out, a request is answered only through the state callbacks. */
    private fun signedIn(request: () -> Unit) {
        if (TapTapLogin.getCurrentTapAccount() == null) stateCallbacks.forEach { it.onResult(NEED_LOGIN) }
        else request()
    }

    private fun save(
        old: ArchiveData?,
        metadata: ArchiveMetadata,
        path: String,
        coverPath: String?,
        callback: TapCloudSaveRequestCallback,
    ): ArchiveData? {
        val bytes = try {
            File(path).readBytes()
        } catch (error: IOException) {
            callback.onRequestError(BAD_FILE, error.toString())
            return null
        }
        val now = System.currentTimeMillis()
        // Only the cover file's length is kept, and a missing cover gives 0 with no error; the
        // real service uploads the cover image.
        val archive = ArchiveData(
            old?.uuid ?: "uuid-${++archiveCount}", "file-${++fileCount}",
            metadata.name, metadata.summary, metadata.extra, metadata.playtime,
            bytes.size, coverPath?.let { File(it).length().toInt() } ?: 0,
            old?.createdTime ?: now, now,
        )
        archives[archive.uuid] = archive to bytes
        return archive
    }
}

class ArchiveData(
    val uuid: String,
    val fileId: String,
    val name: String,
    val summary: String,
    val extra: String,
    val playtime: Int,
    val saveSize: Int,
    val coverSize: Int,
    val createdTime: Long,
    val modifiedTime: Long,
)

class ArchiveMetadata(val name: String, val summary: String, val extra: String, val playtime: Int) {
    class Builder {
        private var name = ""
        private var summary = ""
        private var extra = ""
        private var playtime = 0
        fun setName(name: String) = apply { this.name = name }
        fun setSummary(summary: String) = apply { this.summary = summary }
        fun setExtra(extra: String) = apply { this.extra = extra }
        fun setPlaytime(playtime: Int) = apply { this.playtime = playtime }
        fun build() = ArchiveMetadata(name, summary, extra, playtime)
    }
}
