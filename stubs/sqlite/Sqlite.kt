// Stand-in for the bundled database library's open helper, its factory and invalidation observer.
package sqlite

import android.database.sqlite.SQLiteDatabase
import app.core.DatabaseConfiguration
import sqliteframework.FrameworkDatabase

interface SqliteOpenHelper {
    val databaseName: String?
    val writableDatabase: SQLiteDatabase
}

interface OpenHelperFactory {
    fun createConfiguration(configuration: DatabaseConfiguration): SqliteOpenHelper
}

interface DatabaseObserver {
    fun onInvalidate(database: FrameworkDatabase)
}
