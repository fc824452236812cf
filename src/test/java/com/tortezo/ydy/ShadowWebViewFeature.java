package com.tortezo.ydy;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's WebView has no WebView APK behind it, so none of the APK's features is there. */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
