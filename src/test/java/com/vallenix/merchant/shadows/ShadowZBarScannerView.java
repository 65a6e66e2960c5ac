/*
 * Robolectric shadow that gives ZBarScannerView an empty static initialiser, so using the class
 * under tests loads no native library.
 */
package com.vallenix.merchant.shadows;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * ZBarScannerView loads ZBar's native iconv library when its class initialises. On the JVM the
 * decoding is done by the net.sourceforge.zbar stand-in (ZXing), so there is nothing to load.
 */
@Implements(value = ZBarScannerView.class, isInAndroidSdk = false)
public class ShadowZBarScannerView extends ShadowViewGroup {

    /**
     * Robolectric runs this in place of the class's static block.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }
}
