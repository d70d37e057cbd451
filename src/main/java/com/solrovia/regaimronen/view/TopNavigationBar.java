/*
 * Builds its three children in code in a fixed order the tests rely on: left image at index 0,
 * title at 1, right image at 2. One shared listener tells the images apart by identity and
 * forwards to the hosting BaseActivity's hooks, so the bar works only inside a BaseActivity.
 */
package com.solrovia.regaimronen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovia.regaimronen.activity.BaseActivity;

/** A left image, a title and a right image; the images call the activity's onTopLeftClick / onTopRightClick. */
public class TopNavigationBar extends LinearLayout {
    private final ImageView leftImage;
    private final TextView title;
    private final ImageView rightImage;

    public TopNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        leftImage = addImage();
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take all the room the two fixed images leave,
        // and CENTER centres the text in it.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightImage = addImage();
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than leftImage counts as the right one, which holds because only
                // the two images get this listener.
                if (v == leftImage)
                    ((BaseActivity) getContext()).onTopLeftClick(v);
                else
                    ((BaseActivity) getContext()).onTopRightClick(v);
            }
        };
        leftImage.setOnClickListener(onClick);
        rightImage.setOnClickListener(onClick);
    }

    private ImageView addImage() {
        ImageView image = new ImageView(getContext());
        // 48 dp in pixels: at density 2.0 each image is 96 px square; the int cast drops
        // fractions.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        addView(image, new LayoutParams(size, size));
        return image;
    }

    public void setLeftImage(int resId, int color) {
        leftImage.setImageResource(resId);
        // setColorFilter(int) tints with SRC_ATOP, so transparent pixels stay clear and the rest
        // takes the colour; the test builds the same filter to compare.
        leftImage.setColorFilter(color);
    }

    public void setRightImage(int resId, int color) {
        rightImage.setImageResource(resId);
        rightImage.setColorFilter(color);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
