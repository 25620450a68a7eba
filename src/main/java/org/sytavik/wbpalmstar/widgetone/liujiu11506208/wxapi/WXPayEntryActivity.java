/*
 * Exposes EntryActivity under the WXPayEntryActivity name, adding no behavior of its own.
 */
package org.sytavik.wbpalmstar.widgetone.liujiu11506208.wxapi;

public class WXPayEntryActivity extends EntryActivity {

}
