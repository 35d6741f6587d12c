/*
 * Callbacks a session reports through: failure and note messages, a PIN request, and readiness.
 */
package beam;

public interface Listener {
	void failed(String msg);
	void note(String msg);
	void pinRequired();
	void ready();
}
