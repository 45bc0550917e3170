package com.sybenex.android.mop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybenex.android.mop.api.BaseHttpRequest;
import com.sybenex.android.mop.api.HttpResponse;
import com.sybenex.android.mop.api.MultiPartClient;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mAction and mActionCode fields, set once in initialize, decide which callbacks fire on back,
 * on destroy and when a login token arrives.
 */
public class NcWebViewFragment extends BaseNcFragment {
    private static final String TAG = NcWebViewFragment.class.getSimpleName();

    static final String EXTRA_ACTION = "extra_action";
    static final String EXTRA_PARAMS = "extra_params";
    static final int ACTION_PLAYNC_LOGIN = 1;
    static final int ACTION_FACEBOOK_LOGIN = 2;
    static final int ACTION_GOOGLE_LOGIN = 3;
    static final int ACTION_ACCOUNT_CONNECT = 11;
    static final int ACTION_FACEBOOK_CONNECT = 12;

    static final String EXTRA_KEY_CUSTOM_URL = "extra_key_custom_url";
    static final String EXTRA_KEY_CUSTOM_AUTH_REQUIRED = "extra_key_custom_auth_required";
    static final int ACTION_CUSTOM_URL = 50;

    /**
     * Custom scheme that page links use to send commands to the fragment;
     * BaseWebViewClient.shouldOverrideUrlLoading routes it to processUrl.
     */
    static final String SCHEME_NC_MOP = "ncmop";

    // for ActionCode
    static final int ACTION_CODE_PLAYNC_LOGIN = 1;
    static final int ACTION_CODE_LOGIN_SELECT_VIEW_PLAYNC_LOGIN = 3;
    static final int ACTION_ACCOUNT_INFO = 10;

    static final String LOGIN_TOKEN = "login_token";
    static final String SCHEME_LOGIN_TOKEN = SCHEME_NC_MOP + "://" + LOGIN_TOKEN;
    static final String OPEN_EXTERNAL_BROWSER = "open_external_browser";
    static final String OPEN_FINDER = "open_finder";
    static final String LOGOUT = "logout";
    static final int REQUEST_INQUIRY_GALLERY = 101;
    private static final int REQUEST_CODE_INPUT_FILE = 102;

    static final int ACTION_ACCOUNT_ERROR = 99;

    /**
     * 1024 * 1024 bytes, used with integer division to turn byte limits into whole megabytes for
     * the size dialog.
     */
    static final int ONE_MEGABYTE = 1048576;

    private int mAction;
    private WebView mWebView;
    /**
     * Read from the "action_code" argument, with -1 when it is absent; only the value
     * ACTION_CODE_PLAYNC_LOGIN changes how back and login tokens are handled.
     */
    private int mActionCode = -1;

    private static final String TYPE_IMAGE = "image/*";

    /**
     * Pending WebView file request for the single-Uri callback path; both callbacks are set by
     * NcWebChromeClient and cleared in onActivityResult.
     */
    private ValueCallback<Uri> mFilePathCallback;

    private Uri mFinderUri;
    private ValueCallback<Uri[]> mFilesPathCallback;

    static class UrlBuilder {
        static String build(int action) {
            return build(action, null, -1);
        }

        /**
         * Picks a base login URL for the three login actions, adds any extra params, then adds
         * action_code only when actionCode is positive, so the -1 passed by the one-argument
         * overload and by initialize adds nothing.
         */
        static String build(int action, Map<String, String> params, int actionCode) {
            String url = null;
            switch (action) {
                case ACTION_PLAYNC_LOGIN:
                    url = buildPlayncLoginUrl("/login/signin");
                    break;

                case ACTION_FACEBOOK_LOGIN:
                    url = buildLoginUrl("/login/facebook/signin");
                    break;

                case ACTION_GOOGLE_LOGIN:
                    url = buildLoginUrl("/login/google/signin");
                    break;
            }
            String finalUrl = Utils.addParameterToUrl(url, params);

            if (actionCode > 0) {
                Map<String, String> actionCodeMap = new HashMap<>();
                actionCodeMap.put("action_code", String.valueOf(actionCode));

                finalUrl = Utils.addParameterToUrl(finalUrl, actionCodeMap);
            }

            return finalUrl;
        }

