/*
 * Reads typed values from org.json objects and turns a missing key or a wrong type into null, zero
 * or false instead of a JSONException. Booleans and dates go through PassDbHelper's database
 * string forms. getID converts values from generic maps and lists in which numbers are stored as
 * Double.
 */
package com.valralor.pass.helpers;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{
	/**
	 * A missing key gives false, and only text equal to "true" gives true ("TRUE" or "1" give false).
	 */
	public static Boolean getBooleanOrFalse(JSONObject object, String labelName)
	{
		String text = JSONHelper.getStringOrNull(object, labelName);
		
		Boolean bool;
		
		if (text == null)
		{
			bool = false;
		}
		else
		{
			bool = (text.equals("true"));
		}

		return bool;
	}

	/**
	 * True maps to PassDbHelper.trueInDB and anything else to falseInDB. getBooleanOrFalse never
	 * returns null, so the null check never decides the result.
	 */
	public static String getDbBoolString(JSONObject object, String labelName)
	{
		Boolean bool = JSONHelper.getBooleanOrFalse(object, labelName);
		return ((bool != null) && (bool)) ? PassDbHelper.trueInDB : PassDbHelper.falseInDB;
	}

	/**
	 * Only a failed getString, such as a missing key, lands in the catch. Turning the text into a
	 * date is left to PassDbHelper.dateFromDbString.
	 */
	public static Date getDateOrNull(JSONObject object, String labelName)
	{
		Date date = null;
		
		try
		{
			String datestamp = object.getString(labelName);
			date = PassDbHelper.dateFromDbString(datestamp);
		} 
		catch (JSONException e)
		{
		}
		
		return date;
	}
	
	/**
	 * org.json's getInt converts numeric strings and truncates decimals, so "12" gives 12 and 3.9
	 * gives 3. A missing key also gives 0, which looks the same as a stored 0.
	 */
	public static int getIntOrZero(JSONObject object, String labelName) 
	{
		int integer = 0;
		
		try
		{
			integer = object.getInt(labelName);

		} catch (JSONException e)
		{
		}
		
		return integer;	
	}

	/**
	 * Follows the same conversion rules as getIntOrZero, but returns null when the key is missing
	 * or the value is not numeric.
	 */
	public static Integer getIntegerOrNull(JSONObject object, String labelName) 
	{
		Integer integer = null;
		
		try
		{
			integer = object.getInt(labelName);

		} catch (JSONException e)
		{
		}
		
		return integer;	
	}

	public static JSONArray getJSONArrayOrNull(JSONObject object, String labelName) 
	{
		JSONArray jsonArray = null;
		
		try
		{
			jsonArray = object.getJSONArray(labelName);
		} catch (JSONException e)
		{
		}
		
		return jsonArray;
	}

	public static JSONObject getJSONObjectOrNull(JSONObject object, String labelName) 
	{
		JSONObject jsonObject = null;
		
		try
		{
			jsonObject = object.getJSONObject(labelName);
		} catch (JSONException e)
		{
		}
		
		return jsonObject;
	}
	
	public static Long getLongOrNull(JSONObject object, String labelName) 
	{
		Long longeger = null;
		
		try
		{
			longeger = object.getLong(labelName);

		} catch (JSONException e)
		{
		}
		
		return longeger;	
	}

	/**
	 * getString turns non-string values into text; for example the number 5 gives "5", and a JSON
	 * boolean true gives "true", which is why getBooleanOrFalse accepts it.
	 */
	public static String getStringOrNull(JSONObject object, String labelName) 
	{
		String text = null;
		
		try
		{
			text = object.getString(labelName);
		} catch (JSONException e)
		{
		}
		
		return text;
	}

	/**
	 * The value must be a Double or absent. Any other numeric type throws ClassCastException.
	 * longValue truncates, so 42.0 gives 42, and a missing key gives null.
	 */
	public static Long getID(Map<String, Object> map, String keyString) 
	{
		Double idValue = (Double) map.get(keyString);
		Long id = (idValue == null) ? null : idValue.longValue();
		
		return id;
	}
	
	/**
	 * An index outside the list throws IndexOutOfBoundsException; only a null element gives null.
	 */
	public static Long getID(List<Object> list, int index)
	{
		Double idValue = (Double) list.get(index);
		Long id = (idValue == null) ? null : idValue.longValue();
		
		return id;		
	}
}
