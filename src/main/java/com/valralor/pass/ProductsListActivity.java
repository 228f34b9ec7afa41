package com.valralor.pass;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.valralor.pass.helpers.LaunchHelper;
import com.valralor.pass.helpers.LimmerProductsFeedHelper;
import com.valralor.pass.helpers.ProductsListViewAdapter;
import com.valralor.pass.models.Properties;
import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @class ProductsListActivity
 * Shows a list of apps, which can be purchased in the market or Amazon AppStore.
 * Uses the LimmerProductsFeedHelper to parse the products list from the XML file passed in the extras.
 *
 */
public class ProductsListActivity extends ListActivity {
	/**
	 * Tag for log output from this screen.
	 */
	public static final String TAG = "Products List";
	
	private ArrayList<HashMap<String, String>> products;
	private ProductsListViewAdapter adapter;
	private LimmerProductsFeedHelper feedHelper;
	private Properties prop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products_list);
		prop = new Properties(this);

		// Without extras no feed helper is made, so the list stays empty.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			feedHelper = new LimmerProductsFeedHelper(this, extras.getString("xml_file"));
		}

		setTitle(getString(R.string.products_title));
		if (feedHelper != null) {
			products = feedHelper.parseXml();
		}
		// An adapter is set only when the feed produced at least one product; otherwise the list
		// shows no rows.
		if(products != null && products.size() > 0){
			adapter = new ProductsListViewAdapter(products, this);
			setListAdapter(adapter);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.info_menu, menu);
		// The shared info menu's back item is dropped here because the action bar's Up (home)
		// button already finishes this screen.
		menu.removeItem(R.id.back);
		return true;
	}

	/**
	 * Standard menu selection behavior.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)  {
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.about:
				startActivity(new Intent(this, AboutViewActivity.class));
				break;
			default:
				handled = false;
		}

		return handled;
	}

	/**
	 * Redirects the user to an app store when they click on a product.
	 * Delegates to the proper app store depending on the app version running.
	 * If the product is already installed, this launches it instead.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions line up with products because the adapter was built from this same list.
		String identifier = products.get(position).get("identifier");
		
		// An installed product is launched directly; only uninstalled ones open a store page.
		if (adapter.isInstalled(identifier)) {
			Intent i = getPackageManager().getLaunchIntentForPackage(identifier);
			startActivity(i);
		} else if (prop.bundledForAmazon()) {
			LaunchHelper.launchMarket(this, "amzn://apps/android?p="+identifier);
		} else {
			LaunchHelper.launchMarket(this, "market://details?id="+identifier);
		}
	}
}
