/*
 * Hosts sign-in and account creation for a remote service in one activity by swapping a sign-in
 * fragment and a registration fragment in the same container. Button handlers read the fields from
 * the fragment on screen, validate them, store credentials and profile data in the shared
 * UserSession, then queue a sign-in or register request with this activity as listener, while a
 * loading dialog tagged "login" or "registration" is shown. The request queue is given the
 * application context before every request is queued. Responses return through onErrorResponse and
 * onSuccessResponse, which close those loading dialogs by tag and then either show the error or
 * open the main menu.
 */
package com.valralor.pass;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valralor.pass.lcready.LCReadyRequest;
import com.valralor.pass.lcready.LCReadyRequestQueue;
import com.valralor.pass.lcready.LCRegisterRequest;
import com.valralor.pass.lcready.LCSigninRequest;
import com.valralor.pass.models.UserSession;
import com.valralor.pass.views.AlertDialogFragment;
import com.valralor.pass.views.LoadingFragment;
import com.valralor.pass.views.RegistrationFragment;
import com.valralor.pass.views.SignInFragment;
import com.valralor.passengine.emtpasslite.R;

public class AccountActivity extends Activity implements LCReadyRequest.ResponseListener {
    protected final static String TAG = "LCReadyAccounts";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        // Every creation of the activity starts on the sign-in panel.
        displaySignInPanel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The up arrow is enabled only by displayCreatePanel, so here it means leaving
        // registration for sign-in.
        if (item.getItemId() == android.R.id.home) {

            result = true;
            displaySignInPanel();
        } else {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void startFragment(Fragment newFragment, boolean addToStack) {
        // The class string is the tag, matching fragmentForClass, which looks fragments up by the
        // same string; changing one without the other would make lookups miss and create fresh,
        // empty fragments.
        String fragmentTag = newFragment.getClass().toString();

        // Begin the transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Replace the contents of the container with the new fragment
        int resId = R.id.content_frame;
        // replace removes whatever fragment is in the frame, so only one panel is shown at a time.
        transaction.replace(resId, newFragment, fragmentTag);

        // Add the transaction to the back stack so the user can navigate back
        if (addToStack) {
            // The unnamed back stack entry is what displaySignInPanel later pops with
            // popBackStackImmediate.
            transaction.addToBackStack(null);
        }

        // Commit the transaction
        transaction.commit();
    }

    protected Fragment fragmentForClass(Class<?> fragmentClass) {
        String fragmentTag = fragmentClass.toString();

        // Reuses the fragment already attached so the text the user typed can be read from it;
        // only a missing fragment is created anew.
        Fragment f = getFragmentManager().findFragmentByTag(fragmentTag);

        if (f == null) {
            try {
                // Needs a public no-argument constructor; if instantiation fails the exception is
                // printed and null is returned.
                f = (Fragment)fragmentClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return f;
    }

    public void createAccountPressed(View v) {
        InputMethodManager inputManager = (InputMethodManager)
            getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the currently focused view so the
        // loading or error dialog is not covered.
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);

        RegistrationFragment f =
            (RegistrationFragment) fragmentForClass(RegistrationFragment.class);

        String username   = f.getUsername();
        String password   = f.getPassword();
        String firstname  = f.getFirstName();
        String lastname   = f.getLastName();
        String zip        = f.getZip();

        // When a check fails, validateRegistrationFields has already shown its error, and nothing
        // is stored or sent.
        if (validateRegistrationFields(username, password, firstname, lastname, zip)) {
            UserSession session = UserSession.getInstance();
            session.setRawUser(username, password);
            session.firstName = firstname;
            session.lastName = lastname;
            session.addressZip = zip;

            LCReadyRequestQueue.setQueueContext(getApplicationContext());

            // The request is built from the session fields rather than the local strings, so the
            // session must be filled first.
            LCRegisterRequest request =
                new LCRegisterRequest(session.email, session.tempPassword,
                    session.firstName, session.lastName, session.addressZip);

            LoadingFragment dialog = new LoadingFragment();
            // The "registration" tag is how dismissLoadingDialogs finds and closes this dialog
            // when a response arrives.
            dialog.show(getFragmentManager(), "registration");

            // Registering this activity as listener routes the result to onErrorResponse or
            // onSuccessResponse below.
            request.addResponseListener(this);
            request.addToQueue();
        }
    }

    public void registrationPressed(View v) {
        displayCreatePanel();
    }

    public void signInPressed(View v) {
        UserSession session = UserSession.getInstance();

        InputMethodManager inputManager = (InputMethodManager)
            getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);

        SignInFragment f =
            (SignInFragment) fragmentForClass(SignInFragment.class);

        String email    = f.getUsername();
        String password = f.getPassword();

        // Credentials are stored in the session before the email check, so an invalid email still
        // replaces earlier values.
        session.setRawUser(email, password);

        // Sign-in checks only the email format; an empty password is passed on to the request
        // unchanged.
        if (!isValidEmail(session.email)) {
            AlertDialogFragment d =
                AlertDialogFragment.newInstance("Email must be a valid email format");
            d.show(getFragmentManager(), "error");
        } else {
            LCReadyRequestQueue.setQueueContext(getApplicationContext());

            LCSigninRequest request =
                new LCSigninRequest(session.email, session.tempPassword);

            Bundle b = new Bundle();
            // The loading dialog reads its text from the "message" argument; the registration
            // dialog is shown without one.
            b.putString("message", request.progressText());

            LoadingFragment dialog = new LoadingFragment();
            dialog.setArguments(b);
            dialog.show(getFragmentManager(), "login");

            request.addResponseListener(this);
            request.addToQueue();
        }
    }


    //private helpers
    private void displaySignInPanel() {
        setTitle(R.string.sign_in_label);
        // Pops the registration transaction added with addToStack; when the back stack is empty
        // this does nothing.
        getFragmentManager().popBackStackImmediate();
        Fragment fragment = fragmentForClass(SignInFragment.class);
        // Not added to the back stack, so Back from sign-in leaves the activity instead of
        // reopening registration.
        startFragment(fragment, false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
    }

    private void displayCreatePanel() {
        setTitle(R.string.create_account_label);
        Fragment fragment = fragmentForClass(RegistrationFragment.class);
        startFragment(fragment, true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time; for example an empty email together with an empty zip reports only the email.
     */
    private boolean validateRegistrationFields(String email, String password, String firstname,
        String lastname, String zip) {

        boolean result = false;

        if (email.isEmpty()) {
            AlertDialogFragment d = AlertDialogFragment.newInstance("Email cannot be empty");
            d.show(getFragmentManager(), "error");
        } else if (email.contains(" ")) {
            AlertDialogFragment d = AlertDialogFragment.newInstance("Email cannot contain spaces");
            d.show(getFragmentManager(), "error");
        } else if (!isValidEmail(email)) {
            AlertDialogFragment d = AlertDialogFragment.newInstance("Email must be a valid email format");
            d.show(getFragmentManager(), "error");
        } else if (password.isEmpty()) {
            AlertDialogFragment d = AlertDialogFragment.newInstance("Password cannot be empty");
            d.show(getFragmentManager(), "error");
        } else if (firstname.isEmpty()) {
            AlertDialogFragment d = AlertDialogFragment.newInstance("First Name cannot be empty");
            d.show(getFragmentManager(), "error");
        } else if (lastname.isEmpty()) {
            AlertDialogFragment d = AlertDialogFragment.newInstance("Last Name cannot be empty");
            d.show(getFragmentManager(), "error");
        } else if (zip.isEmpty()) {
            AlertDialogFragment d = AlertDialogFragment.newInstance("Zip Code cannot be empty");
            d.show(getFragmentManager(), "error");
        } else if (zip.contains(" ")) {
            AlertDialogFragment d = AlertDialogFragment.newInstance("Zip Code cannot contain spaces");
            d.show(getFragmentManager(), "error");
        } else {
            result = true;
        }

        return result;
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    //LCReady Request callback methods
    @Override
    public void onErrorResponse(String errorMessage) {
        // The loading dialog is closed before the error is shown so the error is not hidden behind
        // it.
        dismissLoadingDialogs();

        AlertDialogFragment d = AlertDialogFragment.newInstance(errorMessage);
        d.show(getFragmentManager(), "error");
    }

    @Override
    public void onSuccessResponse() {
        dismissLoadingDialogs();

        LoadingFragment dialog = new LoadingFragment();
        dialog.show(getFragmentManager(), "continue");

        // The main menu is started on top of this activity; this one is not finished here.
        startActivity(new Intent(this, MainMenuActivity.class));
    }

    private void dismissLoadingDialogs() {
        // Both tags are checked because either request type may be pending; a tag with no fragment
        // yields null and is skipped.
        LoadingFragment d = (LoadingFragment)
            getFragmentManager().findFragmentByTag("login");
        if (d != null) {
            d.dismiss();
        }

        LoadingFragment d2 = (LoadingFragment)
            getFragmentManager().findFragmentByTag("registration");
        if (d2 != null) {
            d2.dismiss();
        }
    }
}
