// Stand-in for the bundled font library's query of a font provider.
package fontprovider

import android.database.Cursor
import android.net.Uri

interface ProviderQuery {
    fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor?

    fun close()
}
