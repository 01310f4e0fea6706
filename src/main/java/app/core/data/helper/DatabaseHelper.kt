/*
 * Opens the cart.db SQLite database at schema version 1 and, on first creation, makes its single
 * live_cart table, whose column names TableHelper uses for every read and write.
 */
package app.core.data.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's local database, holding the cart table. */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "cart.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT gives each new row a fresh id.
        db.execSQL(
            "CREATE TABLE live_cart (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, variant_id TEXT, " +
                "title TEXT, variant_title TEXT, price TEXT, image_url TEXT, quantity INTEGER, custom_attr TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
