/*
 * Abstract activity base that adds AdapterView item-click handling to AndromoActivity, leaving
 * onItemClick to subclasses.
 */
package com.meldetec.musiksundamp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
