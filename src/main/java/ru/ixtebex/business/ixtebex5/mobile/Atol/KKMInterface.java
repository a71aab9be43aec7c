/*
 * Base bridge class; subclasses override getKKMName to report their device.
 */
package ru.ixtebex.business.ixtebex5.mobile.Atol;

import android.webkit.JavascriptInterface;

public class KKMInterface {
    @JavascriptInterface
    public String getKKMName(){
        return "abstract";
    }

}
