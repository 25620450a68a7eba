/*
 * Holds, as a constant, the package-scoped permission string used for JPush messages.
 */
package org.sytavik.wbpalmstar.widgetone.liujiu11506208;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="org.sytavik.wbpalmstar.widgetone.liujiu11506208.permission.JPUSH_MESSAGE";
  }
}
