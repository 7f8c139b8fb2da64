// Stand-in for the bundled database library's helper over Android's own SQLite.
package sqliteframework

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import database.DatabaseCallback
import sqlite.SqliteOpenHelper
import java.io.File

class FrameworkDatabase(@JvmField val database: SQLiteDatabase)

/**
 * Opens the database [name] in the context's database directory, or in its no-backup directory.
 */
class FrameworkOpenHelper(context: Context?, name: String?, callback: DatabaseCallback?, useNoBackupDirectory: Boolean) :
    SqliteOpenHelper {
    private val callback: DatabaseCallback = callback!!

    private val helper = object : SQLiteOpenHelper(
        context,
        if (useNoBackupDirectory && name != null) File(context!!.noBackupFilesDir, name).path else name,
        null,
        this.callback.version
    ) {
        override fun onCreate(db: SQLiteDatabase) = this@FrameworkOpenHelper.callback.onCreate(db)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@FrameworkOpenHelper.callback.onUpgrade(db, oldVersion, newVersion)
    }

    override val databaseName: String? get() = helper.databaseName

    override val writableDatabase: SQLiteDatabase get() = helper.writableDatabase
}
