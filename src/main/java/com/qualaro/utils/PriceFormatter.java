package com.qualaro.utils;

import app.shared.data.CurrencyConfig;

import java.util.Locale;

/** A price in the shop's currency, e.g. "₹1,100.00"; null for no price. */
public class PriceFormatter {
    public static String format(Float price) {
        if (price == null) {
            return null;
        }
        return CurrencyConfig.getPriceFormat()
                + String.format(Locale.US, "%,." + CurrencyConfig.currencyDecimalPlaces + "f", price);
    }
}
