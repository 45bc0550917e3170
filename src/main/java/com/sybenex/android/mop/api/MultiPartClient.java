/*
 * Sends multipart form POSTs on a dedicated Volley queue built with MultiPartClientStack, kept
 * apart from BaseHttpRequest's queues. The caller passes the URL, the header, field and file maps,
 * and one handler that receives both the success and the error callbacks.
 */
package com.sybenex.android.mop.api;

import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.io.File;
import java.util.Map;

public class MultiPartClient {
    private static final String TAG = "MultiPartClient";

    private static RequestQueue mRequestQueue;

    public static void executeMultiPartRequest(final String url, final Map<String, String> headerParams, 
    		final Map<String, String> stringParams, final Map<String, File> fileParams,
    		IResponseHandler responseHandler) {
    	IResponseHandler defaultResponseHandler = new IResponseHandler() {

    		@Override
    		public void onResponse(String response) {
    			LogUtils.w(TAG, "Default Response Handler onResponse[error=%s]", response);
    		}

    		@Override
    		public void onErrorResponse(VolleyError volleyError) {
    			LogUtils.w(TAG, "Default Response Handler onErrorResponse[error=%s]", volleyError.toString());
    		}

    	};
    	
    	// A null handler is replaced by one that only logs warnings, so the result goes nowhere
    	// else.
    	if(responseHandler == null) {    		
    		responseHandler = defaultResponseHandler;
    	}    	    	
    	
    	// 1 = POST
    	MultiPartRequest mpRequest = new MultiPartRequest(1, url, headerParams, stringParams, fileParams, responseHandler, responseHandler);
    	
    	// Caching is off, so every upload reaches the server.
    	mpRequest.setShouldCache(false);
    	getRequestQueue().add(mpRequest);
    }
    
    public static RequestQueue getRequestQueue() {
        // Created lazily on the first call and reused by every later upload.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(NcMobileSdk.getApplicationContext(), new MultiPartClientStack());
        }
        return mRequestQueue;
    }
    
    /**
     * Combines both Volley listener types, so one object can be passed for success and for error.
     */
    public interface IResponseHandler extends Response.ErrorListener, Response.Listener<String> {
    }
}
