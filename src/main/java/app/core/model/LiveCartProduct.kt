package app.core.model

/** One cart row: a product variant added during a live sale, tagged with its campaign filter. */
class LiveCartProduct {
    var id: Long = 0
    var productId: String? = null
    var variantId: String? = null
    var title: String? = null
    var variantTitle: String? = null
    var price: String? = null
    var imageUrl: String? = null
    var quantity: Int = 0
    var customAttr: String? = null

    /** The variant's stock when the item was built; not stored with the row. */
    var stock: Int = 0
}
