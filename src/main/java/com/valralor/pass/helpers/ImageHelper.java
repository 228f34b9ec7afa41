package com.valralor.pass.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageHelper
{
	private static final String TAG = ImageHelper.class.getSimpleName();

	/**
	 * Strips known extensions (every occurrence, not just a suffix) and re-adds one chosen by
	 * contentType, so the MIME type wins over the name. Unknown types fall back to .jpg.
	 */
	public static Bitmap getImage(Context ctx, String imageFileName, String contentType)
	{
		String assetName = imageFileName.replace(".jpg", "");
		assetName = assetName.replace(".png", "");
		assetName = assetName.replace(".gif", "");

		String extension = ".jpg";
		if (contentType.equalsIgnoreCase("image/gif"))
			extension = ".gif";
		else if (contentType.equalsIgnoreCase("image/png"))
			extension = ".png";

		Bitmap bitmap = null;
		try
		{
			// A missing asset is swallowed, so callers must handle a null bitmap.
			bitmap = getBitmapFromAsset(ctx, "images/" + assetName + extension);
		} catch (IOException e)
		{
		}

		return bitmap;
	}

	private static Bitmap getBitmapFromAsset(Context ctx, String strName)
			throws IOException
	{
		AssetManager assetManager = ctx.getAssets();
		InputStream istr = assetManager.open(strName);

		Bitmap bitmap = BitmapFactory.decodeStream(istr);

		return bitmap;
	}
}
