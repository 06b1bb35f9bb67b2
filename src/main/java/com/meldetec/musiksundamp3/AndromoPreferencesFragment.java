package com.meldetec.musiksundamp3;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

   /**
    * This is final with an empty body, so subclasses cannot change a().
    */
   @Override
   public final void a() {
   }
}
