package app.shared.data;

/** The shop's currency: its symbol or code, and how many decimal places prices show. */
public class CurrencyConfig {
    private static String priceFormat = "";
    public static int currencyDecimalPlaces = 2;

    public static String getPriceFormat() {
        return priceFormat;
    }

    public static void setPriceFormat(String format) {
        priceFormat = format;
    }
}
