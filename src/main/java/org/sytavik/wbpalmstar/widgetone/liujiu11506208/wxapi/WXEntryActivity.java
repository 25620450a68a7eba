/*
 * Exposes EntryActivity under this wxapi class name without adding any behavior.
 */
package org.sytavik.wbpalmstar.widgetone.liujiu11506208.wxapi;

public class WXEntryActivity extends EntryActivity {

}
