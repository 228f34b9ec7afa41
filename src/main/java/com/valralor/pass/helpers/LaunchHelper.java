/*
 * Opens the store link from resources, or a link the caller gives, in whichever activity handles
 * ACTION_VIEW. If the launch throws, an error dialog is shown instead.
 */
package com.valralor.pass.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valralor.passengine.emtpasslite.R;

public class LaunchHelper {

	public static void launchMarket(Context c)
	{
		launchMarket(c, c.getString(R.string.market_link));
	}

	public static void launchMarket(Context c, String link)
	{
		// Any exception, such as no app handling the URI or a link that will not parse, is caught
		// and shows a cancelable dialog with one OK button that only closes it.
		try {
			Uri uri = Uri.parse(link);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			c.startActivity(i);
		} catch (Exception anfe) {

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(c);
			alt_bld.setMessage(c.getString(R.string.market_error))
					.setCancelable(true)
					.setNeutralButton("OK", null)
					.setIcon(R.drawable.market_icon)
					.setTitle("Market Error")
					.show();
		}
	}

}
