/*
 * Reads with optInt and optString, so missing keys give default values rather than an exception.
 */
package com.solrovia.regaimronen.entity;

import org.json.JSONObject;

/** A product variant (its colour), as the shop server gives it. */
public class ColorItem {
    public final int id;
    public final String color;

    public ColorItem(JSONObject json) {
        id = json.optInt("id");
        color = json.optString("color");
    }
}
