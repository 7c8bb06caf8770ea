/*
 * Runs SDK setup when Android creates the app's content providers, which happens before
 * Application.onCreate. Subclasses supply initialize. Every data operation returns null or zero,
 * because the provider serves no data.
 */
package ir.dorravo.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/** A provider the host starts with the app; it only serves to run [initialize] early. */
abstract class InitProvider : ContentProvider() {
    abstract fun initialize(context: Context)

    override fun onCreate(): Boolean {
        // Without a context, onCreate reports failure and initialize is not run.
        initialize(context ?: return false)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
