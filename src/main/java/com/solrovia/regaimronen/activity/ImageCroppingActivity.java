/*
 * Loads the URL from the "image" extra with Picasso and lets a touch drag draw a frame over it; on
 * OK the frame is mapped back through the inverse image matrix into pixel coordinates and returned
 * with finalPrice copied from startPrice. The touch listener writes the four coordinates that
 * onCropOk reads, so OK before any drag returns a region of zero size.
 */
package com.solrovia.regaimronen.activity;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solrovia.regaimronen.R;
import com.squareup.picasso.Picasso;

/** The user drags over the image to mark the region to crop; OK returns it in the image's pixels. */
public class ImageCroppingActivity extends BaseActivity {
    private ImageView imageView;
    private View cropFrame;
    /**
     * View coordinates: start is set only on ACTION_DOWN, end on every touch event.
     */
    private float startX, startY, endX, endY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropping);
        imageView = (ImageView) findViewById(R.id.crop_image);
        cropFrame = findViewById(R.id.crop_frame);
        Picasso.with(this).load(getIntent().getStringExtra("image")).into(imageView);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                }
                endX = event.getX();
                endY = event.getY();
                // Taking the minimum of start and end lets the drag go in any direction; the
                // frame's top-left is always the smaller corner.
                cropFrame.setX(Math.min(startX, endX));
                cropFrame.setY(Math.min(startY, endY));
                ViewGroup.LayoutParams params = cropFrame.getLayoutParams();
                // Example: down at (120, 60) and up at (20, 10) puts the frame at (20, 10), 100
                // wide and 50 high; the int cast drops fractions.
                params.width = (int) Math.abs(endX - startX);
                params.height = (int) Math.abs(endY - startY);
                cropFrame.setLayoutParams(params);
                // Returning true consumes the gesture, so the view keeps receiving the MOVE and UP
                // events.
                return true;
            }
        });
    }

    public void onCropOk(View view) {
        // The image matrix maps the image's pixels onto the view; its inverse maps the drag back.
        float[] points = {Math.min(startX, endX), Math.min(startY, endY), Math.max(startX, endX), Math.max(startY, endY)};
        Matrix toImage = new Matrix();
        // If the matrix cannot be inverted, invert returns false and leaves toImage as the
        // identity, so the drag comes back in view coordinates.
        imageView.getImageMatrix().invert(toImage);
        toImage.mapPoints(points);
        Intent data = new Intent();
        // Rounded to ints, which the caller reads with getIntExtra; the test maps a drag on a
        // 200x100 bitmap back to 20, 10, 100, 50.
        data.putExtra("fromX", Math.round(points[0]));
        data.putExtra("fromY", Math.round(points[1]));
        data.putExtra("width", Math.round(points[2] - points[0]));
        data.putExtra("height", Math.round(points[3] - points[1]));
        // Nothing prices a crop: the final price is the start price.
        data.putExtra("finalPrice", getIntent().getDoubleExtra("startPrice", 0));
        setResult(RESULT_OK, data);
        finish();
    }
}
