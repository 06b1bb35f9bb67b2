package com.meldetec.musiksundamp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
  protected Toolbar toolbar;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_layout);
    this.toolbar = (Toolbar)findViewById(R.id.toolbar);
    // The layout may lack a toolbar, and then getSupportActionBar can return null, which is why
    // the next block checks for it.
    if (this.toolbar != null) {
      setSupportActionBar(this.toolbar);
    }
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null)
    {
      supportActionBar.setDisplayUseLogoEnabled(false);
      supportActionBar.setDisplayShowCustomEnabled(false);
      supportActionBar.setDisplayShowHomeEnabled(true);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setDisplayShowTitleEnabled(true);
      // The title resource is a format string that takes the app name as its single argument.
      supportActionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
    }
    TextView appVersionView = (TextView)findViewById(R.id.app_version);
    if (appVersionView != null) {
      // The version name comes from AppHelper.getVersionName and is passed through Html.fromHtml,
      // so markup in the resource is rendered rather than shown literally.
      appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppHelper.getVersionName(this))));
    }
    TextView developerView = (TextView)findViewById(R.id.app_developer);
    if (developerView != null)
    {
      developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>indonesia</b>")));
      // The view is made visible explicitly, so the developer line shows even if the layout
      // declares it hidden.
      developerView.setVisibility(View.VISIBLE);
    }
    TextView buildVersionView = (TextView)findViewById(R.id.build_version);
    if (buildVersionView != null) {
      buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.0.2/379"));
    }
    TextView copyrightView = (TextView)findViewById(R.id.copyright);
    if (copyrightView != null) {
      copyrightView.setText(getString(R.string.about_dialog_copyright, "2017"));
    }
    // Every optional view is null-checked, so the layout may leave any of them out.
    View analyticsNotice = findViewById(R.id.analytics_notice);
    if (analyticsNotice != null) {
      // Of the views from here on, only the separator is shown, while the notice, logo, banner and
      // custom text are hidden.
      analyticsNotice.setVisibility(View.GONE);
    }
    View aboutSeparator = findViewById(R.id.about_separator);
    if (aboutSeparator != null) {
      aboutSeparator.setVisibility(View.VISIBLE);
    }
    View aboutAndromo = findViewById(R.id.about_andromo);
    if (aboutAndromo != null) {
      aboutAndromo.setVisibility(View.GONE);
    }
    View andromoLogo = findViewById(R.id.andromo_logo);
    if (andromoLogo != null) {
      andromoLogo.setVisibility(View.GONE);
    }
    View andromoBanner = findViewById(R.id.andromo_banner);
    if (andromoBanner != null) {
      andromoBanner.setVisibility(View.GONE);
    }
    TextView customText = (TextView)findViewById(R.id.custom_text);
    if (customText != null) {
      customText.setVisibility(View.GONE);
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The home item is the up arrow enabled in onCreate. Finishing returns to the previous screen,
    // and the superclass result is still returned for every item.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
}
