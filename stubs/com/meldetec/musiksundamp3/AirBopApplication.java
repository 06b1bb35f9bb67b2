package com.meldetec.musiksundamp3;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's Application base class: the push service is not
 * rebuilt here, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
