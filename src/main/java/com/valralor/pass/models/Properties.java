package com.valralor.pass.models;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

/**
 * Settings read from the raw resource "pass". If it is missing or fails to load, prop stays empty
 * and every getter returns its default.
 */
public class Properties {

	private static final String TAG = Properties.class.getSimpleName();
	public static int EXAM_ONLY = 0;				///< Only the Exam mode should be shown
	public static int TEST_ONLY = 0;				///< Only the Test mode should be shown
	public static int REVIEW_ONLY = 1;			///< Only the Review mode should be shown
	public static int STUDY_ONLY = 2;			///< Only the Study mode should be shown
	public static int ALL_BUNDLED = 3;			///< All modes should be shown
	public static int STUDY_AND_REVIEW = 4;		///< Both Review and Study modes should be shown
	public static int EXAM_AND_STUDY = 5;		///< Both Exam and Study modes should be shown
	public static int EXAM_AND_REVIEW = 6;		///< Both Exam and Review modes should be shown
	public static int NOT_STORED = 9999;			///< Marks a value that has not been read yet

	java.util.Properties prop;
	
	private Integer bundle;
	
	public Properties(Context ctx) {
		
		// Marks the bundle mode as not yet read, so the first getBundled() call reads it.
		bundle = NOT_STORED;
		
		prop = new java.util.Properties();
		try{
			int resId = ctx.getResources().getIdentifier("pass", "raw", ctx.getPackageName());
			InputStream stream = ctx.getResources().openRawResource(resId);
			prop.load(stream);
			stream.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public Integer getBundled() {
		Integer rv = bundle;
		// The property is read once and then cached. A value that fails to parse yields
		// ALL_BUNDLED without caching, so the next call parses it again.
		if (bundle.intValue() >= NOT_STORED) {
			// NOT_STORED means we haven't looked yet
				String propBundle = prop.getProperty("bundled", "3");
				try {
					bundle = Integer.parseInt(propBundle.trim());
				} catch (NumberFormatException ex) {
					Log.e(TAG, ex.toString());
					return ALL_BUNDLED;
				}
			rv = bundle;
		}
		return rv;
	}
	
	public boolean bundledForAmazon() {
		return (prop.getProperty("amazon", "false").equalsIgnoreCase("true"));
	}
	
	public String getRelatedProductsUrl() {
		String urlStr = prop.getProperty("products_list", "");
		// ensure that it contains "amazon" or "android"
		if (bundledForAmazon()) {
			if (!urlStr.contains("amazon")) {
				urlStr = urlStr.replaceFirst("android", "amazon");
			}
		} else {
			if (!urlStr.contains("android")) {
				urlStr = urlStr.replaceFirst("amazon", "android");
			}
		}
		return urlStr;
	}


	
	public String getLogoURL() {
		return prop.getProperty("LogoURL", "http://samplemaker.example");
	}
	
	public String getFacebookURL() {
		return prop.getProperty("FacebookURL", "http://facebook.com/samplemaker");
	}

	public String getTwitterURL() {
		return prop.getProperty("TwitterURL", "http://twitter.com/samplemaker");
	}
	
	public String getOnlineURL() {
		return prop.getProperty("OnlineURL", "http://samplemaker.example/SRT");
	}
	
	public String getSharingURL() {
		return prop.getProperty("SharingURL", "http://samplemaker.example");
	}

	public String getShortSharingURL() {
		return getSharingURL();
	}
	
	public String getSharingHashTags() {
		return prop.getProperty("SharingHashTags", "#EMTReview @SampleMaker");
	}
	
	public String getLCServerRequestHost(){
		return prop.getProperty("LCServerRequestHost", "https://www.prepserver.example");
	}
	
	public String getProductIDString() {
		return prop.getProperty("LCProductID", "41");
	}

	public int getProductID() {
		// Throws NumberFormatException if LCProductID is not a whole number.
		return Integer.valueOf(getProductIDString());
	}
	
	public String getProductName() {
		return prop.getProperty("LCProductName", "LC Pass");
	}
	
	public boolean showCorrectAnswerIndicator() {
		return (prop.getProperty("ShowCorrectAnswerIndicator", "false").equalsIgnoreCase("true"));
	}
	
	
	public String getUnlockEmailAddress() {
		return prop.getProperty("UnlockEmailAddress", "unlock@prepserver.example");
	}
	
	public String getFullProductIdentifier() {
		return prop.getProperty("FullProductIdentifier", "");
	}
	
	public boolean isFullVersion() {
		return (prop.getProperty("FullVersion", "false").equalsIgnoreCase("true"));
	}

	public String getRemoteURLPrefix() {
		return prop.getProperty("RemoteURLPrefix", "");
	}

	public boolean hasDownloadableContent() {
		// Only the exact, case-sensitive "YES" enables it, unlike the true/false flags, which
		// ignore case.
		return "YES".equals(prop.getProperty("DownloadableContent", "NO"));
	}

	public int getExpectedExamCount() {
		// Throws NumberFormatException if ExpectedExams is not a whole number.
		return Integer.valueOf(prop.getProperty("ExpectedExams", "8"));
	}
	
}
