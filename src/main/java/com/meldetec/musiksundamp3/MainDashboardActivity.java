/*
 * Shows the entries of R.array.dashboard_titles in the list. On a tap, it starts the activity
 * whose class name sits at the same position in R.array.dashboard_classes.
 */
package com.meldetec.musiksundamp3;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped.
 */
public class MainDashboardActivity extends ActionBarListDashboardActivity {
   @Override
   protected void setContentView() {
      setContentView(R.layout.dashboard);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ListView list = (ListView) findViewById(android.R.id.list);
      list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
            getResources().getStringArray(R.array.dashboard_titles)));
      list.setOnItemClickListener(this);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      return onCreateOptionsMenu(getMenuInflater(), menu, false);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The two arrays must be in the same order, and dashboard_classes must be at least as long
      // as the titles, or the lookup throws for the extra rows.
      String className = getResources().getStringArray(R.array.dashboard_classes)[position];
      // The class name must be a fully qualified activity declared in this app's manifest, or
      // startActivity throws ActivityNotFoundException.
      startActivity(new Intent().setClassName(this, className));
   }
}
