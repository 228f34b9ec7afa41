package com.valralor.pass.lcready;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valralor.pass.models.ContentLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a file as raw bytes and writes it to a local path.
 */
public class GetRemoteContentFile extends LCReadyRequest {
	public static final String TAG = GetRemoteContentFile.class.getSimpleName();
	public static final String TAG_REMOTE_CONTENT_FILE = "RemoteContentFile";
	
	private BinaryRequest mBinaryRequest;

	protected byte[] mResponse;
	
	public VolleyError mError;

	URL url;
	String localPath;
	
	/**
	 * cl.url() may throw MalformedURLException. buildRequest stores the URL in the field.
	 */
	public GetRemoteContentFile(ContentLocator cl) throws MalformedURLException{
		URL url= cl.url();
		buildRequest(url);
		this.localPath = cl.localPath();
	}
	
	protected GetRemoteContentFile(URL url, String localPath) {
		buildRequest(url);
		this.localPath = localPath;
	}
	

	
	/**
	 * Sets url and relURL, then builds a byte request that reports back through onSuccess and
	 * onError.
	 */
	protected void buildRequest(URL url) {
		
		this.url = url;
		relURL = url.toString();

		mBinaryRequest = new BinaryRequest(url.toExternalForm(), new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				onSuccess(response);
			}
		},
		// on error callback
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onError(error);
			}
		}) {
		};

		// Volley can cancel every request carrying this tag at once.
		mBinaryRequest.setTag(TAG_REMOTE_CONTENT_FILE);
	}
	
	public void addToQueue() {
		super.addToQueue(mBinaryRequest);
	}
	
	
	/**
	 * The bytes are only held here. updateSession writes them to disk.
	 */
	public void onSuccess(byte[] response) {
		mResponse = response;
		
	    doBackgroundUpdateSession();
	}

	
	/**
	 * Overwrites localPath with the downloaded bytes. File errors are logged, and a failed write
	 * leaves no file.
	 */
	@Override
	public void updateSession() {
		
		super.updateSession();

	    //---- Write to the local path -----------------
		try {
	    	InputStream myInput = new ByteArrayInputStream(mResponse);
		 
	    	// open the output  
	    	OutputStream myOutput = new FileOutputStream(localPath);
		 
	    	// transfer bytes from the input  to the output 
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	// read returns -1 at end of input. For example, 2500 bytes are copied as 1024, 1024
	    	// and 452.
	    	while ((length = myInput.read(buffer))>0){
	    		myOutput.write(buffer, 0, length);
	    	}
		 
	    	//Close the streams 
	    	myOutput.flush();
	    	myOutput.close();
	    	myInput.close();

	    	// set permissions on the written file
	    	File outFile = new File(localPath);
	    	// The second argument false grants read and execute to all users, not only the owner.
	    	outFile.setReadable(true, false);
	    	outFile.setExecutable(true, false);
	    } catch (FileNotFoundException f) {
	    	Log.e(TAG,"FileNotFoundException in updateSession writing to: "+localPath);
	    } catch (IOException i) {
	    	Log.e(TAG,"IOException in updateSession writing to: "+localPath);
	    	// a partly written file would pass for downloaded content, so it goes
	    	new File(localPath).delete();
	    } 
	}

}
