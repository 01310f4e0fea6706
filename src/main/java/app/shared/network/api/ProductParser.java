/*
 * Builds one Product for each entry of the "products" array, tagged with the caller's campaign id.
 * Each product gets its image src and one Variant for each entry of its "variants" array. A
 * missing products array gives an empty list.
 */
package app.shared.network.api;

import app.shared.data.Product;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the "products" array of a live-video answer into Products of the given campaign. */
public class ProductParser {
    public static List<Product> parseProducts(JSONObject data, String campaignId) {
        List<Product> products = new ArrayList<>();
        JSONArray array = data.optJSONArray("products");
        // The null check in the loop condition ends the loop at once when the array is absent.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            Product product = new Product();
            product.campaignId = campaignId;
            product.sellingPrice = price(json);
            JSONObject image = json.optJSONObject("image");
            product.imageUrl = image != null ? image.optString("src", null) : null;
            JSONArray variants = json.optJSONArray("variants");
            for (int j = 0; variants != null && j < variants.length(); j++) {
                JSONObject variantJson = variants.optJSONObject(j);
                Product.Variant variant = new Product.Variant();
                variant.sellingPrice = price(variantJson);
                product.variants.add(variant);
            }
            products.add(product);
        }
        return products;
    }

    /** The selling price, or the list price when no selling price is given. */
    private static Float price(JSONObject json) {
        // "price" is used only when "selling_price" is missing; an empty selling_price gives null,
        // not the list price. For {"price":"12.5"} this gives 12.5f, and with neither key the
        // price is null.
        String text = json.optString("selling_price", json.optString("price", ""));
        return text.isEmpty() ? null : Float.valueOf(text);
    }
}
