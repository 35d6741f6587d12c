/*
 * Builds one shared table of windowed-sinc interpolation coefficients and gives each instance
 * buffers and position fields. writeSample packs clamped 16-bit little-endian samples into
 * outBuffer.
 */
package app.cast;

public final class PcmEncoder {
  public static final float[][] window;

  // Blackman-windowed sinc (cutoff 5/6), one 64-tap row per fractional phase, each row normalized to unit gain.
  static {
    // Row phase is for a fractional offset of phase/147 between input samples.
    float[][] table = new float[147][64];
    for (int phase = 0; phase < 147; phase++) {
      double sum = 0d;
      double fraction = phase / 147d;
      for (int tap = 0; tap < 64; tap++) {
        double x = tap - 31 - fraction;
        double angle = Math.PI * x;
        double blackman = .42d + .5d * Math.cos(angle / 32d) + .08d * Math.cos(angle / 16d);
        // At x = 0, angle is 0 and the quotient would be 0/0, so the limit value is used.
        double sinc = x == 0 ? 5d / 6d : Math.sin(2.6179938779914944 * x) / angle;
        sum += table[phase][tap] = (float) (blackman * sinc);
      }
      // The row then sums to 1, so a constant input passes unchanged.
      for (int tap = 0; tap < 64; tap++) table[phase][tap] = (float) (table[phase][tap] / sum);
    }
    window = table;
  }

  public final short[] scratchA = new short[64];
  public final short[] scratchB = new short[64];
  /**
   * Holds 704 samples; writePos must be at most 1406 before each writeSample.
   */
  public final byte[] outBuffer = new byte[1408];
  public int phase;
  public int writePos;
  public long offset;
  public long duration;
  public long position;

  // Appends the value as a clamped 16-bit little-endian sample.
  public void writeSample(float value) {
    // Example: 40000.4 rounds to 40000, clamps to 32767 and is written as 0xFF then 0x7F.
    int sample = Math.max(-32768, Math.min(32767, Math.round(value)));
    outBuffer[writePos++] = (byte) sample;
    outBuffer[writePos++] = (byte) (sample >> 8);
  }
}