        private static String buildPlayncLoginUrl(String path) {
            StringBuffer sb = new StringBuffer();

            sb.append(NcEnvironment.get().getLoginWebUrl());
            sb.append(path);

            try {
                sb.append("?");

                sb.append("app_id");
                sb.append("=");
                sb.append(NcMobileSdk.getAppId());

                sb.append("&");

                sb.append("target_app_id");
                sb.append("=");
                sb.append(NcMobileSdk.getAppId());

                sb.append("&");

                sb.append("return_url");
                sb.append("=");
                sb.append(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"));

                sb.append("&");

                sb.append("hide_external_login_button");
                sb.append("=");
                sb.append("true");
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }

            return sb.toString();
        }

        /**
         * Builds base URL + path + app_id, target_app_id and return_url; the encoded return_url
         * makes the login page come back through the ncmop scheme that shouldOverrideUrlLoading
         * catches.
         */
        private static String buildLoginUrl(String path) {
            StringBuffer sb = new StringBuffer();

            sb.append(NcEnvironment.get().getLoginWebUrl());
            sb.append(path);

            try {
                sb.append("?");

                sb.append("app_id");
                sb.append("=");
                sb.append(NcMobileSdk.getAppId());

                sb.append("&");

                sb.append("target_app_id");
                sb.append("=");
                sb.append(NcMobileSdk.getAppId());

                sb.append("&");

                sb.append("return_url");
                sb.append("=");
                sb.append(URLEncoder.encode(SCHEME_LOGIN_TOKEN, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
            }

            return sb.toString();
        }
    }

    @Override
    public int getLayoutResId() {
        return ResourceUtils.getLayoutResId(getActivity(), "ncmop_fragment_webview");
    }

    @Override
    public void onCreateView() {
        if (mProgressSpinner != null) {
            mProgressSpinner.setDimBehind(false);
        }

        mWebView = (WebView) mRootView.findViewById(ResourceUtils.getIdResId(getActivity(), "webview"));

        // The close button goes through onBackPressed, so closing a plaync login this way still
        // reports USER_CANCELED.
        mRootView.findViewById(ResourceUtils.getIdResId(getActivity(), "close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initialize();
    }

    /**
     * Needs mWebView from onCreateView, because setupWebView and the load methods use it. Missing
     * arguments close the fragment at once.
     */
    private void initialize() {
        final Bundle args = getArguments();

        if (args == null) {
            finish();
            return;
        }

        mAction = args.getInt(EXTRA_ACTION);
        // The key here is the literal "action_code", not one of the EXTRA_ constants.
        mActionCode = args.getInt("action_code", -1);
        @SuppressWarnings("unchecked")
        final Map<String, String> params = (Map<String, String>) args.getSerializable(EXTRA_PARAMS);

        // The clients must be attached before any load, or the first navigations would not be
        // intercepted.
        setupWebView();

        switch (mAction) {
            case ACTION_PLAYNC_LOGIN:
            case ACTION_FACEBOOK_LOGIN:
            case ACTION_GOOGLE_LOGIN:
                // Login actions load straight away with no action_code, because the user is not
                // logged in yet and SSO cannot be used.
                loadUrl(UrlBuilder.build(mAction, params, -1));
                break;

            case ACTION_ACCOUNT_INFO:
            case ACTION_ACCOUNT_CONNECT:
            case ACTION_FACEBOOK_CONNECT:
                // Account actions need the current login, so the built URL becomes the return_url
                // of an SSO address made in loadUrlWithSso.
                loadUrlWithSso(UrlBuilder.build(mAction, params, mActionCode));
                break;

            // A custom URL comes as a string argument, and the auth-required flag chooses between
            // a plain load and an SSO-wrapped one; an empty URL closes the fragment.
            case ACTION_CUSTOM_URL: {
                final String url = args.getString(EXTRA_KEY_CUSTOM_URL);
                final boolean authRequired = args.getBoolean(EXTRA_KEY_CUSTOM_AUTH_REQUIRED);
                if (TextUtils.isEmpty(url)) {
                    LogUtils.d(TAG, "The url cannot be null or empty.");
                    finish();
                    return;
                }

                if (authRequired) {
                    loadUrlWithSso(url);
                } else {
                    loadUrl(url);
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Stops loading and drops the view reference before callbacks run; mWebView is null
        // afterwards, which loadUrl and the upload success path check for.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.clearView();

            mWebView = null;
        }

        if (mAction == ACTION_CUSTOM_URL) {
            // A custom page reports its closing through the OPEN_WEB_VIEW callback whatever the
            // page did.
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW);
        } else if (mAction == ACTION_PLAYNC_LOGIN) {
            // Report a user cancel if the login flow has not finished.
            if (!isFinished) {
                InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN);
            }
        }
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        mWebView.setWebChromeClient(new NcWebChromeClient());
        mWebView.setWebViewClient(new NcWebViewClient());

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);

        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.resumeTimers();

        // The custom User-Agent is built from the WebView's own default one.
        mWebView.getSettings().setUserAgentString(Utils.getCustomUserAgentForWebView(mWebView));
        LogUtils.d(TAG, "Web User-Agent : " + mWebView.getSettings().getUserAgentString());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
    }

    private void loadUrl(String url) {
        Uri uri = Uri.parse(url);
        if (TextUtils.isEmpty(uri.getScheme()))
            url = "http://" + url;

        if (mWebView != null) {
            LogUtils.d(TAG, "WEB LoadUrl : " + url);
            mWebView.loadUrl(url, Utils.getCustomHeaderForWebView());
        }
    }

    /**
     * Shows progress while asking AuthManager for an authn token for the plaync app id. On success
     * it loads the SSO login address; on error it closes the fragment.
     */
    private void loadUrlWithSso(final String returnUrl) {
        // Show Progress
        showProgress();

        final String appId = NcEnvironment.get().getPlayncAppId();
        AuthManager.get().authnToken(appId, new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(final HttpResponse response) {
                // Dismiss Progress
                dismissProgress();

                // optString yields an empty string when the field is missing, and the SSO address
                // is then built with an empty token.
                final String authnToken = response.getData().optString("authn_token");

                try {
                    // Both the token and returnUrl are URL-encoded, so a returnUrl with its own
                    // query (for example "a?b=1") stays one parameter, "a%3Fb%3D1".
                    final String url = String.format("%s/login/sso?app_id=%s&authn_token=%s&return_url=%s",
                            NcEnvironment.get().getLoginWebUrl(), NcMobileSdk.getAppId(),
                            URLEncoder.encode(authnToken, "UTF-8"), URLEncoder.encode(returnUrl, "UTF-8"));

                    loadUrl(url);
                } catch (UnsupportedEncodingException e) {
                    LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // Dismiss Progress
                dismissProgress();

                // close webview
                finish();
            }
        });
    }

    @Override
    protected boolean onBackPressed() {
        if (mActionCode == ACTION_CODE_PLAYNC_LOGIN) {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, false, NcError.Error.USER_CANCELED.getErrorCode());
            finish();
        } else
            finish();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery picks from the open_finder flow: no data (the user backed out) returns quietly,
        // and a result with no Uri shows the cannot-find-file notice.
        if (requestCode == REQUEST_INQUIRY_GALLERY) {
            if (data == null) {
                return;
            }

            Uri uri = data.getData();
            if (uri != null) {
                handleInquiryFileUpload(uri);
            } else {
                LogUtils.w(TAG, "Request Inquiry Gallery[uri is  null]");
                showCannotFindFileDialog();
            }
        }

        // Result of the WebView file input. The callback that matches the OS level gets the chosen
        // Uri. On cancel or failure both pending callbacks get null so the page's request is
        // completed, and both are cleared afterwards.
        if (requestCode == REQUEST_CODE_INPUT_FILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LogUtils.d(TAG, "data : %s", data.getDataString());

                Uri resultUri = getResultUri(data);
                if (resultUri == null) {
                    LogUtils.e(TAG, "resultUri is null");
                    showCannotFindFileDialog();
                } else {
                    LogUtils.d(TAG, "resultUri : %s", resultUri.toString());

                    // Lollipop and later use the array callback from onShowFileChooser; older
                    // versions use the single callback from openFileChooser.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (mFilesPathCallback != null) {
                            mFilesPathCallback.onReceiveValue(new Uri[]{resultUri});
                        } else {
                            showFailDialog();
                        }
                    } else {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(resultUri);
                        } else {
                            showFailDialog();
                        }
                    }
                }
            } else {
                if (mFilesPathCallback != null) {
                    mFilesPathCallback.onReceiveValue(null);
                }

                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }

