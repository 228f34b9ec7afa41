/*
 * Shows a sign-up form whose email, password, name and zip fields are prefilled from the shared
 * UserSession singleton, and exposes the fields' current text through getters for the hosting
 * code. The getters return real input only after onCreateView has assigned the fields; before that
 * each returns a fixed fallback. One TextWatcher shared by the email and password fields keeps the
 * create-account button enabled only while both fields are non-empty.
 */
package com.valralor.pass.views;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

public class RegistrationFragment extends Fragment {

	EditText userNameText;
	EditText passwordText;
	EditText firstNameText;
	EditText lastNameText;
	EditText zipText;
	Button accountButton;
	
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // Inflate the layout for this fragment
		    View mainView = inflater.inflate( R.layout.fragment_registration, container, false );
		    super.onCreateView(inflater, container, savedInstanceState);
		    
		    userNameText = (EditText) mainView.findViewById( R.id.email_text );
		    passwordText = (EditText) mainView.findViewById( R.id.password_text );

		    firstNameText = (EditText) mainView.findViewById( R.id.first_name_text );
		    lastNameText = (EditText) mainView.findViewById( R.id.last_name_text );
		    zipText = (EditText) mainView.findViewById( R.id.zip_text );
		    		    
		    accountButton = (Button) mainView.findViewById( R.id.create_account_button );
		    // Starts disabled; from here on only the watcher below changes it.
		    accountButton.setEnabled( false );
		    
		    TextWatcher tw = new TextWatcher(){
			    public void afterTextChanged(Editable s) {
			    	// Reads both fields on every edit, whichever one fired, so the result never
			    	// depends on which field changed last.
			    	if( userNameText.getText().length() > 0 && 
			    	    passwordText.getText().length() > 0 ){
			    		accountButton.setEnabled( true );
			    	} else {
			    		accountButton.setEnabled( false );
			    	}
			    }
			    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    public void  onTextChanged (CharSequence s, int start, int before, int count) {}
			};
			
		    userNameText.addTextChangedListener(tw);
		    passwordText.addTextChangedListener(tw);

		    // The watcher is attached before the fields are filled, so these setText calls run the
		    // check, and a session that already holds a username and password opens with the
		    // button enabled.
		    UserSession session = UserSession.getInstance();
		    userNameText.setText( session.rawUserName );
		    passwordText.setText( session.tempPassword );

		    firstNameText.setText( session.firstName );
		    lastNameText.setText( session.lastName );
		    zipText.setText( session.addressZip );
 	    
		    return mainView;
	 }
	
	
	/**
	 * Each getter returns the live field text; before onCreateView assigns the field it returns
	 * "unknown" (or "" for the zip), which the caller cannot tell apart from typed input.
	 */
	public String getUsername(){
		if ( userNameText == null ) {
			return "unknown";
		}
		else {
			return userNameText.getText().toString();
		}
	}	
	
	public String getPassword(){
		if ( passwordText == null ) {
			return "unknown";
		}
		else {
			return passwordText.getText().toString();
		}
	}	

	
	public String getFirstName(){
		if ( firstNameText == null ) {
			return "unknown";
		}
		else {
			return firstNameText.getText().toString();
		}
	}	
	
	
	public String getLastName(){
		if ( lastNameText == null ) {
			return "unknown";
		}
		else {
			return lastNameText.getText().toString();
		}
	}
	
	
	public String getZip(){
		if ( zipText == null ) {
			return "";
		}
		else {
			return zipText.getText().toString();
		}
	}	
}
