/*
 * Builds styled widgets in code for one Context. Buttons, rows, text and icons share the same dark
 * rounded backgrounds, ripple masks and tinted drawables. Sizes in dp become pixels through dp,
 * and icons are looked up by drawable name at run time.
 */
package app.cast;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewFactory {
  public final Context context;

  public ViewFactory(Context context) {
    this.context = context;
  }

  public ImageButton createIconButton(String resourceName, String description, View.OnClickListener listener) {
    ImageButton button = new ImageButton(context);
    button.setContentDescription(description);
    // A 22 dp icon inside 12 dp padding on every side.
    button.setImageDrawable(loadIcon(resourceName, 22, 0xFFF4F8FF));
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    // Corner radius 25 dp with a 1 dp outline.
    button.setBackground(rippleOf(createRoundedBackground(0xFF131D2B, 0xFF233143, 25), 25));
    button.setOnClickListener(listener);
    return button;
  }

  public int dp(float value) {
    // Example: density 2.625 turns 16 dp into 42 px and 1 dp into round(2.625) = 3 px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  public LinearLayout createRow(int orientation) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(orientation);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  public Drawable loadIcon(String resourceName, int sizeDp, int color) {
    // getIdentifier returns 0 for an unknown name, and getDrawable then throws
    // Resources.NotFoundException.
    int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    // mutate gives this copy its own state, so the tint does not change other drawables loaded
    // from the same resource.
    Drawable icon = context.getDrawable(resId).mutate();
    icon.setTint(color);
    // Explicit bounds are required because setCompoundDrawables uses the bounds as set.
    icon.setBounds(0, 0, dp(sizeDp), dp(sizeDp));
    return icon;
  }

  public RippleDrawable rippleOf(GradientDrawable background, float radiusDp) {
    // The mask only gives the ripple its shape; with the same radius, it keeps the ripple inside
    // the rounded corners.
    GradientDrawable mask = createRoundedBackground(0xFFF4F8FF, Color.TRANSPARENT, radiusDp);
    return new RippleDrawable(ColorStateList.valueOf(0x36FFFFFF), background, mask);
  }

  public Button createButton(String iconName, int textColor) {
    Button button = new Button(context);
    button.setAllCaps(false);
    button.setStateListAnimator(null);
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    // Clearing the tint keeps the custom background's own colours.
    button.setBackgroundTintList(null);
    button.setBackground(rippleOf(createRoundedBackground(0xFF131D2B, Color.TRANSPARENT, 16), 16));
    button.setPadding(dp(16), 0, dp(16), 0);
    button.setTextColor(textColor);
    button.setTextSize(15);
    button.setCompoundDrawablePadding(dp(12));
    // The leading icon takes the text colour; the trailing ic_right icon is smaller and fixed in
    // colour.
    button.setCompoundDrawables(loadIcon(iconName, 21, textColor), null,
      loadIcon("ic_right", 16, 0xFFA4B4C9), null);
    return button;
  }

  public GradientDrawable createRoundedBackground(int fillColor, int strokeColor, float radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fillColor);
    drawable.setCornerRadius(dp(radiusDp));
    // Transparent means no outline; any other colour gets a 1 dp stroke.
    if (strokeColor != Color.TRANSPARENT) drawable.setStroke(dp(1), strokeColor);
    return drawable;
  }

  public TextView createText(String text, int sizeSp, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setText(text);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    // Dropping font padding lets vertical centring follow the glyphs.
    view.setIncludeFontPadding(false);
    view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }
}
