/*
 * Shows the logged-in user's gallery images as a two-column grid of checkable cells and sends the
 * checked ones to the shopping cart for one product. onCreate reads the product limits from the
 * intent or saved state, and onResume rebuilds the flat image list and a fresh adapter. The
 * adapter's checkbox listeners and the activity's cart code share checkedPositions, a set of
 * indices into listImages. Adding to the cart checks the count against the min and max. When
 * cropping is needed and exactly one image is checked, the crop screen runs first and its result
 * is sent on to the cart.
 */
package com.solrovia.regaimronen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.solrovia.regaimronen.R;
import com.solrovia.regaimronen.WZApplication;
import com.solrovia.regaimronen.entity.ColorItem;
import com.solrovia.regaimronen.entity.OptionInfo;
import com.solrovia.regaimronen.entity.OptionPriceInfo;
import com.solrovia.regaimronen.network.GetPropertiesTask;
import com.solrovia.regaimronen.network.SaveProductInCartTask;
import com.solrovia.regaimronen.utils.MyLog;
import com.solrovia.regaimronen.utils.Pair;
import com.solrovia.regaimronen.view.TopNavigationBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGalleryForProductActivity extends BaseActivity {
    /**
     * These keys name the intent extras and are reused as the Bundle keys in onSaveInstanceState.
     */
    public static final String EXTRA_JSON_OPTIONS = "com.solrovia.regaimronen.activity.UserGalleryForProductActivity.EXTRA_JSON_OPTIONS";
    public static final String EXTRA_TOTAL_PRICE = "com.solrovia.regaimronen.activity.UserGalleryForProductActivity.EXTRA_TOTAL_PRICE";
    public static final String EXTRA_PRODUCT_ID = "com.solrovia.regaimronen.activity.UserGalleryForProductActivity.EXTRA_PRODUCT_ID";
    public static final String EXTRA_MIN_VAL = "com.solrovia.regaimronen.activity.UserGalleryForProductActivity.EXTRA_MIN_VAL";
    public static final String EXTRA_MAX_VAL = "com.solrovia.regaimronen.activity.UserGalleryForProductActivity.EXTRA_MAX_VAL";
    public static final String EXTRA_NEED_CROPPING = "com.solrovia.regaimronen.activity.UserGalleryForProductActivity.EXTRA_NEED_CROPPING";
    public static final String EXTRA_CROPPING_PROPERTIES = "com.solrovia.regaimronen.activity.UserGalleryForProductActivity.EXTRA_CROPPING_PROPERTIES";

    TopNavigationBar topNavigationBar;
    private RecyclerView mProductsRecyclerView;
    private Spinner spinnerFolder;
    private Button btnSelectAll;
    private TextView textSelectDescription;
    private TextView textSelectedValue;
    /**
     * Indices into listImages of the checked cells, which are also the adapter positions. The
     * checkbox listener fills it, and the cart code reads it to find the selected files.
     */
    @NonNull private  Set<Integer> checkedPositions = new HashSet<>();

    private long mProductId;
    /**
     * Inclusive bounds on how many images may be checked. A max of 0 is replaced in refreshGallery
     * by the total image count.
     */
    private int mMinValue;
    private int mMaxValue;
    private boolean mNeedCropping;
    private int mCroppingProperties;
    private double mTotalPrice;
    private String mOptions;
    private String mSelectedText;
    private String mSelectedDescription;
    /**
     * Each pair is (folder index, file index) into WZApplication.userInfo.images, flattening all
     * folders into one position list.
     */
    private List<Pair<Integer,Integer>> listImages;
    private String mSelectedDescriptionHtmlFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Chooses the left-to-right or right-to-left layout before any view lookup, since every
        // findViewById below depends on it.
        if(WZApplication.photographerInfo.isEnglishVersion())
            setContentView(R.layout.activity_gallery_for_product);
        else
            setContentView(R.layout.activity_gallery_for_product_rtl);

        // Without a logged-in user, control returns before extras are read or views are bound.
        if (WZApplication.userInfo == null || !WZApplication.userInfo.isLogined()) {
            startOver();
            return;
        }

        // A fresh launch reads the intent, while a recreation reads the Bundle saved in
        // onSaveInstanceState. The Bundle holds the mMaxValue that refreshGallery may already have
        // replaced.
        if(savedInstanceState == null){
            mProductId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, -1);
            mMinValue = getIntent().getIntExtra(EXTRA_MIN_VAL, 0);
            mMaxValue = getIntent().getIntExtra(EXTRA_MAX_VAL, 0);
            mOptions = getIntent().getStringExtra(EXTRA_JSON_OPTIONS);
            mTotalPrice = getIntent().getDoubleExtra(EXTRA_TOTAL_PRICE, 0);
        }else{
            mProductId = savedInstanceState.getLong(EXTRA_PRODUCT_ID);
            mMinValue = savedInstanceState.getInt(EXTRA_MIN_VAL);
            mMaxValue = savedInstanceState.getInt(EXTRA_MAX_VAL);
            mOptions = savedInstanceState.getString(EXTRA_JSON_OPTIONS);
            mTotalPrice = savedInstanceState.getDouble(EXTRA_TOTAL_PRICE, 0);
        }

        // The cropping values are not saved in the Bundle, so they are read from the launch intent
        // on every creation.
        mNeedCropping = getIntent().getBooleanExtra(EXTRA_NEED_CROPPING, false);
        mCroppingProperties = getIntent().getIntExtra(EXTRA_CROPPING_PROPERTIES, 0);

        if (mProductId == -1)
            finish();

        // A format template whose %s later takes the checked count, for example "<b>Selected:</b>
        // 3" if the label text is "Selected".
        mSelectedText = "<b>" + WZApplication.photographerInfo.txtSelected + ":</b> %s";

        topNavigationBar = (TopNavigationBar) findViewById(R.id.top_nav_bar);
        textSelectDescription = (TextView) findViewById(R.id.text_select_description);
        textSelectedValue = (TextView) findViewById(R.id.text_selected_value);
        mProductsRecyclerView = (RecyclerView) findViewById(R.id.folder_grid);
        btnSelectAll = (Button) findViewById(R.id.button_select_all);
        btnSelectAll.setText(WZApplication.photographerInfo.txtAll);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecyclerView.Adapter adapter = mProductsRecyclerView.getAdapter();
                if (adapter != null)
                   ((GalleryRecyclerViewAdapter) adapter).selectAll();
            }
        });
        spinnerFolder = (Spinner) findViewById(R.id.spinner_folder);
        Button btnAddToCart = (Button) findViewById(R.id.btn_add_cart);
        btnAddToCart.setText(WZApplication.photographerInfo.txtAddToCart);


        // Two columns, scrolling vertically.
        mProductsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));


        initLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_PRODUCT_ID, mProductId);
        outState.putInt(EXTRA_MIN_VAL, mMinValue);
        outState.putInt(EXTRA_MAX_VAL, mMaxValue);
        outState.putString(EXTRA_JSON_OPTIONS, mOptions);
        outState.putDouble(EXTRA_TOTAL_PRICE, mTotalPrice);
    }


    /**
     * Rebuilds the position list from the current user images and installs a new adapter.
     * checkedPositions is not cleared here, so the new adapter's bind restores earlier checks by
     * position.
     */
    private void refreshGallery() {
        listImages = new ArrayList<>();
        // Example: folders holding 2, 0 and 4 files give six pairs,
        // (0,0),(0,1),(2,0),(2,1),(2,2),(2,3), and the empty folder adds none.
        for (int i = 0; i < WZApplication.userInfo.images.size(); ++i) {
            for (int j = 0 ; j < WZApplication.userInfo.images.get(i).files.size(); ++j)
              listImages.add(Pair.create(i,j));
        }
        // A max of 0 means no upper limit, so it becomes the image count: 6 in the example above.
        if(mMaxValue == 0)
            mMaxValue = listImages.size();

        // The same {min}/{max} template is filled twice, once as plain text for the toasts and
        // once with bold numbers for the label.
        mSelectedDescription = WZApplication.photographerInfo.txtselectUpFrom.replace("{min}", "" + mMinValue).replace("{max}", "" + mMaxValue);
        mSelectedDescriptionHtmlFormat = WZApplication.photographerInfo.txtselectUpFrom
                .replace("{min}", "<b>" + mMinValue + "</b>")
                .replace("{max}", "<b>" + mMaxValue + "</b>");

        textSelectDescription.setText(Html.fromHtml(mSelectedDescriptionHtmlFormat));

        // Resets the counter text to 0 even when checks survive from before. The change listener
        // updates it again when a cell's check state flips.
        textSelectedValue.setText(Html.fromHtml(String.format(mSelectedText, 0)));
        mProductsRecyclerView.setAdapter(new GalleryRecyclerViewAdapter(getActivity(), listImages));
    }


    public void initLayout() {
        topNavigationBar = (TopNavigationBar) findViewById(R.id.top_nav_bar);


        if(WZApplication.photographerInfo.isEnglishVersion())
        {
            topNavigationBar.setLeftImage(R.drawable.back_arrow, WZApplication.photographerInfo.titleFontColor);
            topNavigationBar.setRightImage(R.drawable.ic_button_drawer, WZApplication.photographerInfo.titleFontColor );
        }
        else
        {
            topNavigationBar.setLeftImage(R.drawable.ic_button_drawer, WZApplication.photographerInfo.titleFontColor);
            topNavigationBar.setRightImage(R.drawable.back_arrow, WZApplication.photographerInfo.titleFontColor);
        }

        topNavigationBar.setTitle(WZApplication.photographerInfo.txtShoppingCart);

        // The spinner gets a single placeholder entry.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] {"Select folder..."});
        spinnerFolder.setAdapter(adapter);

        onTopLeftClick(null);

    }

    @Override
    public void onTopRightClick(View view){
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the grid is rebuilt each time the screen returns, including
        // after the crop screen.
        application.handleScreenTrackingAnalytics("UserGalleryForProductActivity");
        refreshGallery();
    }

    private static final int REQUEST_CROPPING_IMAGE = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled crop screen returns without adding anything to the cart.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == REQUEST_CROPPING_IMAGE) {
            // Missing extras default to 0. The crop rectangle is packed as {x, y, width, height},
            // and the crop screen's finalPrice replaces mTotalPrice.
            int width = data.getIntExtra("width", 0);
            int height = data.getIntExtra("height", 0);
            int fromX = data.getIntExtra("fromX", 0);
            int fromY = data.getIntExtra("fromY", 0);
            double finalPrice = data.getDoubleExtra("finalPrice", 0);
            JSONObject croppingData = new JSONObject();
            try {
                croppingData.put("x",fromX);
                croppingData.put("y",fromY);
                croppingData.put("width",width);
                croppingData.put("height",height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            addToCart(croppingData, finalPrice);
        }
    }

    /**
     * The bounds are inclusive. Example: with min 2 and max 5, any count from 2 through 5 passes,
     * and 1 or 6 shows the range toast.
     */
    public void onAddToCart(View v) {
        int selectedImagesCount = checkedPositions.size();
        if (selectedImagesCount < mMinValue || selectedImagesCount > mMaxValue) {
            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
        } else {
            // The crop screen opens only for a single-image selection on a product that needs
            // cropping. The cart add then happens in onActivityResult.
            if (mNeedCropping && selectedImagesCount == 1) {
                String img = "";
                // With exactly one element, the iterator yields that element whatever the set's
                // ordering.
                if (checkedPositions.iterator().hasNext()) {
                    int item = checkedPositions.iterator().next();
                    Pair<Integer,Integer> pair = listImages.get(item);
                    img = WZApplication.userInfo.images.get(pair.first).files.get(pair.second);
                }
                Intent intent = new Intent(UserGalleryForProductActivity.this, ImageCroppingActivity.class);
                intent.putExtra("image", img);
                intent.putExtra("croppingProperty", mCroppingProperties);
                intent.putExtra("productId", mProductId);
                intent.putExtra("positionProduct", 0);
                intent.putExtra("startPrice", mTotalPrice);

                startActivityForResult(intent, REQUEST_CROPPING_IMAGE);
            } else {
                addToCart(null, mTotalPrice);
            }
        }
    }

    /**
     * Builds the cart JSON and saves it only after GetPropertiesTask calls back, so the two
     * requests run one after the other. The selection count is read when the method is called.
     */
    private void addToCart(final JSONObject croppingData, final double finalPrice) {
        final int selectedImagesCount = checkedPositions.size();
        new GetPropertiesTask(getActivity(), mProductId, true, new GetPropertiesTask.OnGetPropertieslistener() {
            @Override
            public void onResponse(ArrayList<OptionInfo> selectedOptions, ArrayList<OptionPriceInfo> optionPriceInfo, ColorItem productVariant, double totalPrice) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("uguid", WZApplication.userInfo.GUID);
                    // The product id is sent as a decimal string, for example "42".
                    jsonObject.put("productID", String.format("%d", mProductId));
                    jsonObject.put("count", 1);
                    jsonObject.put("totalPrice", finalPrice);
                    jsonObject.put("variant", "{}");
                    // mOptions must be JSON object text, because it is parsed here; a parse
                    // failure lands in the catch below.
                    if (mOptions != null) {
                        jsonObject.put("options", new JSONObject(mOptions));
                    }
                    // One image goes under "picture" as a plain string, and several go under
                    // "pictures".
                    if (selectedImagesCount == 1)
                    {
                        if (checkedPositions.iterator().hasNext()) {
                            int item = checkedPositions.iterator().next();
                            Pair<Integer,Integer> pair = listImages.get(item);
                            jsonObject.put("picture", WZApplication.userInfo.images.get(pair.first).files.get(pair.second) );
                        }
                    }
                    else {
                        JSONArray arr = new JSONArray();
                        // The pictures follow HashSet iteration order, not the order in which the
                        // user checked them.
                        for (Integer item : checkedPositions) {
                            Pair<Integer,Integer> pair = listImages.get(item);
                            String img = WZApplication.userInfo.images.get(pair.first).files.get(pair.second);
                            arr.put(img);
                        }
                        // The value is a string, not a JSON array: the array text wrapped in
                        // braces, for example {["a.jpg","b.jpg"]}.
                        jsonObject.put("pictures", "{" + arr.toString() + "}");
                    }

                    if (croppingData != null)
                        jsonObject.put("croppingData", croppingData);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new SaveProductInCartTask(getActivity(), jsonObject, true, new SaveProductInCartTask.OnSaveProductInCartListner() {
                    @Override
                    public void OnSaveProductInCart(boolean success) {
                        // On failure the screen stays open with the selection unchanged.
                        if (!success)
                            return;
                        // %s formats the long id through its string form and %.2f rounds the
                        // price, giving for example "ProductID: 42 Price:19.90".
                        application.handleEventTrackingAnalytics("UserProduct", "Add Product To Cart", String.format("ProductID: %s Price:%.2f", mProductId, finalPrice));
                        finish();
                        Intent intent = new Intent(getActivity(), UserCartActivity.class);
                        startActivity(intent);
                    }
                }).execute();
            }
        }).execute();
    }

    /**
     * Binds each position to its image and mirrors membership in the outer checkedPositions set
     * onto the cell's checkbox and border.
     */
    private class GalleryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        /**
         * The list passed from refreshGallery, so positions here index the same pairs the cart
         * code resolves.
         */
        private final List<Pair<Integer, Integer>> listImages;


        public GalleryRecyclerViewAdapter(Context context,  List<Pair<Integer, Integer>> listImages) {
            this.mContext = context;
            this.listImages = listImages;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_product_gallery, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ViewHolder) holder).bind(listImages.get(position));
        }


        @Override
        public int getItemCount() {
            return listImages == null ? 0 : listImages.size();
        }

        /**
         * Selecting all is refused when the total exceeds the max. Otherwise it toggles: if every
         * position is already checked it clears the set, and if not it adds every index from 0 to
         * size-1.
         */
        public void selectAll() {
            if (listImages.size() > mMaxValue) {
                Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                return;
            }

            if (checkedPositions.size() == listImages.size()){
                checkedPositions.clear();
            } else {
                for (int i = 0; i < listImages.size(); ++i)
                    checkedPositions.add(i);
            }

            // Rebinding sets each visible checkbox from the set. Because setChecked fires the
            // change listener only on a real change, the counter text follows.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivImage;
            private final CheckBox checked;
            private final View layoutContainer;

            public ViewHolder(View itemView) {
                super(itemView);
                ivImage = (ImageView) itemView.findViewById(R.id.image_view);
                checked = (CheckBox) itemView.findViewById(R.id.checkbox);
                layoutContainer = itemView.findViewById(R.id.layout_container);

                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the picture may uncheck at any time, but it may check only while
                        // fewer than mMaxValue cells are checked.
                        if (!checked.isChecked() && checkedPositions.size() >= mMaxValue) {
                            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        checked.setChecked(!checked.isChecked());
                    }
                });

                checked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CompoundButton toggles itself, and so runs the change listener, before
                        // this click handler runs. The set already holds the new position, so a
                        // size above max means this tap went over. Example with max 3: a fourth
                        // check gives size 4, so it is unchecked again and the listener removes
                        // it.
                        if (checked.isChecked() && checkedPositions.size() > mMaxValue) {
                            Toast.makeText(getActivity(), mSelectedDescription, Toast.LENGTH_SHORT).show();
                            checked.setChecked(false);
                            return;
                        }

                    }
                });

                // This listener keeps checkedPositions, the green border and the counter in step,
                // whether the change comes from a tap or from bind.
                checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            checkedPositions.add(getAdapterPosition());
                            layoutContainer.setBackgroundResource(R.drawable.green_border_rectangle_selected_images);
                        } else {
                            checkedPositions.remove(getAdapterPosition());
                            layoutContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                        textSelectedValue.setText(Html.fromHtml(String.format(mSelectedText, checkedPositions.size())));
                    }
                });
            }

            public void bind(Pair<Integer, Integer> pos) {
                // Resolves the (folder, file) pair to the image string that Picasso loads.
                String image = WZApplication.userInfo.images.get(pos.first).files.get(pos.second);
                int index = image.lastIndexOf(".");
                // This splits the string at its last dot and joins it back unchanged; a name
                // without a dot gives index -1 and makes substring throw.
                image = image.substring(0, index) + image.substring(index);

                MyLog.d("Image = %s", image);

                itemView.setTag(pos);
                Picasso.with(mContext).load(image).placeholder(android.R.color.transparent).into(ivImage);
                // Restores the check state from the shared set, so recycled cells do not carry
                // over another position's state.
                if (checkedPositions.contains(getAdapterPosition())) {
                    checked.setChecked(true);
                } else {
                    checked.setChecked(false);
                }
            }
        }
    }

}
