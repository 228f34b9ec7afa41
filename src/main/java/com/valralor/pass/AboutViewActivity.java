package com.valralor.pass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutViewActivity extends Activity {

    private static final String TAG = AboutViewActivity.class.getSimpleName();

    private TextView versionText;

    /**
     * Counts logo taps since this activity instance was created; only the value 3 triggers
     * anything.
     */
    private int numLogoTaps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_view);

        versionText = (TextView) findViewById(R.id.version_label);

        try {
            // Flags of 0 request no extra package details, since only versionName of the app's own
            // package is needed.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The "Version: " prefix is removed again by contactButtonPressed, so the two strings
            // must stay identical.
            versionText.setText("Version: " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText("Version: unknown");
        }

        // Copyright text is built in code so it can include the current year
        TextView copyrightText = (TextView) findViewById(R.id.copyright_text);
        if (copyrightText != null) {
            copyrightText.setText(copyrightText());
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        numLogoTaps = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.about_menu, menu);

        MenuItem settings = menu.findItem(R.id.settings);
        // Forces the settings item into the action bar instead of the overflow menu.
        MenuItemCompat.setShowAsAction(settings, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Any other item leaves result false, so the framework may handle it.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                result = true;
                break;

            case R.id.settings:
                startActivity(new Intent(this, SettingsViewActivity.class));
                result = true;
                break;
        }

        return result;
    }

    public void logoButtonPressed(View target) {
        numLogoTaps++;

        // Equality rather than >= makes the unlock run once per instance: the fourth and later
        // taps push the counter past 3 and do nothing.
        if (numLogoTaps == 3) {
            // unlockAll reports whether anything changed; when it returns false no dialog is
            // shown.
            boolean anyUnlocked = UserSession.currentSession().unlockAll();

            if (anyUnlocked) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Exams Unlocked");
                alertDialog.setMessage("All exams have been unlocked");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        // The OK button needs no action because AlertDialog closes itself after
                        // the click.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                alertDialog.show();
            }
        }
    }

    /**
     * Opens a mail chooser with a support request prefilled with device and app details.
     */
    public void contactButtonPressed(View view) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studyapp.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "PASS Android Support Request");
        String deviceModel = Build.MODEL;
        String deviceBrand = Build.BRAND;
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceDevice = Build.DEVICE;
        String deviceProduct = Build.PRODUCT;
        String androidVersion = android.os.Build.VERSION.RELEASE;
        String bodyTemplate = "Please enter some details here...\n\n" +
            "Manufacturer: %s\n" +
            "Model: %s\n" +
            "Product: %s\n" +
            "Brand: %s\n" +
            "Device: %s\n" +
            "OS Version: %s\n" +
            "App version: %s";
        // Reuses the label set in onCreate, so "Version: 2.3" becomes "2.3" and the fallback
        // becomes "unknown".
        String versionString = versionText.getText().toString().replace("Version: ", "");
        // Arguments follow the template's placeholder order, which differs from the order the
        // values were read above (manufacturer comes before model).
        String bodyText = String.format(bodyTemplate, deviceManufacturer, deviceModel,
            deviceProduct, deviceBrand, deviceDevice, androidVersion, versionString);
        i.putExtra(Intent.EXTRA_TEXT, bodyText );
        // Wrapping the intent in a chooser lets the user pick the sending app each time instead of
        // using a default.
        startActivity(Intent.createChooser(i, "Send mail..."));
    }

    //helpers
    private String copyrightText() {
        // Replaces the fixed starting year inside the label with a range ending at the current
        // year; a label without that exact year text is returned unchanged.
        String value = getResources().getString(R.string.copyright_label);
        Date date = new Date();
        // Locale.ENGLISH keeps the year in Western digits whatever the device locale is.
        DateFormat dateFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        return value.replace("2011", "2011-" + dateFormat.format(date));
    }

}
