/*
 * Result of one BaseHttpRequest: it holds the request that produced it and either parsed data or
 * an error object, as built by BaseHttpRequest.onResponse.
 */
package com.sybenex.android.mop.api;

public class HttpResponse {
	private NcJSONObject data;
	private NcJSONObject error;
	private BaseHttpRequest request;

	public HttpResponse(BaseHttpRequest request, NcJSONObject data, NcJSONObject error) {
		this.request = request;
		this.data = data;
		this.error = error;
	}

	public BaseHttpRequest getRequest() {
		return request;
	}

	public void setRequest(BaseHttpRequest request) {
		this.request = request;
	}

	public NcJSONObject getError() {
		return error;
	}

	public void setError(NcJSONObject error) {
		this.error = error;
	}

	public NcJSONObject getData() {
		return data;
	}

	public void setData(NcJSONObject data) {
		this.data = data;
	}

	/**
	 * Decided by error alone; data is not checked.
	 */
	public boolean hasError() {
		return error != null;
	}

	@Override
	public String toString() {
		return "HttpResponse{" +
				"request=" + request +
				", data=" + data +
				", error=" + error +
				'}';
	}
}
