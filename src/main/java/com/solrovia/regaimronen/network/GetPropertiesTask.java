/*
 * Fetches products/{id} through ShopServerTask and turns the JSON into option lists, a variant and
 * a total price for the listener. The listener is called only when the whole answer parses; a null
 * answer or any missing key ends quietly, so a caller must not wait for a reply.
 */
package com.solrovia.regaimronen.network;

import android.content.Context;

import com.solrovia.regaimronen.entity.ColorItem;
import com.solrovia.regaimronen.entity.OptionInfo;
import com.solrovia.regaimronen.entity.OptionPriceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Asks the shop server for a product's properties and hands them to the listener; on an error it goes no further. */
public class GetPropertiesTask extends ShopServerTask {
    private final OnGetPropertieslistener mListener;

    public interface OnGetPropertieslistener {
        void onResponse(ArrayList<OptionInfo> selectedOptions, ArrayList<OptionPriceInfo> optionPriceInfo, ColorItem productVariant, double totalPrice);
    }

    public GetPropertiesTask(Context context, long productId, boolean showProgress, OnGetPropertieslistener listener) {
        // A null body makes the base send a GET request rather than a POST.
        super(context, "products/" + productId, null, showProgress);
        mListener = listener;
    }

    @Override
    protected void onAnswer(String answer) {
        if (answer == null)
            return;
        try {
            JSONObject json = new JSONObject(answer);
            ArrayList<OptionInfo> options = new ArrayList<>();
            // getJSONArray throws on a missing key, unlike the entities' opt reads, so a missing
            // options or optionPrices array drops the whole answer.
            JSONArray array = json.getJSONArray("options");
            for (int i = 0; i < array.length(); ++i)
                options.add(new OptionInfo(array.getJSONObject(i)));
            ArrayList<OptionPriceInfo> optionPrices = new ArrayList<>();
            array = json.getJSONArray("optionPrices");
            for (int i = 0; i < array.length(); ++i)
                optionPrices.add(new OptionPriceInfo(array.getJSONObject(i)));
            // Runs on the main thread, because onAnswer is called from onPostExecute.
            mListener.onResponse(options, optionPrices, new ColorItem(json.getJSONObject("variant")), json.getDouble("totalPrice"));
        } catch (JSONException e) {
            // Only printed: no toast shows here, since the base toasts only on a null answer.
            e.printStackTrace();
        }
    }
}
