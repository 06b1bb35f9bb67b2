package com.meldetec.musiksundamp3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

   /**
    * This is final with an empty body, so subclasses cannot change onCreatePreferences.
    */
   @Override
   public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
   }
}
