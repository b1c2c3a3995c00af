package cn.calnovo.karaoke.box.utils

/**
 * Null-safe emptiness check for the lists that server beans hand over.
 */
object CollectionUtils {
    fun isEmpty(collection: Collection<*>?): Boolean = collection == null || collection.isEmpty()
}
