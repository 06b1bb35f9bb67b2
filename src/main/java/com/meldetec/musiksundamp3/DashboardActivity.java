package com.meldetec.musiksundamp3;

/**
 * Base of the app's dashboard screens, the roots that the other screens navigate Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
