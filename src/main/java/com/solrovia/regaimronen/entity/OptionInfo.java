/*
 * Reads with optInt and optString, so missing keys give default values rather than an exception.
 */
package com.solrovia.regaimronen.entity;

import org.json.JSONObject;

/** A product option, as the shop server describes it. */
public class OptionInfo {
    public final int id;
    public final String name;

    public OptionInfo(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
    }
}
