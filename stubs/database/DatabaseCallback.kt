// Stand-in for the bundled database library's open-helper callback.
package database

import android.database.sqlite.SQLiteDatabase

abstract class DatabaseCallback(@JvmField val version: Int) {
    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
}
