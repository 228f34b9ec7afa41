/*
 * Decides the app's first screen from the bundled setting in Properties. At ALL_BUNDLED or above,
 * it shows a grid of related products, filled first from a cached download or the bundled asset
 * and then replaced by an asynchronous fetch of the products URL. For a single-module bundle, it
 * forwards straight to that module's menu and finishes. Tapping a product launches it if it is
 * installed, and otherwise opens its store page. The buttons and the options menu open the
 * modules, the follow and about screens, or exit.
 */
package com.valralor.pass;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.androidquery.util.XmlDom;
import com.valralor.pass.helpers.LaunchHelper;
import com.valralor.pass.helpers.ProductPageAdapter;
import com.valralor.pass.models.Properties;
import com.valralor.passengine.emtpasslite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class MainMenuActivity extends Activity implements OnItemClickListener {

	private static final String TAG = MainMenuActivity.class.getSimpleName();

	/**
	 * Chooses the store URL scheme for products that are not installed; it is set from Properties
	 * in onCreate.
	 */
	private boolean isAmazonApp = false;
	private AQuery aQuery;
	private ProgressBar indicator;
	private ProductPageAdapter productAdapter;

	/**
	 * Reused across parses: parseXML clears and refills this same list, then gives it to the
	 * adapter.
	 */
	ArrayList<HashMap<String, String>> products = new ArrayList<HashMap<String, String>>();

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pyramid_view);

		Integer bundled = new Properties(this).getBundled();
		// Uses >= so any value above ALL_BUNDLED also gets the grid. The other modes are matched
		// exactly, and any remaining value only logs an error and leaves the bare layout.
		if (bundled >= Properties.ALL_BUNDLED) {
			aQuery = new AQuery(this);
			indicator = (ProgressBar) findViewById(R.id.indicator);
			showIndicator();

			productAdapter = new ProductPageAdapter(this);
			GridView productGrid = (GridView) findViewById(R.id.product_grid);
			productGrid.setAdapter(productAdapter);
			productGrid.setOnItemClickListener(this);

			Properties props = new Properties(this);
			isAmazonApp = props.bundledForAmazon();
			String productsUrl = props.getRelatedProductsUrl();

			// Use the cached product list if present, otherwise the bundled asset
			File file = aQuery.getCachedFile(productsUrl);
			if (file == null || !file.exists()) {
				try {
					// Fails quietly if the asset cannot be opened, leaving the grid empty until
					// the fetch below returns. A parse error is logged, and the stream is still
					// closed.
					InputStream fis = getResources().getAssets().open("limmer_products.xml");
					XmlDom xml = null;
					try {
						xml = new XmlDom(fis);
					} catch (SAXException e) {
						Log.w(TAG, "error parsing assets file");
					}
					fis.close();
					if (xml != null) {
						parseXML(xml);
					}
				} catch (Exception e) {

				}
			} else {
				try {
					FileInputStream fis = new FileInputStream(file);
					XmlDom xml = null;
					try {
						xml = new XmlDom(fis);
					} catch (SAXException e) {
						Log.w(TAG, "error parsing local file");
					}
					fis.close();
					if (xml != null) {
						parseXML(xml);
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "file not found - " + file.getAbsolutePath());
				} catch (IOException e) {
					Log.e(TAG, "error closing " + file.getAbsolutePath());
				}
			}

			// A successful download is parsed and replaces whatever the cache or the asset
			// supplied. A failed one only logs its status, so the earlier list stays.
			AjaxCallback<XmlDom> cb = new AjaxCallback<XmlDom>() {
				@Override
				public void callback(String url, XmlDom xml, AjaxStatus status) {

					if (xml != null) {
						parseXML(xml);
					} else {
						Log.w(TAG, "Failed to load" + status.toString());
					}
				}
			};

			// Ties the progress bar, which showIndicator made visible, to this request.
			aQuery.progress(R.id.indicator).ajax(productsUrl, XmlDom.class, cb);
		} else if (bundled == Properties.EXAM_ONLY) {
			// Finishes right after starting the module menu so Back does not return here; the fade
			// transition is applied after finish.
			Intent i = new Intent(this, ExamMenuActivity.class);
			startActivity(i);
			finish();
			this.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

		} else if (bundled == Properties.REVIEW_ONLY) {
			Intent i = new Intent(this, ReviewMenuActivity.class);
			startActivity(i);
			finish();
			this.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

		} else if (bundled == Properties.STUDY_ONLY) {
			Intent i = new Intent(this, StudyMenuActivity.class);
			startActivity(i);
			finish();
			this.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		} else {
			Log.e(TAG, "should not be here " + bundled);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The library cache is cleared in the background only when this activity is the root of
		// its task.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);

		}
	}

	public void testButtonPressed(View target) {
		Intent i = new Intent(this, ExamMenuActivity.class);

		startActivity(i);
	}

	public void reviewButtonPressed(View target) {
		Intent i = new Intent(this, ReviewMenuActivity.class);
		startActivity(i);
	}

	public void studyButtonPressed(View target) {
		Intent i = new Intent(this, StudyMenuActivity.class);

		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.pyramid_menu, menu);
		// Follow is always shown in the action bar, and About only when there is room.
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.follow), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.about), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.exit: {
				finish();
				handled = true;
				break;
			}
			case R.id.follow: {
				final Intent intent = new Intent().setClass(this, FollowUsActivity.class);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.about: {
				final Intent intent = new Intent().setClass(this, ChooseAboutActivity.class);
				startActivity(intent);
				handled = true;
				break;
			}
			default: {
				break;
			}
		}
		return handled;
	}

	/**
	 * The indicator is assigned only in the product-grid branch of onCreate, so these helpers
	 * belong to that mode.
	 */
	public void showIndicator() {
		indicator.setVisibility(View.VISIBLE);
	}

	public void hideIndicator() {
		indicator.setVisibility(View.INVISIBLE);
	}

	public void toggleIndicator() {
		if (indicator.isShown()) {
			hideIndicator();
		} else {
			showIndicator();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The package identifier is read from the tag of the product_name view; a cell without
		// that view ignores the tap.
		View productNameView = v.findViewById(R.id.product_name);
		if (productNameView != null) {
			String identifier = (String) productNameView.getTag();
			if (isInstalled(identifier)) {
				Intent i = getPackageManager().getLaunchIntentForPackage(identifier);
				startActivity(i);
			} else {
				if (isAmazonApp) {
					// An uninstalled product opens its store page, using the alternate scheme when
					// isAmazonApp is set and the market details scheme otherwise.
					LaunchHelper.launchMarket(this, "amzn://apps/android?p=" + identifier);
				} else {
					LaunchHelper.launchMarket(this, "market://details?id=" + identifier);
				}
			}

		}

	}

	public boolean isInstalled(String identifier) {
		boolean installed = false;
		try {
			// A NameNotFoundException means the package is not installed, so installed stays
			// false.
			getPackageManager().getPackageInfo(identifier, 0);
			installed = true;
		} catch (NameNotFoundException e) {

		}

		return installed;
	}

	public void parseXML(XmlDom xml) {

		// Each product element becomes a map with its name, its identifier and, only when an icon
		// is given, an image URL built from the icon file name.
		List<XmlDom> entries = xml.tags("product");
		products.clear();

		for (XmlDom entry : entries) {
			HashMap<String, String> product = new HashMap<String, String>();

			product.put("name", entry.text("name"));
			product.put("identifier", entry.text("identifier"));
			String icon = entry.text("icon");
			if (icon != null)
				product.put("image", "http://products.example/products/icons/" + icon);
			products.add(product);
		}
		// The adapter receives the same list instance on every parse.
		productAdapter.setList(products);

	}

}
