/*
 * Fetches the product's intros from /api/products/<product id>/intros and hands the array to
 * UserSession.updateIntros in updateSession. After a request without an error, finish reloads the
 * intros list activity.
 */
package com.valralor.pass.lcready;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.IntrosListActivity;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;

import java.util.Locale;

public class LCIntrosRequest extends LCJSONArrayRequest {

    public LCIntrosRequest(){
        Properties props = new Properties(EMTPASSLiteApplication.getContext());
        String intros_url = String.format(Locale.getDefault(),"/api/products/%s/intros",props.getProductIDString());
        buildArrayRequest(intros_url);
    }

    @Override
    public void updateSession() {
        super.updateSession();

        UserSession session = UserSession.getInstance();
        session.updateIntros(mResponse);
    }

    @Override
    public void finish() {
        super.finish();

        // Reloads only when mError is null and the application returns an intros list activity; a
        // failure leaves the list untouched.
        if(mError==null){
            IntrosListActivity intros = EMTPASSLiteApplication.getApplication().getIntrosListActivity();
            if(intros!=null) {
                intros.load();
            }
        }
    }

    @Override
    public String progressText() {
        return "Synchronizing";
    }
}
