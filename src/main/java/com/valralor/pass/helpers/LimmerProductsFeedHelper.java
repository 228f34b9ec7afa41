/*
 * Reads a product-listing XML file, stored in the app's assets under the name given at
 * construction, and parses it with ProductsListingSaxParser into a list of string maps. It uses
 * the mCtx, storedFileName and saxParser fields that the constructor and BaseFeedHelper set up.
 */
package com.valralor.pass.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import com.valralor.parser.ProductsListingSaxParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LimmerProductsFeedHelper extends BaseFeedHelper
{
	private static final String TAG = "Products List Storage Helper";

	public LimmerProductsFeedHelper(Context cptr, String saved_file_name)
	{
		super(cptr);

		this.storedFileName = saved_file_name;
		this.saxParser = new ProductsListingSaxParser();
	}

	/**
	 * Parse the xml and create the desired list from it.
	 * 
	 * @return the parsed content
	 */
	public ArrayList<HashMap<String, String>> parseXml() 
	{
		// Any failure, whether a missing asset or a parse error, prints a stack trace and returns
		// null, so callers must check for null rather than expect an empty list.
		try 
		{
			AssetManager assetManager = mCtx.getResources().getAssets();
			InputStream stream = assetManager.open(storedFileName);
			// The cast holds because the constructor sets saxParser to a ProductsListingSaxParser.
			ProductsListingSaxParser productsListingSaxParser = (ProductsListingSaxParser) saxParser;
			ArrayList<HashMap<String, String>> parsedContent = productsListingSaxParser.parse(stream);
			stream.close();

			return parsedContent;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
