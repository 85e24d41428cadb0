package drawables;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Utility methods for manipulating {@link Drawable}s. */
public abstract class DrawableUtils {
  /**
   * Draws one drawable on top of other with 'gravity = Gravity.CENTER'.
   *
   * @param base Background drawable.
   * @param top Drawable to overlay.
   * @return Resulting drawable.
   */
  @Nullable
  public static Drawable overlay(@Nullable Drawable base, @Nullable Drawable top) {
    // Either null returns the other unchanged, so two nulls return null.
    if (base == null) {
      return top;
    } else if (top == null) {
      return base;
    }

    // Index 1 below always refers to top, the overlay layer.
    LayerDrawable drawable = new LayerDrawable(new Drawable[] {base, top});
    int width;
    int height;
    // An intrinsic size of -1 means top has none, so it takes base's full size.
    if (top.getIntrinsicWidth() == -1 || top.getIntrinsicHeight() == -1) {
      width = base.getIntrinsicWidth();
      height = base.getIntrinsicHeight();
    } else if (top.getIntrinsicWidth() <= base.getIntrinsicWidth()
        && top.getIntrinsicHeight() <= base.getIntrinsicHeight()) {
      // Top fits inside base, so it keeps its own size.
      width = top.getIntrinsicWidth();
      height = top.getIntrinsicHeight();
    } else {
      // Top is scaled down to fit base while keeping its aspect ratio. Base 100x100 with top
      // 200x100 gives 100x50; with top 100x200 it gives 50x100.
      float topAspectRatio = (float) top.getIntrinsicWidth() / top.getIntrinsicHeight();
      float baseAspectRatio = (float) base.getIntrinsicWidth() / base.getIntrinsicHeight();
      if (topAspectRatio >= baseAspectRatio) {
        width = base.getIntrinsicWidth();
        height = (int) (width / topAspectRatio);
      } else {
        height = base.getIntrinsicHeight();
        width = (int) (height * topAspectRatio);
      }
    }

    // API 23 and up can size and center a layer directly. Older versions inset the layer by half
    // the leftover space on each side: base 101 wide, width 50 gives 25 per side, dropping one
    // pixel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      drawable.setLayerSize(1, width, height);
      drawable.setLayerGravity(1, Gravity.CENTER);
    } else {
      int horizontalPadding = (base.getIntrinsicWidth() - width) / 2;
      int verticalPadding = (base.getIntrinsicHeight() - height) / 2;
      drawable.setLayerInset(
          1, horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    return drawable;
  }

  /**
   * Wraps and mutates the given {@link Drawable} with {@link DrawableCompat#wrap(Drawable)} when
   * {@code tint} is not null, and sets the tint mode on it if one is given.
   *
   * @param drawable The drawable to be tinted.
   * @param tint The {@link ColorStateList}.
   * @param tintMode The {@link android.graphics.PorterDuff.Mode}.
   * @return The wrapped drawable or {@code drawable} if {@code tint} is null.
   */
  @Nullable
  public static Drawable tint(
      @Nullable Drawable drawable,
      @Nullable ColorStateList tint,
      @Nullable PorterDuff.Mode tintMode) {
    // Nothing is wrapped or mutated when tint is null.
    return applyTint(drawable, tint, tintMode, false);
  }

  /**
   * Like {@link #tint}, but also mutates the drawable when {@code tint} is null and {@link
   * Build.VERSION#SDK_INT} is less than 23.
   *
   * @param drawable The drawable to be tinted.
   * @param tint The {@link ColorStateList}.
   * @param tintMode The {@link android.graphics.PorterDuff.Mode}.
   * @return The wrapped drawable, or {@code drawable} if {@code tint} is null.
   */
  @Nullable
  public static Drawable tintLegacy(
      @Nullable Drawable drawable,
      @Nullable ColorStateList tint,
      @Nullable PorterDuff.Mode tintMode) {
    // Below API 23 the drawable is mutated even without a tint.
    boolean mutate = Build.VERSION.SDK_INT < 23;
    return applyTint(drawable, tint, tintMode, mutate);
  }

  private static Drawable applyTint(
      @Nullable Drawable drawable,
      @Nullable ColorStateList tint,
      @Nullable PorterDuff.Mode tintMode,
      boolean mutate) {
    if (drawable == null) {
      return null;
    }
    // Only whether tint is null matters here; its colors are not set on the drawable in this
    // method.
    if (tint != null) {
      // mutate() keeps the tint mode from spreading to other drawables that share the same
      // constant state.
      drawable = DrawableCompat.wrap(drawable).mutate();
      if (tintMode != null) {
        DrawableCompat.setTintMode(drawable, tintMode);
      }
    } else if (mutate) {
      drawable.mutate();
    }
    return drawable;
  }

  /**
   * Returns an array with checked state added to existing states.
   *
   * @param stateSet The existing drawable states.
   * @return The new drawable states array.
   */
  public static int[] addCheckedState(int[] stateSet) {
    // The scan stops at an existing checked state or at the first 0, which marks an unused slot.
    // {a, 0, 0} becomes {a, checked, 0}, and {a, b} becomes {a, b, checked}. The input is never
    // changed, but it is returned as is when checked is already present.
    for (int i = 0; i < stateSet.length; i++) {
      if (android.R.attr.state_checked == stateSet[i]) {
        // This array already has the stateful attribute. No need to modify it.
        return stateSet;
      }
      if (stateSet[i] == 0) {
        // This array has an empty space, insert the stateful attribute here.
        int[] newSet = stateSet.clone();
        newSet[i] = android.R.attr.state_checked;
        return newSet;
      }
    }
    // This array has no space for the new attribute. Create a new one.
    int[] newSet = Arrays.copyOf(stateSet, stateSet.length + 1);
    newSet[stateSet.length] = android.R.attr.state_checked;
    return newSet;
  }

  /**
   * Returns an array of the same length with all occurrences of the checked state removed.
   *
   * @param stateSet The original state set.
   * @return The state set without a checked state.
   */
  public static int[] removeCheckedState(int[] stateSet) {
    // Always a new array of the same length. Removed entries leave zeros at the end: {a, checked,
    // b} gives {a, b, 0}.
    int[] newSet = new int[stateSet.length];
    int i = 0;
    for (int state : stateSet) {
      if (state != android.R.attr.state_checked) {
        newSet[i] = state;
        i++;
      }
    }
    return newSet;
  }

  /** Returns the {@link AttributeSet} for parsing custom attributes within a drawable. */
  public static AttributeSet getBadgeAttributes(
      Context context, @XmlRes int drawableResId, CharSequence tagName) {
    try {
      XmlPullParser parser = context.getResources().getXml(drawableResId);
      int type;
      // Skips everything before the first start tag. Reaching the end of the document first is an
      // error.
      do {
        type = parser.next();
      } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
      if (type != XmlPullParser.START_TAG) {
        throw new XmlPullParserException("No start tag found");
      }
      // The root element must be named tagName exactly.
      if (!TextUtils.equals(parser.getName(), tagName)) {
        throw new XmlPullParserException("Must have a <" + tagName + "> start tag");
      }
      return Xml.asAttributeSet(parser);
    } catch (XmlPullParserException | IOException e) {
      // Parse and IO failures are rethrown as NotFoundException with the id in hex, keeping the
      // original error as the cause.
      Resources.NotFoundException exception =
          new Resources.NotFoundException(
              "Can't load badge resource ID #0x" + Integer.toHexString(drawableResId));
      exception.initCause(e);
      throw exception;
    }
  }

  /**
   * Sets the given {@link Path} to the given {@link android.graphics.Outline}. Does nothing before
   * API 21.
   *
   * @param outline The outline to set the path on.
   * @param path The path to set on the outline.
   */
  public static void setOutlinePath(@NonNull Outline outline, @NonNull Path path) {
    // API 30 accepts any path. On API 29 a concave path throws, and it is ignored, leaving the
    // outline unchanged. On 21 to 28 convexity is checked first. Below 21 nothing happens.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      outline.setPath(path);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        outline.setConvexPath(path);
      } catch (IllegalArgumentException e) {
        // Path is concave, do nothing.
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && path.isConvex()) {
      // Only set the path if it is convex.
      outline.setConvexPath(path);
    }
  }

