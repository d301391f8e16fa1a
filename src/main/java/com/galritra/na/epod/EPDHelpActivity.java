/*
 * Fills the whole screen with a WebView built in code, with no layout file, and loads the
 * EPDUtil.HELP page into it.
 */
package com.galritra.na.epod;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page from the assets.
 */
public class EPDHelpActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webview = new WebView(this);
        setContentView(webview);
        webview.loadUrl(EPDUtil.HELP);
    }
}
