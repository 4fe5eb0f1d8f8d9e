package com.norrifen.editor

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Local file path behind a content URI, or null when the provider does not give one.
 */
object UriPathResolver {

    fun getPath(context: Context, uri: Uri): String? {
        // External storage documents name their file as "primary:relative/path".
        if (DocumentsContract.isDocumentUri(context, uri) && uri.authority == "com.android.externalstorage.documents") {
            val split = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
            return if (split[0].equals("primary", true) && split.size == 2)
                Environment.getExternalStorageDirectory().path + "/" + split[1]
            else null
        }
        // Media and file providers expose the path in their _data column.
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
        }
        return null
    }
}
