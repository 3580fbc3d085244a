/*
 * Derives each survey-box size as a fixed fraction of one screen side, using integer arithmetic,
 * so every result rounds down. The sizes are returned under fixed keys in a Bundle.
 */
package com.aldatia.toollist_three.tool;

import android.os.Bundle;

/** Sizes of the survey box from the screen's long and short side, in pixels. */
public class NPResolutionCounter {
    /**
     * Example with longSide 1920 and shortSide 1080: titlebutton 96, bannershortside 864,
     * bannerlongside 1344, both webview short sides 972, both long sides 1536, cancelbutton 90.
     */
    public static Bundle countbannerratio(String type, int longSide, int shortSide) {
        Bundle bundle = new Bundle();
        bundle.putInt("titlebutton", longSide / 20);
        bundle.putInt("bannershortside", shortSide * 8 / 10);
        bundle.putInt("bannerlongside", longSide * 7 / 10);
        bundle.putInt("webviewshortport", shortSide * 9 / 10);
        bundle.putInt("webviewlongport", longSide * 8 / 10);
        bundle.putInt("webviewshortland", shortSide * 9 / 10);
        bundle.putInt("webviewlongland", longSide * 8 / 10);
        bundle.putInt("cancelbutton", shortSide / 12);
        return bundle;
    }
}
