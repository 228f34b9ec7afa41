/*
 * Shows product maps as tiles, each with a name and an icon loaded from a URL. setList replaces
 * the backing list and triggers a redraw. getView inflates product_item only when no recycled view
 * is given, and keeps its widgets in a ViewHolder stored as the view's tag. It then binds the
 * name, tags the name view with the product identifier, and starts an AQuery image load whose
 * callback rounds the bitmap's corners by cornerRound.
 */
package com.valralor.pass.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductPageAdapter extends BaseAdapter {
	protected static final String TAG = "Acme - ProductGridAdapter";

	ArrayList<HashMap<String, String>> products = new ArrayList<HashMap<String, String>>();
	/**
	 * The constructor overwrites this with 10, so every tile made through it uses a radius of 10.
	 */
	int cornerRound = 30;
	private Context context;

	public ProductPageAdapter(Context ctx) {
		context = ctx;
		cornerRound = 10;
	}

	public void setList(ArrayList<HashMap<String, String>> objects) {
		products = objects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int i) {
		return products.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {

			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.product_item, null);
			holder = new ViewHolder();
			holder.productNameView = (TextView) convertView.findViewById(R.id.product_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.product_icon);
			// Each new tile gets a fixed 140 by 160 pixel size; recycled tiles keep the size they
			// already have.
			convertView.setLayoutParams(new AbsListView.LayoutParams(140,160));
			convertView.setTag(holder);
		} else { // reuse the holder stored on the recycled view
			holder = (ViewHolder) convertView.getTag();
		}
		// only loads data if content is left
		if (position < products.size()) {
			if (null != holder.productNameView) {
				holder.productNameView.setText(products.get(position).get("name"));
				// The product identifier is stored as the name view's tag, so it can be read back
				// from the view later.
				holder.productNameView.setTag(products.get(position).get("identifier"));
			}
			AQuery aQuery = new AQuery(convertView);
			// Loads the "image" URL with memory and file caching on and target width 0, then draws
			// the result through the callback instead of setting it directly.
			aQuery.id(R.id.product_icon).image(products.get(position).get("image"), true, true, 0, -1, new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					if (bm == null) {
						// no image was loaded, so keep it out of the cache
						status.invalidate();
					} else {
						// Rounds the corners only when a bitmap arrived, using the radius of 10
						// set in the constructor.
						iv.setImageBitmap(ImageHelper.getRoundedCornerBitmap(bm, cornerRound));
					}
				}
			});

		}

		return convertView;
	}

	public static class ViewHolder {
		TextView productNameView;
		ImageView icon;
	}
}
