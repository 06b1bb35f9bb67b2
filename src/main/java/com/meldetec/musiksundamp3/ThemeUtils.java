/*
 * Resolves theme attributes into resource ids and colours. Callers wrap a context with the toolbar
 * theme through getThemedContext, read the active colour with getTextColor, and pass that colour
 * to getDimmedColor for inactive controls.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, which tint the player controls.
 */
final class ThemeUtils {
   private ThemeUtils() {
   }

   /** The resource an attribute of the context's theme points to, or 0. */
   static int getAttributeResourceId(Context c, int attr) {
      TypedValue value = new TypedValue();
      // Passing true follows references, so resourceId is the final resource; 0 means the
      // attribute is not set.
      return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
   }

   static Context getThemedContext(Context c, int themeRes) {
      // Resources resolved through the wrapper use themeRes layered over the theme of c.
      return new ContextThemeWrapper(c, themeRes);
   }

   /** The primary text colour of a (themed) context: the colour of an active control. */
   static int getTextColor(Context themed) {
      TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
      int color = a.getColor(0, 0xDFFFFFFF);
      a.recycle();
      return color;
   }

   /** The active colour faded by the theme's disabledAlpha: the colour of an inactive control. */
   static int getDimmedColor(Context themed, int activeColor) {
      TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
      // Without a disabledAlpha in the theme, the colour's alpha is halved.
      float alpha = a.getFloat(0, 0.5f);
      a.recycle();
      // Only the alpha byte changes: an opaque colour (alpha 255) with disabledAlpha 0.5 gets
      // alpha round(127.5) = 128, and its RGB is kept.
      return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
   }

   /** The colour value of a theme attribute such as colorPrimary, or 0 when it is not set. */
   static int resolveColor(Context c, int attr) {
      TypedValue value = new TypedValue();
      if (!c.getTheme().resolveAttribute(attr, value, true)) {
         return 0;
      }
      // A reference such as a colour resource is looked up through ContextCompat; a literal colour
      // is held directly in data.
      return value.resourceId != 0 ? ContextCompat.getColor(c, value.resourceId) : value.data;
   }
}
