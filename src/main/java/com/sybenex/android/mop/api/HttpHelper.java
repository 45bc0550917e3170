/*
 * Static helpers for BaseHttpRequest's request setup: URL joining, the user agent, Bearer and
 * signed JWT Authorization values, and unpadded URL-safe Base64.
 */
package com.sybenex.android.mop.api;

import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONObject;

class HttpHelper {

    private static final String TAG = "HttpHelper";

    static String buildUrl(String host, String path) {
        String url;
        // A null host falls back to the environment's API URL; otherwise host and path are joined
        // as they are.
        if (host == null) {
            url = NcEnvironment.get().getApiUrl() + path;
        } else {
            url = host + path;
        }
        return url;
    }

    static String buildUserAgent() {
    	return Utils.getCustomUserAgent();
    }

    static String buildBearerHeader(String value) {
        return  "Bearer " + value;
    }
    
    /**
     * Builds header.payload, signs those bytes with SHA256withRSA using the PKCS#8 RSA key decoded
     * from appSignature, and appends the signature as the third part.
     */
    static String buildJwtHeader(NcAccessToken accessToken, JSONObject params, String appId, String appSignature) {
		StringBuilder jwtToken = new StringBuilder();
		
		try {
			// 1. Header
			JSONObject header = new JSONObject();
			header.put("alg", "RS256");
			header.put("typ", "JWT");
			String base64Header = base64UrlEncode(header.toString());
			
			// 2. Payload
			JSONObject payload = new JSONObject();
			payload.put("iss", appId);
			// Issued-at time in whole seconds, sent as a string; e.g. 5999 ms gives "5".
			payload.put("iat", String.valueOf(System.currentTimeMillis()/1000));
			payload.put("typ", accessToken.getType().getCode());
            // The access_token claim is left out when the token value is null or empty.
            if (!TextUtils.isEmpty(accessToken.getValue())) {
                payload.put("access_token", accessToken.getValue());
            }
			payload.put("request", (params == null) ? new JSONObject() : params);
			String base64Payload = base64UrlEncode(payload.toString());
			
			jwtToken.append(base64Header)
				.append(".")
				.append(base64Payload);
			
			// 3. Signature
			// String/base64 to PrivateKey
			PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(appSignature, android.util.Base64.NO_WRAP)));
			Signature shaSigner = Signature.getInstance("SHA256withRSA");
			shaSigner.initSign(pk);
			shaSigner.update(jwtToken.toString().getBytes());
			
			String base64UrlSignature = base64UrlEncode(shaSigner.sign());
			
			jwtToken.append(".").append(base64UrlSignature);
		} catch(Exception e) {
			LogUtils.e(TAG, "buildJwtHeader", e);
		}
		
		return "JWT " + jwtToken.toString();
	}
    
    static String base64UrlEncode(String plainText) {
		return base64UrlEncode(plainText.getBytes());
	}
    
    static String base64UrlEncode(byte[] plainBytes) {
		// Android Base64 wraps long output and pads with =, so both are stripped; e.g. the bytes
		// of "ab" encode to YWI= and come out as YWI.
		return Base64.encodeToString(plainBytes, Base64.URL_SAFE).replaceAll("(\\r?\\n|=)", "");
	}
    
}
