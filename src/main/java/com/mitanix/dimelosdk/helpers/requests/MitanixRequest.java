/*
 * Builds the common base for the SDK's Volley requests. Each request owns a header map that
 * construction fills with JSON accept and content types, UTF-8, the device language, and the
 * platform and SDK version markers. After that, putHeader adds or overwrites entries, and Volley
 * reads the same map through getHeaders.
 */
package com.mitanix.dimelosdk.helpers.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class MitanixRequest<T> extends Request<T> {

	private HashMap<String, String> 	mHeader;

	@Deprecated
	public MitanixRequest(String url, Response.ErrorListener listener) {
    	super(Method.DEPRECATED_GET_OR_POST, url, listener);
    	init();
    }

    public MitanixRequest(int method, String url, Response.ErrorListener listener)
    {
        super(method, url, listener);
        init();
    }

    private void init()
    {
    	mHeader = new HashMap<String, String>();
        setHeader();
    }

    private void setHeader()
    {
    	putHeader("Accept-Language", Locale.getDefault().getLanguage().replace("_", "-"));
        putHeader("Accept", "application/json");
        putHeader("Accept-Charset", "utf-8");
        putHeader("Content-Type", "application/json");
        putHeader("X-Mitanix-Platform", "android");
        putHeader("X-Mitanix-Version", "3.3.9");
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Creating the map lazily keeps getHeaders from returning null. The live map is returned,
        // so later putHeader calls still reach Volley.
        if (mHeader == null){
			mHeader = new HashMap<String, String>();
		}
        return mHeader;
    }

    public void putHeader(String name, String value)
    {
    	if (mHeader == null){
    		mHeader = new HashMap<String, String>();
        }
        mHeader.put(name, value);
    }
}
