/*
 * Static helpers that read the app's own package data: its version name, and the label resource
 * and text used as a title. getDefaultTitle falls back to loading the label when getThemeId found
 * no resource id.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static information about the app.
 */
final class AppHelper {
   private AppHelper() {
   }

   static String getVersionName(Context c) {
      try {
         return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         // An empty string when the package manager does not know this package.
         return "";
      }
   }

   /** The string resource of the app's title (its manifest label), or 0. */
   static int getThemeId(Context c) {
      return c.getApplicationInfo().labelRes;
   }

   /** The title that getThemeId named: what the share text says is being listened to. */
   static String getDefaultTitle(Context c, int themeId) {
      return themeId != 0 ? c.getString(themeId) : c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
   }
}
