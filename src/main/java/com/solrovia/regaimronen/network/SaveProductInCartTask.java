/*
 * Sends the item's JSON text as a POST body to "cart" and reports success for any 200 reply,
 * whatever its body says.
 */
package com.solrovia.regaimronen.network;

import android.content.Context;

import org.json.JSONObject;

/** Posts a cart item to the shop server and tells the listener whether it was saved. */
public class SaveProductInCartTask extends ShopServerTask {
    private final OnSaveProductInCartListner mListener;

    public interface OnSaveProductInCartListner {
        void OnSaveProductInCart(boolean success);
    }

    public SaveProductInCartTask(Context context, JSONObject item, boolean showProgress, OnSaveProductInCartListner listener) {
        // A non-null body makes the base send a POST request.
        super(context, "cart", item.toString(), showProgress);
        mListener = listener;
    }

    @Override
    protected void onAnswer(String answer) {
        // The base gives null both for a status other than 200 and for an I/O error, so false
        // covers both, and the error toast has already shown.
        mListener.OnSaveProductInCart(answer != null);
    }
}
