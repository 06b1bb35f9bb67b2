/*
 * Robolectric tests of the dashboard, the About screen and two custom views. Each test builds an
 * activity through its lifecycle and acts on it as a user or the system would. It then checks the
 * started intents, the shown texts or the measured sizes.
 */
package com.meldetec.musiksundamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/** The launcher, the About screen and the custom views. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {
   @Test
   public void dashboardListsTheScreensAndOpensTheOneTapped() {
      MainDashboardActivity dashboard = Robolectric.setupActivity(MainDashboardActivity.class);
      ListView list = dashboard.findViewById(android.R.id.list);
      // The dashboard lists eight screens; position 2 is the Audio163921 screen, so tapping it
      // must start that activity.
      assertEquals(8, list.getAdapter().getCount());
      assertEquals(dashboard.getString(R.string.Audio163921_activity_title), list.getAdapter().getItem(2));
      list.performItemClick(null, 2, 2);
      Intent started = shadowOf(dashboard).getNextStartedActivity();
      assertEquals("com.meldetec.musiksundamp3.Audio163921", started.getComponent().getClassName());
   }

   @Test
   public void aboutShowsVersionAndDeveloperAndClosesOnUp() {
      MainDashboardActivity dashboard = Robolectric.setupActivity(MainDashboardActivity.class);
      // The About item starts AndromoAboutActivity, and its intent is replayed to build that
      // activity.
      dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.about));
      Intent about = shadowOf(dashboard).getNextStartedActivity();
      Activity activity = Robolectric.buildActivity(AndromoAboutActivity.class, about).setup().get();
      assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
      TextView developer = activity.findViewById(R.id.app_developer);
      assertEquals(View.VISIBLE, developer.getVisibility());
      assertEquals("Developed by indonesia", developer.getText().toString());
      // Up, sent as android.R.id.home, must finish the About screen.
      activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
      assertTrue(activity.isFinishing());
   }

   /**
    * Builds an attribute set from pairs of an attribute id, written as a decimal string, and its
    * value, so it expects an even number of arguments.
    */
   private static AttributeSet attrs(String... nameValues) {
      Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
      for (int i = 0; i < nameValues.length; i += 2) {
         builder.addAttribute(Integer.parseInt(nameValues[i]), nameValues[i + 1]);
      }
      return builder.build();
   }

   @Test
   public void customViewsReadTheirAttributes() {
      Activity activity = Robolectric.setupActivity(MainDashboardActivity.class);
      // A literal colour and a colour resource both set a colour filter; no tint attribute leaves
      // none.
      TintableImageView tinted = new TintableImageView(activity, attrs("" + R.attr.tint, "#ff0000"));
      assertTrue(tinted.getColorFilter() != null);
      assertTrue(new TintableImageView(activity, attrs("" + R.attr.tint, "@color/primary")).getColorFilter() != null);
      assertFalse(new TintableImageView(activity, attrs()).getColorFilter() != null);

      // A 200x100 drawable whose height is capped at half of a 400px-high ancestor is 400 wide.
      FrameLayout parent = new FrameLayout(activity);
      // The id lets the image find this layout as its aspect reference.
      parent.setId(R.id.about_box);
      parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
      AspectRatioImageView image = new AspectRatioImageView(activity, attrs("" + R.attr.aspectConstrain, "height",
            "" + R.attr.aspectRatioReference, "@id/about_box", "" + R.attr.aspectRatioY, "0.5"));
      // Overrides the intrinsic size, since a ColorDrawable has no size of its own.
      ColorDrawable drawable = new ColorDrawable(Color.RED) {
         @Override public int getIntrinsicWidth() { return 200; }
         @Override public int getIntrinsicHeight() { return 100; }
      };
      image.setImageDrawable(drawable);
      parent.addView(image);
      // AT_MOST 400 lets the view grow up to 400 px in both directions.
      int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
      image.measure(spec, spec);
      assertEquals(400, image.getMeasuredWidth());
      // Without attributes, the view keeps the drawable's intrinsic width of 200 px.
      AspectRatioImageView plain = new AspectRatioImageView(activity, attrs());
      plain.setImageDrawable(drawable);
      plain.measure(spec, spec);
      assertEquals(200, plain.getMeasuredWidth());
   }
}
