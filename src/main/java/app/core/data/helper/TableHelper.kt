/*
 * Maps LiveCartProduct objects to and from rows of the live_cart table. Reads accept a null helper
 * and then return an empty list or zero. The custom_attr column lets a caller read or count only
 * the rows of one filter. An insert writes the new row id back into the product, and deletion
 * matches on that id. A product must therefore be inserted, or read back, before it can be
 * deleted.
 */
package app.core.data.helper

import android.content.ContentValues
import android.database.DatabaseUtils
import app.core.model.LiveCartProduct
import com.qualaro.robin.kotlin.MyApplicationKt
import org.json.JSONObject

/** Reads and writes the cart table; customAttr is the campaign filter stored with each row. */
object TableHelper {
    private const val TABLE = "live_cart"

    /**
     * Filters match custom_attr by exact string equality, so a filter must serialize to the same
     * text when stored and when queried.
     */
    fun toCustomAttrString(json: JSONObject): String = json.toString()

    /** The rows of that campaign filter; null gives the whole cart, a null helper none. */
    fun getLiveCartProducts(helper: DatabaseHelper?, customAttr: String?): MutableList<LiveCartProduct> {
        val products = ArrayList<LiveCartProduct>()
        val db = (helper ?: return products).readableDatabase
        // A null filter leaves both selection and arguments null, so every row is returned. Rows
        // are ordered by id, which follows insertion order.
        val selection = if (customAttr == null) null else "custom_attr = ?"
        db.query(TABLE, null, selection, customAttr?.let { arrayOf(it) }, null, null, "id").use { c ->
            while (c.moveToNext()) {
                products.add(LiveCartProduct().apply {
                    id = c.getLong(c.getColumnIndexOrThrow("id"))
                    productId = c.getString(c.getColumnIndexOrThrow("product_id"))
                    variantId = c.getString(c.getColumnIndexOrThrow("variant_id"))
                    title = c.getString(c.getColumnIndexOrThrow("title"))
                    variantTitle = c.getString(c.getColumnIndexOrThrow("variant_title"))
                    price = c.getString(c.getColumnIndexOrThrow("price"))
                    imageUrl = c.getString(c.getColumnIndexOrThrow("image_url"))
                    quantity = c.getInt(c.getColumnIndexOrThrow("quantity"))
                    this.customAttr = c.getString(c.getColumnIndexOrThrow("custom_attr"))
                })
            }
        }
        return products
    }

    fun getCartCount(helper: DatabaseHelper?, customAttr: String): Int {
        // queryNumEntries counts matching rows, not quantities: a row with quantity 3 counts once.
        val db = (helper ?: return 0).readableDatabase
        return DatabaseUtils.queryNumEntries(db, TABLE, "custom_attr = ?", arrayOf(customAttr)).toInt()
    }

    fun addLiveCartProduct(helper: DatabaseHelper, product: LiveCartProduct) {
        val values = ContentValues()
        values.put("product_id", product.productId)
        values.put("variant_id", product.variantId)
        values.put("title", product.title)
        values.put("variant_title", product.variantTitle)
        values.put("price", product.price)
        values.put("image_url", product.imageUrl)
        values.put("quantity", product.quantity)
        values.put("custom_attr", product.customAttr)
        // insert returns the new row id, or -1 when the insert fails; either value is stored in
        // product.id.
        product.id = helper.writableDatabase.insert(TABLE, null, values)
    }

    fun deleteLiveCartProduct(product: LiveCartProduct) {
        // Opens its own DatabaseHelper on the application instance and closes it after the delete
        // through use. It therefore needs no helper from the caller, but MyApplication must
        // already have set appInstance.
        DatabaseHelper(MyApplicationKt.appInstance!!).use {
            it.writableDatabase.delete(TABLE, "id = ?", arrayOf(product.id.toString()))
        }
    }
}
