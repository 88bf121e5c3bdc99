// Stand-in for androidx.core's androidx.core.content.FileProvider (not served by the registries
// here): maps a file to content://<authority>/<root name>/<path> under the roots that the
// provider's android.support.FILE_PROVIDER_PATHS xml names (cache-path, files-path), refuses a file
// outside them, and serves the file to the app that opens the URI (openFile, getType).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment.orEmpty().substringAfterLast('.', ""))
            ?: "application/octet-stream"

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = throw UnsupportedOperationException()

    companion object {
        private const val META = "android.support.FILE_PROVIDER_PATHS"
        private val cache = HashMap<String, Map<String, File>>()

        /** The content URI of [file]; IllegalArgumentException when no root of [authority] holds it. */
        @JvmStatic fun getUriForFile(ctx: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(ctx, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + "/") }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.substring(root.path.length).trimStart('/'), "/"))
                .build()
        }

        // The file a URI names, only inside its root.
        private fun fileFor(ctx: Context, uri: Uri): File {
            val root = roots(ctx, uri.authority!!)[uri.pathSegments.first()] ?: throw IllegalArgumentException("Unknown root in $uri")
            val f = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
            if (!f.path.startsWith(root.path + "/")) throw SecurityException("Resolved path jumped beyond root")
            return f
        }

        // Root name -> directory, read from the provider's paths xml.
        @Synchronized private fun roots(ctx: Context, authority: String): Map<String, File> = cache.getOrPut(authority) {
            val info = ctx.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val xml = info.loadXmlMetaData(ctx.packageManager, META)
                ?: throw IllegalArgumentException("Missing $META meta-data")
            val out = HashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                val base = when (xml.name) { "cache-path" -> ctx.cacheDir; "files-path" -> ctx.filesDir; else -> continue }
                out[xml.getAttributeValue(null, "name")] = File(base, xml.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            out
        }
    }
}
