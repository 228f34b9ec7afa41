/*
 * Shows a sign-in form of email and password and hands their text to the hosting code through two
 * getters. A single TextWatcher on both fields enables the sign-in button only while each field
 * holds at least one character; until the first edit the button stays disabled.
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

import com.valralor.passengine.emtpasslite.R;

public class SignInFragment extends Fragment {

	EditText   userNameText;
	EditText   passwordText;
	Button     signInButton;
	
	
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // Inflate the layout for this fragment
		    View mainView = inflater.inflate( R.layout.fragment_sign_in, container, false );
		    // The superclass result is ignored; the inflated layout is what gets returned.
		    super.onCreateView(inflater, container, savedInstanceState);
		    
		    userNameText = (EditText) mainView.findViewById( R.id.email_text );
		    passwordText = (EditText) mainView.findViewById( R.id.password_text );
		    
		    signInButton = (Button) mainView.findViewById( R.id.sign_in_button );
		    signInButton.setEnabled( false );
		    
		    TextWatcher tw = new TextWatcher(){
			    public void afterTextChanged(Editable s){
			    	// Reads both fields rather than s, so one listener serves both.
			    	if( userNameText.getText().length() > 0 && 
			    		passwordText.getText().length() > 0 ){
			    		signInButton.setEnabled( true );
			    	} else {
			    		signInButton.setEnabled( false );
			    	}
			    }
			    public void  beforeTextChanged (CharSequence s, int start, int count, int after){}
			    public void  onTextChanged (CharSequence s, int start, int before, int count){}
			};
			
		    userNameText.addTextChangedListener(tw);
		    passwordText.addTextChangedListener(tw);
 	    
		    return mainView;
	 }
	
	
	/**
	 * Before onCreateView assigns the fields, both getters return "unknown" rather than an empty
	 * string.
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
	
}
