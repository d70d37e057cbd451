/*
 * Plain public fields hold English defaults that any code may overwrite, as the tests do with
 * englishVersion and titleFontColor.
 */
package com.solrovia.regaimronen;

import android.graphics.Color;

/** The photographer's shop settings: its language, texts and colours. */
public class PhotographerInfo {
    public boolean englishVersion = true;
    public String txtSelected = "Selected";
    public String txtAll = "All";
    public String txtAddToCart = "Add to cart";
    /**
     * {min} and {max} are placeholders; the gallery test expects min 1 and max 5 to show as
     * "Select from 1 up to 5 photos".
     */
    public String txtselectUpFrom = "Select from {min} up to {max} photos";
    public String txtShoppingCart = "Shopping cart";
    public int titleFontColor = Color.BLACK;

    public boolean isEnglishVersion() {
        return englishVersion;
    }
}
