/*
 * Paints a fixed 400×250 logo scene, fitted and centred in the view. onDraw layers soft elliptical
 * glows, a bevelled rounded frame with two legs, then a clipped screen holding glows, a seeded
 * star field and three fans of gradient curves. Every helper shares one Paint and one Path, so
 * each helper sets the style, shader and colour it needs, and the drawing order decides what
 * overlaps.
 */
package app.cast;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

import local.quest.tvcast.MainActivity;

public final class LogoView extends View {
  /**
   * Shared by all helpers; style, shader, colour, alpha, cap and stroke width carry over between
   * calls.
   */
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Path path = new Path();

  public LogoView(MainActivity context) {
    super(context);
    setLayerType(LAYER_TYPE_SOFTWARE, null);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  public void drawGlow(Canvas canvas, float centerX, float centerY, float radiusX,
      float radiusY, int color) {
    // A unit circle drawn under a non-uniform scale becomes an ellipse with radii radiusX and
    // radiusY around the given centre.
    canvas.save();
    canvas.translate(centerX, centerY);
    canvas.scale(radiusX, radiusY);
    // Masking with 0x00FFFFFF keeps the RGB but zeroes alpha, so the glow fades from color at the
    // centre to fully transparent at the rim.
    paint.setShader(new RadialGradient(0f, 0f, 1f, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
    canvas.drawCircle(0f, 0f, 1f, paint);
    canvas.restore();
    paint.setShader(null);
  }

  // Draws a fan of cubic curves; the first one is solid, the rest fade out.
  public void drawWaves(Canvas canvas, int type, int start, int middle, int end) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setShader(new LinearGradient(70f, 0f, 327f, 0f, new int[]{start, middle, end}, null, Shader.TileMode.CLAMP));
    // Step 0 plus 108 more steps give 109 curves, each interpolated by progress from 0 to 1.
    int steps = 108;
    for (int step = 0; step <= steps; step++) {
      float progress = step / (float) steps;

      path.reset();
      float startX;
      float startY;
      float endY;
      float control1Y;
      float control2Y;
      float control2X;
      float endX;
      float control1X;
      // Any type other than 0 or 1 takes the next branch; onDraw passes 2 for it.
      if (type == 0) {
        startX = 60f;
        startY = 102f + progress * 73f;
        endY = 84f + progress * 58f;
        control1X = 144f;
        control1Y = 168f - progress * 32f;
        control2Y = 22f + progress * 114f;
        control2X = 242f;
        endX = 344f;
      } else if (type != 1) {
        startX = 55f;
        startY = 198f - progress * 39f;
        endY = 150f + progress * 57f;
        control1X = 145f;
        control1Y = 191f - progress * 95f;
        control2Y = 61f + progress * 94f;
        control2X = 249f;
        endX = 347f;
      } else {
        startX = 55f;
        startY = 99f + progress * 82f;
        endY = 90f + progress * 53f;
        control1X = 144f;
        control1Y = 29f + progress * 94f;
        control2Y = 210f - progress * 92f;
        control2X = 194f;
        endX = 346f;
      }
      path.moveTo(startX, startY);
      path.cubicTo(control1X, control1Y, control2X, control2Y, endX, endY);

      paint.setStrokeWidth(step == 0 ? 1.55f : 1.15f);
      // Example: step 54 gives progress 0.5, 0.5^2.4 ≈ 0.19, so alpha is 6 + 19.7 truncated to 25;
      // the last curve gets 6.
      paint.setAlpha(step == 0 ? 255 : (int) (6 + Math.pow(1f - progress, 2.4) * 104));
      canvas.drawPath(path, paint);
    }
    // Returns the paint to fill mode without a shader; the colour also resets alpha to 255 after
    // the faded curves.
    setFillColor(0xFFFFFFFF);
  }

  public void setFillColor(int color) {
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(null);
    paint.setColor(color);
  }

  public void drawRoundLine(Canvas canvas, float startX, float startY, float endX, float width, int color) {
    setFillColor(color);
    // The cap stays on the shared paint, so the curves drawn later in onDraw also get round caps.
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(width);
    // The line always ends at y 209 in design units, whatever the start point.
    canvas.drawLine(startX, startY, endX, 209f, paint);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Example: an 800×300 view gives min(2, 1.2) = 1.2, so the logo is 480×300, centred with 160
    // px free on each side.
    float scale = Math.min(getWidth() / 400f, getHeight() / 250f);
    canvas.save();
    canvas.translate(getWidth() / 2f, getHeight() / 2f);
    canvas.scale(scale, scale);
    canvas.translate(-200f, -125f);

    drawGlow(canvas, 155f, 119f, 201f, 125f, 0x652657C1);
    drawGlow(canvas, 240f, 130f, 178f, 121f, 0x5623DAC2);
    drawGlow(canvas, 200f, 212f, 150f, 22f, 0x643779B0);
    drawGlow(canvas, 200f, 211f, 91f, 5f, 0x99122438);

    paint.setShader(new LinearGradient(70f, 46f, 291f, 211f,
      new int[]{0xFFA4CBEE, 0xFF557290, 0xFF25354C, 0xFF728DAB, 0xFF263853},
      null, Shader.TileMode.CLAMP));
    canvas.drawRoundRect(66f, 39f, 334f, 195f, 9f, 9f, paint);
    setFillColor(0xFF050910);
    canvas.drawRoundRect(67.3f, 40.5f, 332.7f, 193.8f, 8f, 8f, paint);

    drawRoundLine(canvas, 99f, 194f, 88f, 3.8f, 0xFF496078);
    drawRoundLine(canvas, 301f, 194f, 312f, 3.8f, 0xFF496078);
    drawRoundLine(canvas, 99f, 195f, 89f, 2f, 0xFF162333);
    drawRoundLine(canvas, 301f, 195f, 311f, 2f, 0xFF162333);

    // The clip keeps the screen glows, stars and curves inside the inner rounded rect; the
    // matching restore comes after the last glow.
    canvas.save();
    path.reset();
    path.addRoundRect(71f, 44f, 329f, 189f, 4f, 4f, Path.Direction.CW);
    canvas.clipPath(path);
    paint.setShader(new LinearGradient(71f, 44f, 269f, 192f, 0xFF0A1946, 0xFF061127, Shader.TileMode.CLAMP));
    canvas.drawPaint(paint);

    drawGlow(canvas, 310f, 105f, 173f, 123f, 0xD6442D91);
    drawGlow(canvas, 124f, 138f, 130f, 103f, 0xDD004BC8);
    drawGlow(canvas, 257f, 153f, 142f, 65f, 0xAC007CA4);

    // The fixed seed makes star positions, sizes and alphas identical on every redraw.
    Random random = new Random(31);
    for (int index = 0; index < 120; index++) {
      // Alpha 45..169, x 72..327, y 45..155, radius below 0.65 design units.
      setFillColor(Color.argb(45 + random.nextInt(125), 201, 240, 255));
      canvas.drawCircle(72f + random.nextFloat() * 255f, 45f + random.nextFloat() * 110f,
        random.nextFloat() * 0.65f, paint);
    }

    drawWaves(canvas, 0, 0xFF146EF1, 0xFFAE7AFF, 0xFF7262FC);
    drawWaves(canvas, 1, 0xFF55FFF1, 0xFF42AAFF, 0xFF9666FF);
    drawWaves(canvas, 2, 0xFF0E6FE4, 0xFF8AFFF4, 0xFF26EBC3);
    drawGlow(canvas, 220f, 128f, 48f, 20f, 0x5652EAFF);
    canvas.restore();

    setFillColor(0xFF99FFDF);
    canvas.drawCircle(200f, 191.7f, 1f, paint);
    // Balances the save at the start of onDraw, undoing the fit transform.
    canvas.restore();
  }
}
