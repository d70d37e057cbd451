/*
 * Drives UserGalleryForProductActivity and ImageCroppingActivity under Robolectric against a local
 * ShopServer on a free port. One server serves the whole class; before each test serverUrl is
 * pointed at it, its carts are emptied and a fresh logged-in user with folders of two and three
 * file URLs is set up. Saves to the cart run on background threads, so those tests poll the main
 * looper until the screen finishes or a toast shows.
 */
package com.solrovia.regaimronen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrovia.regaimronen.R;
import com.solrovia.regaimronen.UserInfo;
import com.solrovia.regaimronen.WZApplication;
import com.solrovia.regaimronen.network.ShopServerTask;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery screen as Android starts it, against the shop server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class UserGalleryForProductActivityTest {
    /**
     * Shared by all tests; port 0 lets the system pick a free port, read back with port().
     */
    private static ShopServer shop;

    @BeforeClass
    public static void startShop() throws Exception {
        shop = new ShopServer(0);
    }

    @AfterClass
    public static void stopShop() {
        shop.stop();
    }

    @Before
    public void logIn() {
        // serverUrl is static, so it is set again before every test; tasks read it when their
        // request starts.
        ShopServerTask.serverUrl = "http://127.0.0.1:" + shop.port() + "/";
        // Emptied so that cartItem's index 0 is this test's first save.
        shop.carts.clear();
        WZApplication.userInfo = new UserInfo();
        WZApplication.userInfo.GUID = "user-1";
        // Five images in all, a and b in the first folder and c, d, e in the second; the tests
        // expect them at grid positions 0 to 4 in that order.
        for (String[] files : new String[][] {{"a", "b"}, {"c", "d", "e"}}) {
            UserInfo.Folder folder = new UserInfo.Folder();
            for (String file : files)
                folder.files.add("file:///" + file + ".jpg");
            WZApplication.userInfo.images.add(folder);
        }
    }

    /**
     * Several tests pass max 0; the first test expects the rule text then to show 5, the count of
     * all images.
     */
    private static Intent intent(long productId, int min, int max) {
        return new Intent().putExtra(UserGalleryForProductActivity.EXTRA_PRODUCT_ID, productId)
                .putExtra(UserGalleryForProductActivity.EXTRA_MIN_VAL, min)
                .putExtra(UserGalleryForProductActivity.EXTRA_MAX_VAL, max)
                .putExtra(UserGalleryForProductActivity.EXTRA_JSON_OPTIONS, "{\"size\":\"10x15\"}")
                .putExtra(UserGalleryForProductActivity.EXTRA_TOTAL_PRICE, 12.5);
    }

    private static UserGalleryForProductActivity start(Intent intent) {
        // setup runs the lifecycle to a visible screen; idling the main looper then runs posted
        // work such as laying out the grid.
        UserGalleryForProductActivity activity = Robolectric.buildActivity(UserGalleryForProductActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static View cell(Activity activity, int position) {
        // Throws NullPointerException when no holder is laid out at that position, so the screen
        // size fixed in @Config matters.
        return ((RecyclerView) activity.findViewById(R.id.folder_grid)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapImage(Activity activity, int position) {
        cell(activity, position).findViewById(R.id.image_view).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The first child of the content view is the layout root whose direction the tests check.
     */
    private static int layoutDirection(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getLayoutDirection();
    }

    private static void addToCart(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_add_cart).performClick();
        waitForShop(activity);
    }

    /** Idles the main looper until the screen closes or shows a toast. */
    private static void waitForShop(Activity activity) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds; each round gives the background request
        // time and then runs its posted result on the main looper.
        for (int i = 0; i < 250 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; ++i) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The first cart item that the stand-in received. */
    private static JSONObject cartItem() throws Exception {
        // Throws if nothing was saved for user-1, so a missing save fails the test rather than
        // passing.
        return new JSONObject(shop.carts.get("user-1").get(0));
    }

    @Test
    public void opensScreenForProduct() {
        // Set before start, so the top bar's images are expected to take this tint.
        WZApplication.photographerInfo.titleFontColor = Color.RED;
        // min 1, max 0: the rule text is expected to read "up to 5", the count of all images.
        UserGalleryForProductActivity activity = start(intent(7, 1, 0));
        assertEquals(View.LAYOUT_DIRECTION_LTR, layoutDirection(activity));
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.top_nav_bar);
        // Child 1 of the bar is its title, expected to show txtShoppingCart.
        assertEquals("Shopping cart", ((TextView) bar.getChildAt(1)).getText().toString());
        // Built the way ImageView.setColorFilter(int) builds it, so equals can match what
        // TopNavigationBar set.
        PorterDuffColorFilter tint = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        assertEquals(tint, ((ImageView) bar.getChildAt(0)).getColorFilter());
        assertEquals(tint, ((ImageView) bar.getChildAt(2)).getColorFilter());
        // The cast requires Spanned text, so plain string text here would throw
        // ClassCastException.
        Spanned rule = (Spanned) ((TextView) activity.findViewById(R.id.text_select_description)).getText();
        assertEquals("Select from 1 up to 5 photos", rule.toString());
        assertEquals(2, rule.getSpans(0, rule.length(), StyleSpan.class).length);
        assertEquals("Selected: 0", text(activity, R.id.text_selected_value));
        // Both folders are expected as one spinner entry, with the grid showing all five images.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_folder)).getAdapter().getCount());
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.folder_grid)).getAdapter().getItemCount());
        // Cell 4 holds e.jpg, the second folder's last file; a drawable there shows images are
        // bound for both folders.
        assertTrue(((ImageView) cell(activity, 4).findViewById(R.id.image_view)).getDrawable() != null);
        assertEquals("All", text(activity, R.id.button_select_all));
        assertEquals("Add to cart", text(activity, R.id.btn_add_cart));
        // The screen is expected to report itself through handleScreenTrackingAnalytics, which
        // logs under MyLog.
        assertTrue(ShadowLog.getLogsForTag("MyLog").toString().contains("Analytics screen: UserGalleryForProductActivity"));
    }

    @Test
    public void nonEnglishShopGetsRtlLayout() {
        // englishVersion false is expected to flip the layout to right-to-left.
        WZApplication.photographerInfo.englishVersion = false;
        assertEquals(View.LAYOUT_DIRECTION_RTL, layoutDirection(start(intent(7, 1, 0))));
    }

    @Test
    public void withoutUserOrProductTheScreenEnds() {
        // create only: an empty intent carries no product id, and the screen is expected to finish
        // during onCreate.
        Activity noProduct = Robolectric.buildActivity(UserGalleryForProductActivity.class, new Intent()).create().get();
        assertTrue(noProduct.isFinishing());
        // Without a user the screen is expected to finish before it fills the folder spinner.
        WZApplication.userInfo = null;
        Activity noUser = Robolectric.buildActivity(UserGalleryForProductActivity.class, intent(7, 1, 0)).create().get();
        assertTrue(noUser.isFinishing());
        assertNull(((Spinner) noUser.findViewById(R.id.spinner_folder)).getAdapter());
    }

    @Test
    public void pickingFollowsTheMax() {
        // max 2: a third pick is expected to be refused, with the rule text as a toast.
        UserGalleryForProductActivity activity = start(intent(7, 1, 2));
        tapImage(activity, 0);
        assertEquals("Selected: 1", text(activity, R.id.text_selected_value));
        // A picked cell gets a background; unpicking is expected to leave a transparent
        // ColorDrawable rather than none.
        assertTrue(cell(activity, 0).getBackground() != null);
        tapImage(activity, 0);
        assertEquals("Selected: 0", text(activity, R.id.text_selected_value));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) cell(activity, 0).getBackground()).getColor());

        tapImage(activity, 0);
        // A tap on the image and a click on the checkbox are both expected to toggle a pick.
        cell(activity, 1).findViewById(R.id.checkbox).performClick();
        tapImage(activity, 2);
        assertEquals("Select from 1 up to 2 photos", ShadowToast.getTextOfLatestToast());
        CheckBox third = (CheckBox) cell(activity, 2).findViewById(R.id.checkbox);
        // The refused checkbox is expected to be set back to unchecked, leaving the count at 2.
        third.performClick();
        assertFalse(third.isChecked());
        assertEquals("Selected: 2", text(activity, R.id.text_selected_value));
    }

    @Test
    public void selectAllTogglesOrIsRefusedOverTheMax() {
        UserGalleryForProductActivity activity = start(intent(7, 1, 0));
        // With max 0 select all picks all five; a second press clears them.
        activity.findViewById(R.id.button_select_all).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Selected: 5", text(activity, R.id.text_selected_value));
        assertTrue(((CheckBox) cell(activity, 4).findViewById(R.id.checkbox)).isChecked());
        activity.findViewById(R.id.button_select_all).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Selected: 0", text(activity, R.id.text_selected_value));

        // With max 3, picking all five would break the rule, so nothing is picked and the rule
        // toast shows.
        activity = start(intent(7, 1, 3));
        activity.findViewById(R.id.button_select_all).performClick();
        assertEquals("Select from 1 up to 3 photos", ShadowToast.getTextOfLatestToast());
        assertEquals("Selected: 0", text(activity, R.id.text_selected_value));
    }

    @Test
    public void addsPickedPhotosToCart() throws Exception {
        // Picks positions 0 and 3, which are a.jpg and d.jpg.
        UserGalleryForProductActivity activity = start(intent(7, 1, 5));
        tapImage(activity, 0);
        tapImage(activity, 3);
        addToCart(activity);
        JSONObject item = cartItem();
        assertEquals("user-1", item.getString("uguid"));
        // productID is expected as the string "7", not a number.
        assertEquals("7", item.get("productID"));
        // count stays 1 even with two pictures.
        assertEquals(1, item.getInt("count"));
        assertEquals(12.5, item.getDouble("totalPrice"), 0);
        assertEquals("{}", item.get("variant"));
        assertEquals("10x15", item.getJSONObject("options").getString("size"));
        String pictures = item.getString("pictures");
        // The expected text has each / escaped as \/, as Android's JSON writer does.
        String a = "\"file:\\/\\/\\/a.jpg\"", d = "\"file:\\/\\/\\/d.jpg\"";
        // pictures is a string holding a bracketed list inside braces; either order of the two
        // files is accepted.
        assertTrue(pictures, pictures.equals("{[" + a + "," + d + "]}") || pictures.equals("{[" + d + "," + a + "]}"));
        assertTrue(activity.isFinishing());
        // After the save the screen is expected to finish and open UserCartActivity.
        assertEquals(UserCartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The add-to-cart analytics event must reach the log.
        assertTrue(ShadowLog.getLogsForTag("MyLog").toString().contains("Add Product To Cart"));
    }

    @Test
    public void outsideRuleOrUnknownProductSavesNothing() throws Exception {
        // min 2 with one pick: the save is expected to be refused on the device, with the rule
        // toast and no progress dialog, so no request starts.
        UserGalleryForProductActivity activity = start(intent(7, 2, 5));
        tapImage(activity, 1);
        addToCart(activity);
        assertEquals("Select from 2 up to 5 photos", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Reset first, because waitForShop stops at any toast and would return at once on the old
        // one.
        ShadowToast.reset();
        // Product 99 is expected to be unknown to the server, so the error toast shows, nothing is
        // saved and the screen stays open.
        activity = start(intent(99, 1, 5));
        tapImage(activity, 1);
        addToCart(activity);
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shop.carts.isEmpty());
        assertFalse(activity.isFinishing());

        ShadowToast.reset();
        activity = start(intent(7, 1, 5));
        // ShopServer answers 400 to an item without a uguid, which reaches the screen as null and
        // so as the error toast.
        WZApplication.userInfo.GUID = null; // the server refuses the save
        tapImage(activity, 1);
        addToCart(activity);
        assertEquals(activity.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void croppedPhotoGoesToCartWithCroppingData() throws Exception {
        // With EXTRA_NEED_CROPPING, add-to-cart is expected to open ImageCroppingActivity first,
        // with the picked image and the start price.
        UserGalleryForProductActivity activity = start(intent(7, 1, 5).putExtra(UserGalleryForProductActivity.EXTRA_NEED_CROPPING, true));
        tapImage(activity, 2);
        activity.findViewById(R.id.btn_add_cart).performClick();
        // Robolectric records the start instead of running the crop screen, so receiveResult
        // delivers its reply by hand.
        Intent cropping = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageCroppingActivity.class.getName(), cropping.getComponent().getClassName());
        assertEquals("file:///c.jpg", cropping.getStringExtra("image"));
        assertEquals(12.5, cropping.getDoubleExtra("startPrice", 0), 0);
        // A cancelled crop is expected to send nothing, so no progress dialog opens.
        shadowOf(activity).receiveResult(cropping, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());

        // A 100x50 crop at (20, 10) with finalPrice 15.0 is expected to become croppingData with
        // keys x, y, width, height in that order, and totalPrice 15.0.
        shadowOf(activity).receiveResult(cropping, Activity.RESULT_OK, new Intent().putExtra("width", 100)
                .putExtra("height", 50).putExtra("fromX", 20).putExtra("fromY", 10).putExtra("finalPrice", 15.0));
        waitForShop(activity);
        JSONObject item = cartItem();
        assertEquals("{\"x\":20,\"y\":10,\"width\":100,\"height\":50}", item.getJSONObject("croppingData").toString());
        assertEquals(15.0, item.getDouble("totalPrice"), 0);
        // The price is expected in the log with two decimals, 15.0 as 15.00.
        assertTrue(ShadowLog.getLogsForTag("MyLog").toString().contains("Price:15.00"));
    }

    @Test
    public void dragMarksRegionInImagePixels() {
        ImageCroppingActivity activity = Robolectric.buildActivity(ImageCroppingActivity.class,
                new Intent().putExtra("image", "file:///c.jpg").putExtra("startPrice", 12.5)).setup().get();
        ImageView image = (ImageView) activity.findViewById(R.id.crop_image);
        // A 200x100 bitmap set directly replaces whatever Picasso might load for the file URL.
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        shadowOf(getMainLooper()).idle();
        // Recomputes a fit-centre mapping: scale fits the bitmap in the view and left and top are
        // the centring margins; a 400x300 px view gives scale 2, left 0, top 50.
        float scale = Math.min(image.getWidth() / 200f, image.getHeight() / 100f);
        float left = (image.getWidth() - 200 * scale) / 2, top = (image.getHeight() - 100 * scale) / 2;
        // Drags from image pixel (120, 60) back to (20, 10), the reverse direction, so the frame
        // must use min and abs.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + 120 * scale, top + 60 * scale, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, left + 20 * scale, top + 10 * scale, 0));
        // 100 image pixels in view pixels, within 1 for the int cast.
        assertEquals(100 * scale, activity.findViewById(R.id.crop_frame).getLayoutParams().width, 1);
        activity.findViewById(R.id.btn_crop_ok).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Compared as one string so that a failure shows all four values at once.
        assertEquals("[20, 10, 100, 50]", "[" + result.getIntExtra("fromX", -1) + ", " + result.getIntExtra("fromY", -1) + ", "
                + result.getIntExtra("width", -1) + ", " + result.getIntExtra("height", -1) + "]");
        // finalPrice is expected to equal startPrice, since onCropOk copies it.
        assertEquals(12.5, result.getDoubleExtra("finalPrice", 0), 0);
    }

    @Test
    public void topBarRightButtonCloses() {
        UserGalleryForProductActivity activity = start(intent(7, 1, 0));
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.top_nav_bar);
        // The left image is expected to do nothing on this screen, while the right one closes it.
        bar.getChildAt(0).performClick();
        assertFalse(activity.isFinishing());
        bar.getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedStateKeepsProductRuleOptionsAndPrice() throws Exception {
        Bundle state = new Bundle();
        // Saves the state of a screen started with product 7 and rule 1 to 2; the next screen gets
        // an empty intent and has only this state to go on.
        Robolectric.buildActivity(UserGalleryForProductActivity.class, intent(7, 1, 2)).setup().saveInstanceState(state);
        UserGalleryForProductActivity activity = Robolectric.buildActivity(UserGalleryForProductActivity.class, new Intent())
                .create(state).start().postCreate(state).resume().visible().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("Select from 1 up to 2 photos", text(activity, R.id.text_select_description));
        tapImage(activity, 1);
        addToCart(activity);
        JSONObject item = cartItem();
        assertEquals("7", item.get("productID"));
        assertEquals("10x15", item.getJSONObject("options").getString("size"));
        assertEquals(12.5, item.getDouble("totalPrice"), 0);
        // With one pick the item is expected to carry "picture" as a plain string, here b.jpg at
        // position 1, rather than "pictures".
        assertEquals("file:///b.jpg", item.getString("picture"));
    }
}
