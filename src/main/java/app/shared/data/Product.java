package app.shared.data;

import java.util.ArrayList;
import java.util.List;

/** A product of the live sale, with the variants the host's price overlay ranges over. */
public class Product {
    public String campaignId;
    public Float sellingPrice;
    public String imageUrl;
    public List<Variant> variants = new ArrayList<>();

    public String getImageUrl() {
        return imageUrl;
    }

    public static class Variant {
        public Float sellingPrice;

        public Float getSellingPrice() {
            return sellingPrice;
        }
    }
}