                LogUtils.e(TAG, "result code : %d, data : %s", resultCode, data != null ? data.getDataString() : null);
                showCannotFindFileDialog();
            }
            mFilesPathCallback = null;
            mFilePathCallback = null;
        }
    }

    /**
     * From Lollipop on, the returned data string is parsed as is. Older versions resolve the
     * content Uri to a file system path and prefix "file:/".
     */
    private Uri getResultUri(Intent data) {
        Uri result = null;

        if (data != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result = Uri.parse(data.getDataString());
            } else {
                String path;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String realPath = Utils.getRealPathFromUri(getActivity(), data.getData());
                    path = "file:/" + realPath;
                } else {
                    String realPath = Utils.getRealPathFromUri(getActivity(), data.getData());
                    path = "file:/" + realPath;
                }

                result = Uri.parse(path);
            }
        }

        return result;
    }

    /**
     * Checks the picked file against the limits in mFinderUri, then uploads it by multipart POST
     * and passes the server's JSON to the page. Each failed check shows a notice and returns
     * early.
     */
    private void handleInquiryFileUpload(Uri uri) {
        String path = Utils.getRealPathFromUri(NcMobileSdk.getApplicationContext(), uri);
        if (TextUtils.isEmpty(path)) {
            LogUtils.w(TAG, "File path is null or empty");
            showCannotFindFileDialog();
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            LogUtils.w(TAG, "File is not exist");
            showCannotFindFileDialog();
            return;
        }

        if (mFinderUri == null) {
            LogUtils.w(TAG, "Uri is null[uri=%s]", uri.toString());
            showFailDialog();
            return;
        }

        LogUtils.d(TAG, "File Info[uri=%s, name=%s, size=%dbyte, mime_type=%s]"
                , uri.toString(), file.getName(), file.length(), Utils.getMimeType(file.getName()));

        // All three values come from the page's open_finder address; a missing size makes
        // Long.parseLong throw below, and the outer catch shows the generic failure notice.
        final String fileSize = mFinderUri.getQueryParameter("size");
        final String extensions = mFinderUri.getQueryParameter("extensions");
        final String serviceParameter = mFinderUri.getQueryParameter("service_parameter");

        // The extension list is comma-separated and compared case-insensitively by suffix, so
        // "jpg,png" accepts "A.JPG". An empty or missing list leaves exts empty and rejects every
        // file.
        String[] exts = new String[0];
        if (!TextUtils.isEmpty(extensions)) {
            exts = extensions.split(",");
        }

        boolean invalidExt = true;
        for (String ext : exts) {
            if (file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                invalidExt = false;
                break;
            }
        }

        if (invalidExt) {
            showInvalidExtensionDialog(extensions);
            return;
        }

        try {
            final long fileSizeLong = Long.parseLong(fileSize);
            // The limit is in bytes, but the notice shows whole megabytes; 5242880 shows 5, and
            // 1500000 shows 1 because of integer division.
            if (file.length() > fileSizeLong) {
                showSizeOverflowDialog(fileSizeLong / ONE_MEGABYTE);
                return;
            }

            // service_parameter is a JSON string from the page; a missing uploadUrl gives an empty
            // URL, to which json=true is still added.
            NcJSONObject jsonObject = new NcJSONObject(serviceParameter);
            String url = jsonObject.optString("uploadUrl", "");

            Map<String, File> fileParams = new HashMap<>();
            // The file is sent under the form field "attachment".
            fileParams.put("attachment", file);

            Map<String, String> addParams = new HashMap<>();
            addParams.put("json", "true");

            url = Utils.addParameterToUrl(url, addParams);

            showProgress();
            MultiPartClient.executeMultiPartRequest(url
                    , null /*headers*/
                    , null/*params*/
                    , fileParams
                    , new MultiPartClient.IResponseHandler() {
                        @Override
                        public void onResponse(String response) {
                            dismissProgress();

                            LogUtils.d(TAG, "Multipart onResponse[response=%s]", response);

                            try {
                                NcJSONObject json = new NcJSONObject(response);
                                // The status is read as a string; a response without "successed"
                                // throws JSONException and shows the generic failure notice.
                                String successed = json.getString("successed");

                                switch (successed) {
                                    case "true":
                                        if (mWebView != null) {
                                            // On success the whole server response is handed to
                                            // the page's setUploadedFileInfo function;
                                            // JSONObject.quote makes it one JavaScript string
                                            // literal, escaping quotes and backslashes.
                                            mWebView.loadUrl(String.format("javascript:setUploadedFileInfo(%s)", JSONObject.quote(response)));
                                        }
                                        break;
                                    case "INVALID_TOKEN":
                                        showFailDialog(NcError.Error.INQUIRY_INVALID_TOKEN);
                                        break;
                                    case "EXPIRED_TOKEN":
                                        showFailDialog(NcError.Error.INQUIRY_EXPIRED_TOKEN);
                                        break;
                                    case "EXCEED_FILE_SIZE":
                                        // Reuses the local byte limit so the server's size error
                                        // shows the same megabyte figure as the local check.
                                        long maxFileSize = fileSizeLong / ONE_MEGABYTE;
                                        showSizeOverflowDialog(maxFileSize);
                                        break;
                                    case "INVALID_FILE_TYPE":
                                        showInvalidExtensionDialog(extensions);
                                        break;
                                    case "FILESERVER_ERROR":
                                        showFailDialog(NcError.Error.INQUIRY_FILESERVER_ERROR);
                                        break;
                                    case "EXCEED_MAX_UPLOAD":
                                        showFailDialog(NcError.Error.INQUIRY_EXCEED_MAX_UPLOAD);
                                        break;
                                    case "INVALID_REQUEST":
                                        showFailDialog(NcError.Error.INQUIRY_INVALID_REQUEST);
                                        break;
                                    case "INVALID_CHANNEL":
                                        showFailDialog(NcError.Error.INQUIRY_INVALID_CHANNEL);
                                        break;
                                    default:
                                        showFailDialog();
                                }
                            } catch (JSONException e) {
                                LogUtils.e(TAG, "executeMultiPartRequest response JSONException : %s", e);
                                showFailDialog();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgress();

                            LogUtils.e(TAG, "Volley Error : " + error.toString());
                            showFailDialog();
                        }
                    });
        } catch (Exception e) {
            LogUtils.e(TAG, "executeMultiPartRequest request Exception : %s", e);
            showFailDialog();
        }

        // Cleared once an upload has been started or has failed to start; the early returns above
        // leave it set.
        mFinderUri = null;
    }

    /**
     * Falls back to INQUIRY_UNKNOWN for failures that have no specific server status.
     */
    private void showFailDialog() {
        showFailDialog(NcError.Error.INQUIRY_UNKNOWN);
    }

    private void showFailDialog(NcError.Error error) {
        // Each inquiry message string is formatted with the error code, and the size and type
        // messages also get the limit or the extension list.
        showAlertDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_inquiry_server_error"
                , error.getErrorCode()));
    }

    private void showCannotFindFileDialog() {
        showAlertDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_inquiry_cannot_find_file"
                , NcError.Error.INQUIRY_CANNOT_FIND_FILE.getErrorCode()));
    }

    private void showSizeOverflowDialog(long fileSize) {
        showAlertDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_inquiry_exceed_file_size"
                , fileSize, NcError.Error.INQUIRY_EXCEED_FILE_SIZE.getErrorCode()));
    }

    private void showInvalidExtensionDialog(String extensions) {
        showAlertDialog(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_inquiry_invalid_file_type"
                , extensions, NcError.Error.INQUIRY_INVALID_FILE_TYPE.getErrorCode()));
    }

    /**
     * Every notice is logged at error level before it is shown. Any exception while building or
     * showing the dialog is only logged, so a notice that cannot be shown does not stop the
     * calling flow.
     */
    private void showAlertDialog(String message) {
        LogUtils.e(TAG, "AlertDialog Message : %s", message);

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_notice"));
            builder.setMessage(message);
            builder.setPositiveButton(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm")
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

            builder.show();
        } catch (Exception e) {
            LogUtils.e(TAG, "AlertDialog Exception", e);
        }
    }

    private abstract class BaseWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.d(TAG, "WEB OverUrl : " + url);

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // A missing scheme stays null rather than being lowercased, and then matches none of
            // the checks below except the intent path.
            scheme = TextUtils.isEmpty(scheme) ? scheme : scheme.toLowerCase();

            if ("http".equals(scheme) || "https".equals(scheme)) {

                String extBrowser = uri.getQueryParameter("ext_browser");
                String wvClose = uri.getQueryParameter("wv_close");
                // Links may carry ext_browser and wv_close flags; they are read first and then
                // stripped from the address that is actually opened.
                String reUrl = extractObsoleteParamFromUri(url);

                if ("yes".equalsIgnoreCase(extBrowser)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogUtils.e(TAG, "Exception : ", e);
                    }
                } else {
                    // http(s) pages are reloaded through loadUrl, not left to the WebView, so the
                    // custom headers are sent on every page and not only the first.
                    loadUrl(reUrl);
                }

                // wv_close=yes closes the fragment after the page is opened externally or loaded.
                if ("yes".equalsIgnoreCase(wvClose)) {
                    finish();
                }

                return true;
            } else if (SCHEME_NC_MOP.equals(scheme)) {
                String host = uri.getHost();

                if ("close".equals(host)) {
                    // Closes as back does, so a login page's close answers USER_CANCELED.
                    onBackPressed();
                    return true;
                }

                // Shows a native notice whose title and text come from the address's title and
                // content query values.
                if ("alert".equals(host)) {
                    NcAlertDialog dialog = new NcAlertDialog(getActivity());

                    String title = uri.getQueryParameter("title");
                    String content = uri.getQueryParameter("content");

                    dialog.setTitle(title);
                    dialog.setMessage(content);

                    String string = getString(
                            ResourceUtils.getStringResId(getActivity(), "ncmop_common_confirm")
                    );
                    dialog.setPositiveButton(string, null);
                    dialog.show();
                    return true;
                }

                processUrl(uri);
                return true;
            } else if ("intent".equals(scheme) ? sendUrlActionIntent(url, Intent.URI_INTENT_SCHEME) : sendUrlActionIntent(url, Intent.URI_ALLOW_UNSAFE)) {
                return true;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && "kakaolink".equals(scheme)) {
                Utils.showAppStore(getActivity(), "com.kakao.talk");
                return true;
            }

            return false;
        }

        /**
         * Returns false only when the address cannot be parsed, or no app handles it and it names
         * no package; when it names a package, the store page for that package is opened instead.
         */
        private boolean sendUrlActionIntent(final String uri, final int flags) {
            Intent intent;

            try {
                intent = Intent.parseUri(uri, flags);
            } catch (URISyntaxException e) {
                LogUtils.e(TAG, "URISyntaxException", e);
                return false;
            }

            // The BROWSABLE category, the cleared component and selector, and the removed
            // read/write URI grant flags limit what a page-supplied intent can reach: only
            // activities that accept browsable intents, with no URI grants.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (TextUtils.isEmpty(intent.getPackage())) {
                    return false;
                }
                Utils.showAppStore(getActivity(), intent.getPackage());
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgress();
        }

        /**
         * Removes the ext_browser and wv_close flags, then tidies the query:
         * "/p?ext_browser=yes&x=1" becomes "/p?&x=1" and then "/p?x=1", and "/p?wv_close=no"
         * becomes "/p?" and then "/p". Any exception, such as charAt on an empty result, returns
         * the input unchanged.
         */
        public String extractObsoleteParamFromUri(String uri) {
            String reUrl = uri;
            try {
                // obsolete parameters : ext_browser=[yes|no], wv_close=[yes|no]
                String obsoleteParam = "(&?ext_browser=yes|&?ext_browser=no|&?wv_close=yes|&?wv_close=no)";
                String emptyParam = "(\\?&)";

                reUrl = reUrl.replaceAll(obsoleteParam, "");
                // The replacement is written as "\\?" because in replaceAll a backslash escapes
                // the next character.
                reUrl = reUrl.replaceAll(emptyParam, "\\?");
                reUrl = reUrl.trim();

                final int lastChar = reUrl.charAt(reUrl.length() - 1);
                if (lastChar == '?') {
                    reUrl = reUrl.substring(0, reUrl.length() - 1);
                }

                Uri removeObsoleteParamUri = Uri.parse(reUrl);
                reUrl = removeObsoleteParamUri.toString();

            } catch (Exception e) {
                LogUtils.e(TAG, "extractObsoleteParamFromUri : ", e);
                return uri;
            }

            return reUrl;
        }

        /**
         * Handles ncmop addresses not answered in shouldOverrideUrlLoading; it always counts as
         * handled there.
         */
        protected abstract void processUrl(Uri uri);
    }

    private class NcWebViewClient extends BaseWebViewClient {

        @Override
        public void processUrl(Uri uri) {
            String host = uri.getHost();

            if (LOGIN_TOKEN.equalsIgnoreCase(host)) {
                // Get Response Data
                String authnToken = uri.getQueryParameter("authn_token");

                // An empty or missing token means the login ended without a result, so it closes
                // as back does, which also sends USER_CANCELED for a plaync login.
                if (TextUtils.isEmpty(authnToken)) {
                    // Close WebView as back does
                    onBackPressed();
                    return;
                }

                // Show Progress
                showProgress();

                // The plaync login action code hands the raw token to the PLAYNC_LOGIN callback.
                // Otherwise the token is exchanged for a session, and the result goes to the
                // stored Login callback through SessionTokenListener.
                if (mActionCode == ACTION_CODE_PLAYNC_LOGIN) {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.PLAYNC_LOGIN, true, authnToken);

                    // Dismiss Progress
                    dismissProgress();

                    // Close WebView
                    finish();

                } else {
                    // The callback is fetched now and given to the listener, which passes the
                    // session result to it; both listener hooks only hide the spinner and close.
                    final NcCallback callback = CallbackHelper.get()
                            .getCallback(CallbackHelper.CallbackId.Login);

                    // Try plaync.sessionToken api
                    AuthManager.get().sessionToken(authnToken, NcAuthProvider.Np, new AuthManager.SessionTokenListener(callback, NcError.Domain.GAME_LOGIN) {

                        @Override
                        public void onPreResponse(HttpResponse response) {
                            // Dismiss Progress
                            dismissProgress();

                            // Close WebView
                            finish();
                        }

                        @Override
                        public void onPreError(HttpResponse response) {
                            // Dismiss Progress
                            dismissProgress();

                            // Close WebView
                            finish();
                        }
                    });
                }

            } else if (OPEN_EXTERNAL_BROWSER.equalsIgnoreCase(host)) {
                // Opens the url query value in another app; wv_close=yes then closes the fragment.
                String url = uri.getQueryParameter("url");
                String wv_close = uri.getQueryParameter("wv_close");

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.e(TAG, "Exception : ", e);
                }

                if ("yes".equalsIgnoreCase(wv_close)) {
                    finish();
                }
            } else if (LOGOUT.equalsIgnoreCase(host)) {
                // The page logged the user out: clear the local login as a session error does,
                // then tell the game through its web logout callback.
                AuthManager.get().logoutInternal();
                CallbackHelper.get().executeCallback(CallbackHelper.CallbackId.WebLogout, null);
            } else if (OPEN_FINDER.equalsIgnoreCase(host)) {
                // Stored before the permission check because the callback and the later activity
                // result both read it.
                mFinderUri = uri;

                // Needs read access to external storage for the gallery file. A denial clears
                // mFinderUri, and a failed check shows the generic failure notice.
                NcMobileSdk.checkRuntimePermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.isSucceed()) {
                            try {
                                boolean granted = result.getData().getBoolean("is_granted_all");

                                if (!granted) {
                                    mFinderUri = null;
                                } else {
                                    LogUtils.d(TAG, "File Upload Button Scheme Uri[uri=%s]", mFinderUri.toString());

                                    String type = mFinderUri.getQueryParameter("type");
                                    String serviceType = mFinderUri.getQueryParameter("service_type");

                                    // Only type=image starts a picker; any other type does nothing
                                    // after the permission is granted.
                                    if ("image".equalsIgnoreCase(type)) {
                                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                                        pickIntent.setType("vnd.android.cursor.dir/image");
                                        pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                        // Only service_type=inquiry gets REQUEST_INQUIRY_GALLERY;
                                        // other services use request code 0, which
                                        // onActivityResult ignores.
                                        int requestCode = 0;
                                        if ("inquiry".equals(serviceType)) {
                                            requestCode = REQUEST_INQUIRY_GALLERY;
                                        }

                                        startActivityForResult(pickIntent, requestCode);
                                    }
                                }

                            } catch (JSONException e) {
                                LogUtils.e(TAG, "checkRuntimePermission JSONException : %s", e);
                                showFailDialog();
                            }

                        } else {
                            LogUtils.e(TAG, "checkRuntimePermission fail");
                            showFailDialog();
                        }
                    }
                });

            } else if (!TextUtils.isEmpty(host)) {
                // Any other non-empty host is handed to WebViewReceiverHandler with the full
                // address. wv_close is lowercased, so "YES" also closes.
                WebViewReceiverHandler.onReceive(0, uri);

                String wv_close = uri.getQueryParameter("wv_close") == null ? null : uri.getQueryParameter("wv_close").toLowerCase();
                if (TextUtils.equals(wv_close, "yes"))
                    finish();
            }
        }
    }

    private class NcWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            LogUtils.d(TAG, "openFileChooser (API Version : %d", Build.VERSION.SDK_INT);
            mFilePathCallback = uploadMsg;
            imageChooser();
        }

        /**
         * A request still pending is answered with null before the new one is stored. Returning
         * true tells the WebView that the result will come later through this callback.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            LogUtils.d(TAG, "onShowFileChooser (API Version : %d", Build.VERSION.SDK_INT);

            if (mFilesPathCallback != null) {
                mFilesPathCallback.onReceiveValue(null);
            }
            mFilesPathCallback = filePathCallback;

            imageChooser();

            return true;
        }

        /**
         * Shared by both file chooser paths. It runs a storage permission check and then always
         * opens a chooser for openable images whatever the check returned. The result comes back
         * under REQUEST_CODE_INPUT_FILE.
         */
        private void imageChooser() {
            NcMobileSdk.checkRuntimePermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(TYPE_IMAGE);

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    startActivityForResult(chooserIntent, REQUEST_CODE_INPUT_FILE);
                }
            });
        }
    }
}
