/*
 * Fetches the product's unlocks as a JSON array and, on success, passes the response to the shared
 * UserSession's updateUnlocks.
 */
package com.valralor.pass.lcready;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;

import java.util.Locale;

public class LCUnlocksRequest extends LCJSONArrayRequest
{
    public LCUnlocksRequest() {
        Properties props = new Properties(EMTPASSLiteApplication.getContext());
        // With a product ID of "42" the path is "/api/products/42/unlocks".
        String path = String.format(Locale.getDefault(),
                "/api/products/%s/unlocks",
                props.getProductIDString()
        );
        buildArrayRequest(path);
    }

    @Override
    public void updateSession() {
        super.updateSession();
        UserSession session = UserSession.getInstance();
        session.updateUnlocks(mResponse);
    }

    @Override
    public String progressText() {
        return "Synchronizing";
    }
}
