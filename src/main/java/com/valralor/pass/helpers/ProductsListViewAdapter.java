package com.valralor.pass.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valralor.passengine.emtpasslite.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists products, each with an icon read from the app's assets and a name styled by whether the
 * product's identifier is an installed package. updateProducts swaps the list and triggers a
 * redraw. getView inflates products_list_item only when no recycled view is given, and caches its
 * icon and title views in a ViewHolder tag. On each bind it decodes the "icon" asset, falling back
 * to the market icon, and makes one package-manager lookup through isInstalled to pick bold blue
 * or plain black text.
 */
public class ProductsListViewAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> products;
	private Context myContext;
	private Drawable paidAppIcon;
	private LayoutInflater mInflater;
	protected static final String TAG = "Products List Adapter";

	public ProductsListViewAdapter(ArrayList<HashMap<String, String>> products, Context context) {
		this.products = products;
		this.myContext = context;
		mInflater = LayoutInflater.from(context);
		// Loaded once and shared by every row whose asset icon cannot be read or decoded.
		paidAppIcon = context.getResources().getDrawable(R.drawable.market_icon);
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the product map, so callers that need the data must
		// index the list themselves.
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/* class ViewHolder */
	static class ViewHolder {
		ImageView listIcon;
		TextView itemTitle;
	}

	public void updateProducts(ArrayList<HashMap<String, String>> products) {
		this.products = products;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			// if no view is stored, inflate a view from the resources layout
			convertView = mInflater.inflate(R.layout.products_list_item, null);
			holder = new ViewHolder();
			// find the widgets in our inflated view and save them into our
			// holder class
			holder.listIcon = (ImageView) convertView.findViewById(R.id.list_icon);
			holder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
			convertView.setTag(holder); // store into convertView the holder tag
		} else {
			holder = (ViewHolder) convertView.getTag(); // get the holder tag
			// and assign to our
			// holder object
		}

		// The "identifier" value is treated as a package name by isInstalled below.
		String appIdentifier = products.get(position).get("identifier");
		// now I can fill the holder object variables and assign them to the
		// view

		if (null != holder.listIcon) {
			Bitmap bm = null;
			try {
				// A missing asset throws IOException, which is logged here; bm then stays null and
				// the row shows the fallback icon.
				bm = getBitmapFromAsset(products.get(position).get("icon"));
			} catch (IOException e) {
				Log.e(TAG, "error reading image " + products.get(position).get("icon"));
			}
			if (null != bm) {
				holder.listIcon.setImageBitmap(bm);
			} else {
				holder.listIcon.setImageDrawable(paidAppIcon);
			}

		}
		if (null != holder.itemTitle) {
			holder.itemTitle.setText(products.get(position).get("name"));
			// Both branches set typeface and colour, so a recycled row never keeps the styling of
			// the product it showed before.
			if (isInstalled(appIdentifier)) {
				holder.itemTitle.setTypeface(null, Typeface.BOLD);
				// Reads the colour resource as a string and parses it, so its string form must be
				// one that Color.parseColor accepts, such as "#RRGGBB".
				holder.itemTitle.setTextColor(Color.parseColor(myContext.getString(R.color.lc_dk_blue)));
			} else {
				holder.itemTitle.setTypeface(null, Typeface.NORMAL);
				holder.itemTitle.setTextColor(Color.BLACK);
			}
		}

		return convertView;
	}

	/**
	 * Returns true only if getPackageInfo finds the package; NameNotFoundException means it is not
	 * installed. For example, the identifier of an installed app gives true, and any unknown name
	 * gives false.
	 */
	public boolean isInstalled(String identifier) {
		PackageManager pm = this.myContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(identifier, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	private Bitmap getBitmapFromAsset(String strName) throws IOException {
		AssetManager assetManager = myContext.getAssets();
		Log.d(TAG, "reading image "+strName);
		InputStream istr = assetManager.open(strName);
		// decodeStream returns null when the bytes are not a decodable image, and that null leads
		// getView to use the fallback icon.
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		istr.close();
		return bitmap;
	}
	


}
