/*
 * IOException whose message is the localized string for resId; the id is kept for callers.
 */
package app.cast;

import java.io.IOException;

public class LocalizedIOException extends IOException {
  public final int resId;
  public LocalizedIOException(int resId) {
    super(LocaleHelper.appResources.getString(resId, new Object[0]));
    this.resId = resId;
}}
