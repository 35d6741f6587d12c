/*
 * Immutable holder of a nanosecond timestamp, a duration in seconds and sample bytes; the array is
 * kept as passed, not copied.
 */
package app.cast;

/** Holds a timestamp, a duration and the sample bytes. */
public final class TimedSample {
  public final long timestamp;
  public final double duration;
  public final byte[] data;

  public TimedSample(long timestampNanos, double durationSeconds, byte[] content) {
    timestamp = timestampNanos;
    duration = durationSeconds;
    data = content;
  }
}
