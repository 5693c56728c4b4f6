/*
 * Stand-in, not Chromium's code: the entry point that androidx.webkit looks up in the WebView
 * provider's class loader. Here it hands out the stand-in provider of WebViewProviderStandIn.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

import kz.soltalor.wordy.stubs.WebViewProviderStandIn;

public final class SupportLibReflectionUtil {

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return WebViewProviderStandIn.factory();
    }
}
