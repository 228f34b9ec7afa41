/*
 * Builds a POST to /api/products/<product id>/unlocks that reports one unlock name. The name is
 * nested under jsonKey_unlock, and the API key from LCReadyRequestQueue sits beside it in the form
 * body.
 */
package com.valralor.pass.lcready;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.models.Properties;

import java.util.HashMap;

public class LCCreateUnlockRequest extends LCJSONObjectRequest {
	
	public LCCreateUnlockRequest(String unlockName) {
		Properties props = new Properties(EMTPASSLiteApplication.getContext());
		
		String unlockURL = String.format("/api/products/%s/unlocks", props.getProductIDString());

		HashMap<String,Object> unlockDict = new HashMap<>();
		unlockDict.put(jsonKey_unlock_name, unlockName);

		HashMap<String,Object> formDict = new HashMap<>();
		formDict.put(jsonKey_unlock, unlockDict);
		formDict.put(jsonKey_apiKey, LCReadyRequestQueue.apiKey());

		buildObjectRequest(unlockURL, "POST", formDict);
	}

	
	@Override
	public String progressText() {
		return "Synchronizing";
	}

	
}
