/*
 * Thrown when the licence server refuses the key itself (a 403 on /activate); the message is the
 * localized string for resId, as for every LocalizedIOException.
 */
package app.cast;

public class LicenseRejectedException extends LocalizedIOException {
  public LicenseRejectedException(int resId) {
    super(resId);
}}
