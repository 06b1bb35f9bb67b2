/*
 * Gives each screen of the app a common frame. onCreate calls the subclass's setContentView() hook
 * first, so the lookup of R.id.toolbar finds that layout's toolbar and installs it as the action
 * bar. The Up arrow appears only when a subclass makes isParentReachable() return true. Pressing
 * Up goes through ParentResolver, which walks getParentClassNamesArray() in order. Both the About
 * item and Up land in onOptionsItemSelected, and the default hooks return empty or false values
 * that subclasses override.
 */
package com.meldetec.musiksundamp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, sets up the
 * toolbar with Up navigation to the first reachable parent, and adds the common About item.
 */
public abstract class AndromoActivity extends AppCompatActivity {
   protected String getActivityTypeForAnalytics() {
      return "";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * An empty array by default, so findParent returns null and Up falls through to the superclass
    * handling.
    */
   public String[] getParentClassNamesArray() {
      return new String[0];
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * False by default, so onCreate never shows the Up arrow unless a subclass overrides this.
    */
   protected boolean isParentReachable() {
      return false;
   }

   /**
    * -1 means no colour was found; the screen then keeps the colours of its theme.
    */
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
   }

   /**
    * Must set the layout; onCreate calls it before looking up R.id.toolbar, so the toolbar must be
    * in the layout set here.
    */
   protected abstract void setContentView();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView();
      if (isToolbarEnabled()) {
         Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
         // A layout without R.id.toolbar skips setSupportActionBar, and getSupportActionBar() then
         // gives whatever action bar the theme provides, possibly none.
         if (toolbar != null) {
            setSupportActionBar(toolbar);
         }
         ActionBar actionBar = getSupportActionBar();
         if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
         }
      }
      // The toolbar has no image to take a palette from, so the swatch reports no colour, after the
      // subclass's onCreate has finished.
      getWindow().getDecorView().post(new Runnable() {
         @Override
         public void run() {
            onToolbarSwatchReady(-1, -1);
         }
      });
   }

   protected void setToolbarTitle(int stringRes) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(stringRes);
      }
   }

   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
      // Adds About in the secondary category, which places it after items of lower categories; its
      // id is the one onOptionsItemSelected matches.
      menu.add(0, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.about) {
         startActivity(new Intent(this, AndromoAboutActivity.class));
         return true;
      }
      if (item.getItemId() == android.R.id.home) {
         Class<?> parent = ParentResolver.findParent(this);
         if (parent != null) {
            // CLEAR_TOP returns to an existing instance of the parent and drops the screens above
            // it, and finish() closes this one, so repeated Up does not pile up screens.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
         }
      }
      // Other items, and Up when no parent class was found, go to the superclass.
      return super.onOptionsItemSelected(item);
   }

   public static class ParentResolver {
      public ParentResolver() {
      }

      /**
       * The first class of the activity's parent names that is an activity of this app other than
       * itself, or null.
       */
      static Class<?> findParent(AndromoActivity activity) {
         // Names are tried in array order, and the first one that loads, is an Activity and is not
         // this screen's own class wins. Example: for {"x.Missing", own class, "x.Main"}, the
         // unknown name and the own class are skipped and x.Main is returned.
         for (String name : activity.getParentClassNamesArray()) {
            try {
               // Class.forName loads and initializes the class; a name that is not found is
               // skipped by the empty catch rather than failing Up.
               Class<?> parent = Class.forName(name);
               if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                  return parent;
               }
            } catch (ClassNotFoundException e) {
            }
         }
         return null;
      }

      /**
       * True when Up can navigate to a parent; every UI style navigates the same way.
       */
      boolean isReachable(AndromoActivity activity, String style) {
         return findParent(activity) != null;
      }
   }
}
