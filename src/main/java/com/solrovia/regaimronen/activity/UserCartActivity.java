/*
 * Shows only the shop's cart title in a TextView built in code, with no layout file;
 * photographerInfo must already be set or reading its text throws NullPointerException.
 */
package com.solrovia.regaimronen.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.solrovia.regaimronen.WZApplication;

/** The cart screen that adding to the cart ends on. */
public class UserCartActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(WZApplication.photographerInfo.txtShoppingCart);
        setContentView(title);
    }
}