  /**
   * Sets the radius on RippleDrawable.
   *
   * @param rippleDrawable The target RippleDrawable
   * @param radius The radius value to set
   */
  public static void setRippleRadius(RippleDrawable rippleDrawable, int radius) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      rippleDrawable.setRadius(radius);
    } else {
      // Below API 23 the radius is set through the non-public setMaxRadius by reflection. Any
      // failure there becomes an IllegalStateException.
      try {
        Method setMaxRadiusMethod =
            RippleDrawable.class.getDeclaredMethod("setMaxRadius", int.class);
        setMaxRadiusMethod.invoke(rippleDrawable, radius);
      } catch (NoSuchMethodException
          | InvocationTargetException
          | IllegalAccessException exception) {
        throw new IllegalStateException("Couldn't set RippleDrawable radius", exception);
      }
    }
  }

  public static void setTintColor(@NonNull Drawable drawable, @ColorInt int color) {
    // Color.TRANSPARENT (0) means no color, so it clears the tint or filter; a fully transparent
    // tint cannot be set this way.
    boolean colorChanged = color != Color.TRANSPARENT;
    // Only API 21 exactly takes the color filter path.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
      // On API 21 a color filter is used instead of a tint.
      if (colorChanged) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      } else {
        // When color isn't specified, clear the color filter
        drawable.setColorFilter(null);
      }
    } else {
      if (colorChanged) {
        DrawableCompat.setTint(drawable, color);
      } else {
        DrawableCompat.setTintList(drawable, null);
      }
    }
  }

  @Nullable
  public static PorterDuffColorFilter createTintFilter(
      @Nullable Drawable drawable,
      @Nullable ColorStateList tintColor,
      @Nullable PorterDuff.Mode tintMode) {
    // Returns null unless both tint and mode are given.
    if (tintColor == null || tintMode == null) {
      return null;
    }
    // The drawable must be non-null here, because its state picks the color. The fallback is
    // transparent when no state matches.
    int color = tintColor.getColorForState(drawable.getState(), Color.TRANSPARENT);
    return new PorterDuffColorFilter(color, tintMode);
  }
}
