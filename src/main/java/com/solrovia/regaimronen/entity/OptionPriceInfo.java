/*
 * Reads with opt methods: a missing optionId gives 0 and a missing price gives NaN, which spreads
 * through any sum it enters.
 */
package com.solrovia.regaimronen.entity;

import org.json.JSONObject;

/** The price that a product option adds, as the shop server gives it. */
public class OptionPriceInfo {
    public final int optionId;
    public final double price;

    public OptionPriceInfo(JSONObject json) {
        optionId = json.optInt("optionId");
        price = json.optDouble("price");
    }
}
