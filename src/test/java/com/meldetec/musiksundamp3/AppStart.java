/*
 * Hosts the app under Robolectric in place of the system. It binds AudioService first, so screens
 * find its binder, then builds the chosen activity through setup and drains the queue of started
 * services. Finally it prints the visible texts and writes a PNG of the decor view. The screen
 * tests reuse the two static helpers, and they too call bindAudioService before building an
 * activity.
 */
package com.meldetec.musiksundamp3;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: the Application, then the launcher activity
 * (or the one that -Dapp.activity names); prints the texts the screen shows and saves a
 * screenshot to target/screenshot.png. Run through the README's start command. As the host it
 * also binds AudioService and hands the started services their intents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
   /** Creates AudioService and makes binding to it hand over its binder, as the system does. */
   static AudioService bindAudioService(Application app) {
      AudioService audio = Robolectric.buildService(AudioService.class).create().get();
      // Registers the service's binder for its component, so any bindService call to AudioService
      // receives it without a real system.
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
      return audio;
   }

   /** Hands each started service its intent as the system would, then delivers the replies. */
   static void runServices(Application app, AudioService audio) throws Exception {
      // Idling first runs the work posted during setup, which may queue more service starts.
      shadowMainLooper().idle();
      // Loops until no started service is left, idling after each one so its replies and any newly
      // started services are handled in turn.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowMainLooper().idle()) {
         Class<?> type = Class.forName(intent.getComponent().getClassName());
         // AudioService intents go to the one bound instance, so bound clients and start commands
         // share its state.
         if (type.isInstance(audio)) {
            audio.onStartCommand(intent, 0, 1);
         } else if (IntentService.class.isAssignableFrom(type)) {
            // onHandleIntent is protected, so it is called by reflection on a newly created
            // instance, on this thread instead of a worker; other service types are skipped.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
         }
      }
   }

   @Test
   public void start() throws Exception {
      // Defaults to the dashboard when no app.activity property is set.
      String name = System.getProperty("app.activity", MainDashboardActivity.class.getName());
      Application app = RuntimeEnvironment.getApplication();
      AudioService audio = bindAudioService(app);
      Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
      runServices(app, audio);
      View root = activity.getWindow().getDecorView();
      System.out.println("== " + name + ": " + activity.getTitle());
      print(root);
      // The decor view has already been laid out by setup, and its size gives the bitmap's size.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File file = new File("target/screenshot.png");
      try (FileOutputStream out = new FileOutputStream(file)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("== screenshot: " + file.getAbsolutePath());
   }

   private static void print(View view) {
      // Views that are not visible are skipped together with all their children.
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      // Empty texts are not printed.
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         System.out.println(((TextView) view).getText());
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
         }
      }
   }
}
