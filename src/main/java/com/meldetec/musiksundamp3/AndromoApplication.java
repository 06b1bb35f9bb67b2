/*
 * Sets up the application process: attachBaseContext enables multidex before onCreate runs.
 * onCreate then stores the static a.a instance, caches the application resources and context in
 * static fields, and touches the ComponentManager and ServiceManager holders. Between those holder
 * reads it initializes AdManager.
 */
package com.meldetec.musiksundamp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
   private static Context appContext;
   private static Resources resources;
   private a squareHelper;

   @Override
   protected void attachBaseContext(Context context) {
      super.attachBaseContext(context);
      // MultiDex.install has to run here, before onCreate, so that classes in secondary dex files
      // can be loaded by the code onCreate reaches.
      MultiDex.install(this);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.squareHelper = a.a;
      resources = this.getResources();
      appContext = this.getApplicationContext();
      // Reading Holder.INSTANCE makes each holder class run its static initialization now, during
      // application startup.
      ComponentManager componentManager1 = ComponentManager.Holder.INSTANCE;
      ComponentManager componentManager2 = ComponentManager.Holder.INSTANCE;
      ComponentManager componentManager3 = ComponentManager.Holder.INSTANCE;
      ComponentManager componentManager4 = ComponentManager.Holder.INSTANCE;
      AdManager.initialize();
      ServiceManager serviceManager1 = ServiceManager.Holder.INSTANCE;
      ServiceManager serviceManager2 = ServiceManager.Holder.INSTANCE;
   }
}
