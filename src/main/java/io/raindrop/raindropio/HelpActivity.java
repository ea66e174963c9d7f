/*
 * Help screen that shows the installed version name and offers three actions: an about page in a
 * browser, a mail chooser and a share chooser. The static activity field is set in onCreate and
 * used by buttonAbout. Both up and back close the screen and then call afterClose, which does
 * nothing.
 */
package io.raindrop.raindropio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HelpActivity extends AppCompatActivity {

	/**
	 * Static, so it keeps pointing at the last created instance.
	 */
	static Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		activity = this;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        if (toolbar != null) setSupportActionBar(toolbar);

		// Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);

		TextView mVersion = (TextView)findViewById(R.id.version);

		String version = "";
		try {
			// Reads versionName of this app's own package. If the lookup throws, an empty string
			// is shown instead.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mVersion.setText(version);

	}

	public void buttonAbout(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bookmarks.example/welcome"));
		activity.startActivity(i);
	}

	public void buttonMailTo(View v) {
		// ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle mail, and the
		// haveIdeas string is used as both subject and chooser title.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@bookmarks.example", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.haveIdeas));
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.haveIdeas)));
	}

	public void buttonShareUs(View v) {
		// Shares the site link as plain text, with the app name as subject.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "https://bookmarks.example");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.appName));
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareLinkVia)));
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isContinue = false;
        switch (item.getItemId()) {
            // Up finishes the activity and reports the item as handled. Other items go to the
            // superclass.
            case android.R.id.home:
                finish();
                afterClose();
                isContinue = true;
                break;
            default:isContinue = super.onOptionsItemSelected(item);
        }
        return isContinue;
    }

	public static void afterClose(){

	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        afterClose();
    }

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
