/*
 * Abstract base combining DashboardActivity with AdapterView item-click handling; subclasses must
 * implement onItemClick.
 */
package com.meldetec.musiksundamp3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
