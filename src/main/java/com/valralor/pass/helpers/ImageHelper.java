/*
 * Loads bitmaps from the app's assets/images folder and makes rounded-corner copies of bitmaps.
 * getImage picks the file extension from the MIME content type rather than from the given name: it
 * strips any known extension, adds the one that matches the type, and decodes the file through
 * getBitmapFromAsset. If the asset cannot be opened, it returns null.
 */
package com.valralor.pass.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

public class ImageHelper
{
	private static final String TAG = ImageHelper.class.getSimpleName();

	public static Bitmap getImage(Context ctx, String imageFileName, String contentType)
	{
		// replace removes each occurrence anywhere in the name, not just a trailing suffix. For
		// example, "heart.png" with "image/gif" loads "images/heart.gif".
		String assetName = imageFileName.replace(".jpg", "");
		assetName = assetName.replace(".png", "");
		assetName = assetName.replace(".gif", "");

		// Any other type, such as "image/jpeg" or an unknown one, falls back to ".jpg".
		// contentType must not be null.
		String extension = ".jpg";
		if (contentType.equalsIgnoreCase("image/gif"))
			extension = ".gif";
		else if (contentType.equalsIgnoreCase("image/png"))
			extension = ".png";

		Bitmap bitmap = null;
		// An IOException, such as a missing asset, is ignored and null is returned. BitmapFactory
		// can also return null for data it cannot decode.
		try
		{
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
		istr.close();

		return bitmap;
	}

	/**
	 * A copy of bitmap with its corners rounded to a radius of pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
	{
		// ARGB_8888 has an alpha channel, so the corners outside the rounded shape stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// The rounded shape is drawn first; SRC_IN then keeps the bitmap only where the shape is.
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(rect, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return output;
	}
}
