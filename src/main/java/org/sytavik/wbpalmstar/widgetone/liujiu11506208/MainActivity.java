/*
 * Starts the app: super.onCreate sets Cordova up and reads config.xml, which fills launchUrl, so
 * the page can only load after it.
 */
package org.sytavik.wbpalmstar.widgetone.liujiu11506208;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova's activity, which loads the page and the plug-ins that config.xml names.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
