/*
 * Callbacks a session reports through: a found device, a PIN request, connection changes, errors
 * and log lines.
 */
package daltevel;

public interface EventHandler {
  void onDeviceFound(String name);
  void onPinRequired();
  void onConnected();
  void onDisconnected(String reason);
  void onError(String message);
  void onLog(String message);
}
