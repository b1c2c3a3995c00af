package cn.calnovo.karaoke.box.storage

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * The storage volumes the app can keep files on, and their free space.
 */
class StorageUtil private constructor() {

    /**
     * The mounted volumes: the primary shared storage and any secondary volume (USB disk, SD
     * card) that has an app directory.
     */
    fun listAvailableStorage(context: Context?): List<StorageInfo> {
        val roots = LinkedHashSet<String>()
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            roots.add(Environment.getExternalStorageDirectory().absolutePath)
        }
        context?.getExternalFilesDirs(null)?.forEach { dir ->
            if (dir != null && Environment.MEDIA_MOUNTED == Environment.getExternalStorageState(dir)) {
                val path = dir.absolutePath
                val index = path.indexOf("/Android/")
                roots.add(if (index > 0) path.substring(0, index) else path)
            }
        }
        return roots.map { root ->
            StorageInfo(root).apply { availableSize = getFileFs(root)[0] }
        }
    }

    fun isStorageWritable(info: StorageInfo): Boolean {
        val dir = File(info.path)
        return dir.exists() && dir.canWrite()
    }

    /**
     * Free bytes at [0] and total bytes at [1] of the volume holding the path; zeros when it can't
     * be read.
     */
    fun getFileFs(path: String?): LongArray {
        return try {
            val stat = StatFs(path)
            longArrayOf(stat.availableBytes, stat.totalBytes)
        } catch (e: Exception) {
            longArrayOf(0L, 0L)
        }
    }

    /**
     * The root of the primary shared storage.
     */
    fun getFilePath(): String {
        return Environment.getExternalStorageDirectory().absolutePath
    }

    /**
     * A file name placed under the primary storage root; an absolute path stays as it is.
     */
    fun getFilePath(name: String): String {
        return if (name.startsWith(File.separator)) name else File(getFilePath(), name).absolutePath
    }

    companion object {
        val instance: StorageUtil by lazy { StorageUtil() }
    }
}
