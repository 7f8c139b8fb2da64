/*
 * Bundles what a database helper needs: a context, a file name, a callback and a no-backup choice.
 */
package app.core

import android.content.Context
import database.DatabaseCallback

class DatabaseConfiguration(
    @JvmField val mContext: Context?,
    @JvmField val mDatabaseName: String?,
    @JvmField val mCallback: DatabaseCallback?,
    @JvmField val mUseNoBackupDirectory: Boolean
)
