/*
 * A small hub screen with an up arrow, plus buttons that open the about screen or a product list.
 * The product list is loaded from the XML file named in the "xml_file" extra.
 */
package com.valralor.pass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valralor.passengine.emtpasslite.R;

public class ChooseAboutActivity extends Activity {
	protected static final String TAG = ChooseAboutActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_about_view);
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.info_menu, menu);
		menu.removeItem(R.id.back);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Unhandled ids return false; home finishes the activity, and about opens the same screen
	    // as the button.
	    boolean retValue = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	    case R.id.about:
	        aboutButtonPressed(null);
	        break;
	    default:
	    	retValue = false;
	    }
	    return retValue;
	}

	public void aboutButtonPressed(View v) {
		startActivity(new Intent(this, AboutViewActivity.class));
	}
	
	public void appsButtonPressed(View v) {
		Intent i = new Intent(this, ProductsListActivity.class);
		// ProductsListActivity reads this extra to choose which XML product list to show.
		i.putExtra("xml_file", "limmer_products.xml");
		startActivity(i);
	}
}
