/*
 * Immutable holder of a segment number, a duration in seconds and sample bytes; the array is
 * kept as passed, not copied.
 */
package app.cast;

/** Holds a segment number, a duration and the sample bytes. */
public final class TimedSample {
  public final long number;
  public final double duration;
  public final byte[] data;

  public TimedSample(long number, double durationSeconds, byte[] content) {
    this.number = number;
    duration = durationSeconds;
    data = content;
  }
}
