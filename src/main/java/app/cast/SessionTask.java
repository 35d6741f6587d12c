/*
 * Runs a MediaWorker for a CaptureSession. Kind 0 uses worker kind 2; other kinds use worker kind
 * 0 when the session field is null and kind 1 when it is set.
 */
package app.cast;

public final class SessionTask implements Runnable {
    public final int kind;
    public final CaptureSession session;

    public SessionTask(CaptureSession captureSession, int i) {
        this.kind = i;
        this.session = captureSession;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CaptureSession captureSession = this.session;
                MediaWorker mediaWorker = new MediaWorker(captureSession, 2);
                try {
                    mediaWorker.run();
                    return;
                } catch (Exception e) {
                    // A failure goes to the listener only while the session is still running, so
                    // errors after a stop are not reported. The latch is always counted down, so
                    // anything waiting for a first frame is released.
                    if (captureSession.running) {
                        captureSession.listener.accept(e);
                    }
                    captureSession.running = false;
                    captureSession.firstFrameLatch.countDown();
                    return;
                }
            default:
                CaptureSession captureSession2 = this.session;
                MediaWorker mediaWorker2 = captureSession2.session == null ? new MediaWorker(captureSession2, 0) : new MediaWorker(captureSession2, 1);
                try {
                    mediaWorker2.run();
                    return;
                } catch (Exception e2) {
                    // Same failure handling as kind 0.
                    if (captureSession2.running) {
                        captureSession2.listener.accept(e2);
                    }
                    captureSession2.running = false;
                    captureSession2.firstFrameLatch.countDown();
                    return;
                }
        }
    }
}
