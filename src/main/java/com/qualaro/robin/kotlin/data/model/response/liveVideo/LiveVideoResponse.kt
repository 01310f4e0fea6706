/*
 * Describes the current_live JSON for Gson. It holds a status, and data with the live video's
 * engine app id, current index, campaign and start time, the products with their variants, and the
 * price format and decimal places. @SerializedName maps the snake_case keys; other fields use keys
 * equal to their own names. Every field is nullable, so a missing key leaves it null.
 */
package com.qualaro.robin.kotlin.data.model.response.liveVideo

import com.google.gson.annotations.SerializedName

/** The backend's current_live answer, read with Gson. */
class LiveVideoResponse(val status: String?, val data: Data?) {

    class Data(
        val id: String?,
        @SerializedName("live_video") val liveVideo: LiveVideo?,
        var products: MutableList<Product>?,
        val priceFormat: String?,
        @SerializedName("currency_decimal_places") val currencyDecimalPlaces: Int?
    )

    class LiveVideo(
        @SerializedName("agora_appid") val agoraAppid: String?,
        @SerializedName("current_index") val currentIndex: Int?,
        @SerializedName("campaign_id") val campaignId: String?,
        @SerializedName("started_at") val startedAt: Long?
    )
}

/** A product of the live sale, with its variants. */
class Product(
    val id: String?,
    val title: String?,
    val price: String?,
    val image: Image?,
    val variants: List<Variant>?
) {
    class Image(val src: String?)

    class Variant(
        val id: String?,
        val title: String?,
        val price: String?,
        @SerializedName("inventory_quantity") val inventoryQuantity: Int?
    )
}
