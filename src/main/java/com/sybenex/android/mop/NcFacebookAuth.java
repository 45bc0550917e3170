package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Arrays;

/**
 * Facebook login, link, token and permission calls. Each call delegates to FacebookAuthManager
 * after any argument checks.
 */
public class NcFacebookAuth {
    private static final String TAG = NcFacebookAuth.class.getSimpleName();

    /**
     * Opens dialogs to login with MobileOp account and Facebook account.
     *
     * @param activity  The activity to display.
     * @param callback  A callback to retrieve a result.
     */
    public static void loginViaFacebook(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "loginViaFacebook");
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid(callback, Domain.LOGIN_VIA_FACEBOOK))
            return;

        FacebookAuthManager.get().loginViaFacebook(activity, callback, 1);
    }

    /**
     * Opens a dialog to login with facebook account.
     *
     * @param activity  The activity to display.
     * @param callback  A callback to retrieve a result.
     */
    public static void loginFacebook(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "loginFacebook", false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid(callback, Domain.LOGIN_FACEBOOK))
            return;

        FacebookAuthManager.get().loginFacebook(activity, callback, 1);
    }

    /**
     * Opens a dialog to link with facebook account on current logged-in MobileOp account.
     *
     * @param activity  The activity to display.
     * @param callback  A callback to retrieve a result.
     */
    public static void linkFacebook(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "linkFacebook");
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid(callback, Domain.LINK_FACEBOOK))
            return;

        FacebookAuthManager.get().linkFacebook(activity, callback);
    }

    /**
     * Logouts Facebook account.
     *
     * @param callback  A callback to retrieve a result.
     */
    public static void logoutFacebook(NcCallback callback) {
        // No validation is done. The callback, null included, goes straight to the manager.
        LogUtils.d(TAG, "logoutFacebook");

        FacebookAuthManager.get().logoutFacebook(callback);
    }

    /**
     * Gets an access token of current logged-in Facebook account.
     *
     * @param activity  The activity to invoked facebook sdk.
     * @param callback  A callback to retrieve a result.
     */
    public static void getFacebookAccessToken(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "getFacebookAccessToken", false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid(callback, Domain.GET_FACEBOOK_ACCESS_TOKEN))
            return;

        FacebookAuthManager.get().getFacebookAccessToken(activity, callback);
    }

    /**
     * Gets an authn token of current logged-in Facebook account.
     *
     * @param activity  The activity to invoked facebook sdk.
     * @param callback  A callback to retrieve a result.
     */
    public static void getFacebookAuthnToken(Activity activity, NcCallback callback) {
        Validate validate = new Validate(TAG, "getFacebookAuthnToken", false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid(callback, Domain.GET_FACEBOOK_AUTHN_TOKEN))
            return;

        FacebookAuthManager.get().getFacebookAuthnToken(activity, callback);
    }

    /**
     * Gets state of current logged-in Facebook account.
     *
     * @param callback  A callback to retrieve a result.
     */
    public static void getFacebookLoginState(NcCallback callback) {
        LogUtils.d(TAG, "getFacebookLoginState");

        // No validation is done. The callback is passed through as given.
        FacebookAuthManager.get().getFacebookLoginState(callback);
    }

    /**
     * Adds additional Facebook permissions and re-authorizing FB connect to obtain new permission.
     *
     * @param activity                  The activity to display.
     * @param publishPermissions        Publish permissions to add.
     * @param callback                  A callback to retrieve a result.
     */
    @Deprecated
    public static void addFacebookPublishPermissions(Activity activity, String[] publishPermissions, NcCallback callback) {
        // Only activity is checked. publishPermissions may be null or empty; Arrays.toString
        // prints a null array as "null".
        Validate validate = new Validate(TAG, "addFacebookPublishPermissions", false);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid(callback, Domain.ADD_FACEBOOK_PUBLISH_PERMISSIONS, "publishPermissions=%s", Arrays.toString(publishPermissions)))
            return;

        // The manager call receives no permissions argument, so they are set on FacebookBridge
        // before it runs. Keep this order.
        FacebookBridge.get().addPublishPermissions(publishPermissions);
        FacebookAuthManager.get().addfacebookPublishPermissions(activity, callback);
    }

    /**
     * Revoke all the permissions you requested from the user using this SDK.
     *
     * @param callback  A callback to retrieve a result.
     */
    public static void revokeFacebookAllPermissions(NcCallback callback) {
        LogUtils.d(TAG, "revokeFacebookAllPermissions");

        // No validation is done. The callback is passed through as given.
        FacebookAuthManager.get().revokeFacebookAllPermissions(callback);
    }
}
