/*
 * Puts the Facebook SDK behind one lazily created shared object for login, logout, token and user
 * id lookups, game requests, share links, analytics events and permission revocation. Screen flows
 * are not run here: login, game requests and share links each pack an extra_action code and their
 * arguments into a Bundle and start FacebookFragment through Utils.startNcActivity. Login, logout,
 * token, user id and game request calls first run sdkValidated; when it fails they return early
 * with null or do nothing. The read and publish permission lists are mutable state on the shared
 * instance and are handed out by reference.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.a_2;
import com.facebook.d.c.b;
import com.facebook.i;
import com.facebook.j;
import com.facebook.m;
import com.facebook.p;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;

public class FacebookBridge extends BaseProviderBridge
{
    private static final String TAG = FacebookBridge.class.getName();

    private static volatile FacebookBridge instance;

    private static final String FACEBOOK_DOMAIN = "facebook.com";

    private static final String FACEBOOK_PACKAGE = "com.facebook";

    private static final String FACEBOOK_PERMISSION_PUBLIC_PROFILE = "public_profile";
    private static final String FACEBOOK_PERMISSION_EMAIL = "email";

    private ArrayList<String> mReadPermissions = new ArrayList<String>();
    private ArrayList<String> mPublishPermissions = new ArrayList<String>();

    private FacebookBridge()
    {
        if (mReadPermissions == null)
        {
            mReadPermissions = new ArrayList<String>();
        }

        // Default read permissions are [email, public_profile] in that order, used until
        // setReadPermissions replaces them.
        mReadPermissions.add(FACEBOOK_PERMISSION_EMAIL);
        mReadPermissions.add(FACEBOOK_PERMISSION_PUBLIC_PROFILE);
    }

    /**
     * Returns current instance.<br/>
     * (It does not attempt to initialize the FacebookSdk. Initialization needs Context)
     *
     * @return FacebookBridge instance
     */
    public static FacebookBridge get()
    {
        // The unsynchronized check keeps later calls lock-free, and the second check inside the
        // lock stops two threads from both constructing. i.a(true) runs only at creation and only
        // if logging is enabled at that moment; enabling logging later does not repeat it.
        if (instance == null)
        {
            synchronized (FacebookBridge.class)
            {
                if (instance == null)
                {
                    instance = new FacebookBridge();

                    if (NcEnvironment.get().getCurrentEnableLog())
                    {
                        i.a(true);
                    }
                }
            }
        }

        return instance;
    }

    // Replaces the read permissions; public_profile is always kept.
    public void setReadPermissions(String... permissions)
    {
        // Duplicates are not removed: setReadPermissions("public_profile") yields [public_profile,
        // public_profile], while no values or a null array leave just [public_profile].
        mReadPermissions.clear();
        mReadPermissions.add(FACEBOOK_PERMISSION_PUBLIC_PROFILE);

        if (permissions != null)
        {
            mReadPermissions.addAll(Arrays.asList(permissions));
        }
    }

    public String getSdkVersion()
    {
        return i.g();
    }

    /**
     * Returns the field itself, so changes a caller makes to this list change the bridge's own
     * state.
     */
    public ArrayList<String> getReadPermissions()
    {
        return mReadPermissions;
    }

    /**
     * Appends without clearing or de-duplicating, so repeated calls build up the list; a null
     * argument is ignored.
     */
    public void addPublishPermissions(String... publishPermissions)
    {
        if (mPublishPermissions != null && publishPermissions != null)
        {
            mPublishPermissions.addAll(Arrays.asList(publishPermissions));
        }
    }

    public ArrayList<String> getPublishPermissions()
    {
        return mPublishPermissions;
    }

    public void logInWithReadPermissions(Activity activity)
    {
        Bundle b = new Bundle();
        b.putInt("extra_action", 10000);

        login(activity, b);
    }

    /**
     * Differs from logInWithReadPermissions only by the extra_action value, 20000 instead of
     * 10000.
     */
    public void logInWithPublishPermissions(Activity activity)
    {
        Bundle b = new Bundle();
        b.putInt("extra_action", 20000);

        login(activity, b);
    }

    @Override
    protected void login(Activity activity, Bundle bundle)
    {
        // When validation fails the fragment never starts and the caller gets no callback or
        // return value, only the warning from sdkValidated.
        if (!sdkValidated()) return;

        Utils.startNcActivity(activity, FacebookFragment.class, bundle);
    }

    @Override
    public void logout()
    {
        // Runs before the validation check, so clearCookies still runs for facebook.com when setup
        // fails; only the a_2.a(null) call depends on validation.
        clearCookies(FACEBOOK_DOMAIN);

        if (!sdkValidated()) return;
        
        a_2.a((a_2)null);
    }

    public String getAccessToken()
    {
        // Returns null in three cases: validation fails, a_2.a() gives null, or j() on that value
        // is true; otherwise b() supplies the string.
        if (!sdkValidated()) return null;

        a_2 accessToken = a_2.a();
        if (accessToken == null) return null;
        
        if (accessToken.j()) return null;

        return accessToken.b();
    }

    public void gameRequests(Activity activity, String requestFilter)
    {
        if (!sdkValidated()) return;

        Bundle bundle = new Bundle();
        bundle.putInt("extra_action", 10001);
        bundle.putString("request_filter", requestFilter);

        Utils.startNcActivity(activity, FacebookFragment.class, bundle);
    }

    /**
     * Runs the setup call on every use rather than once, and reports any Exception as false after
     * a warning log; an Error is not caught and reaches the caller.
     */
    private boolean sdkValidated()
    {
        boolean isValidated = true;

        try
        {
            // it's for initializing facebook sdk app id when app is active.
            i.a(NcMobileSdk.getApplicationContext());
        }
        catch (Exception e)
        {
            isValidated = false;

            LogUtils.w(TAG, "Exception : ", e);
        }

        return isValidated;
    }

    public String getUserId()
    {
        if (!sdkValidated()) return null;
        
        i.a(NcMobileSdk.getApplicationContext());
        a_2 accessToken = a_2.a();
        if (accessToken == null) return null;

        // Unlike getAccessToken, no j() check is made here, so any non-null value from a_2.a()
        // yields its i() result.
        return accessToken.i();
    }

    /*
     * Facebook Analytics
     */

    public void activateApp(Activity activity)
    {
        // Any exception is logged and swallowed, so callers get no sign of failure, and no
        // sdkValidated check runs first.
        try
        {
            com.facebook.a.a_2.a(activity, i.i());
        }
        catch (Exception e)
        {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    public void deactivateApp(Activity activity)
    {
        try
        {
            com.facebook.a.a_2.b(activity, i.i());
        }
        catch (Exception e)
        {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    public void logEvent(final Activity activity, final String eventName, final Double valueToSum, final Bundle parameters, final NcCallback callback)
    {
        // Paired with i.b(p.APP_EVENTS) in finally, so the closing call runs even when logging
        // throws; both are skipped when logging is disabled.
        if (NcEnvironment.get().getCurrentEnableLog())
        {
            i.a(p.APP_EVENTS);
        }

        try
        {
            com.facebook.a.a_2 logger = com.facebook.a.a_2.a(activity);

            if (valueToSum == null)
            {
                logger.a(eventName, parameters);
            }
            else
            {
                logger.a(eventName, valueToSum, parameters);
            }

            if (callback != null)
            {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
        }
        catch (Exception e)
        {
            // A failure reaches the callback as a FACEBOOK_LOG_EVENT error carrying the exception
            // text; with a null callback the failure is only logged.
            LogUtils.e(TAG, "Exception : ", e);

            if (callback != null)
            {
                callback.onCompleted(
                        NcResultBuilder.buildError(
                                NcError.Domain.FACEBOOK_LOG_EVENT,
                                NcError.Error.UNKNOWN,
                                e.toString()));
            }
        }
        finally
        {
            if (NcEnvironment.get().getCurrentEnableLog())
            {
                i.b(p.APP_EVENTS);
            }
        }
    }

    public void logPurchase(final Activity activity, final Double purchaseAmount, final String currencyCode, final Bundle parameters, final NcCallback callback)
    {
        if (NcEnvironment.get().getCurrentEnableLog())
        {
            i.a(p.APP_EVENTS);
        }

        try
        {
            com.facebook.a.a_2 logger = com.facebook.a.a_2.a(activity);

            // Currency.getInstance throws for a null or unknown ISO 4217 code, and
            // BigDecimal.valueOf unboxes purchaseAmount, so a null amount throws too. For example,
            // "USD" with 1.99 succeeds, while "US" lands in the catch and yields a
            // FACEBOOK_LOG_PURCHASE error.
            Currency currency = Currency.getInstance(currencyCode);
            logger.a(BigDecimal.valueOf(purchaseAmount), currency, parameters);

            if (callback != null)
            {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
        }
        catch (Exception e)
        {
            LogUtils.e(TAG, "Exception : ", e);

            if (callback != null)
            {
                callback.onCompleted(
                        NcResultBuilder.buildError(
                                NcError.Domain.FACEBOOK_LOG_PURCHASE,
                                NcError.Error.UNKNOWN,
                                e.toString()));
            }
        }
        finally
        {
            if (NcEnvironment.get().getCurrentEnableLog())
            {
                i.b(p.APP_EVENTS);
            }
        }
    }

    /**
     * Unlike gameRequests, no sdkValidated check runs before the fragment starts; shareDialogNode
     * is passed as a Serializable extra.
     */
    public void showShareLink(Activity activity, String contentUrl, b.b_2 shareDialogNode)
    {
        Bundle b = new Bundle();
        b.putInt("extra_action", 10002);
        b.putString("content_url", contentUrl);
        b.putSerializable("share_dialog_node", shareDialogNode);

        Utils.startNcActivity(activity, FacebookFragment.class, b);
    }

    public void revokeFacebookAllPermissions(final NcCallback callback)
    {
        // This setup call sits outside any try, so an exception here propagates to the caller and
        // the callback is never invoked.
        i.a(NcMobileSdk.getApplicationContext());

        j.a(a_2.a(), "/me/permissions", new j.b()
        {
            @Override
            public void onCompleted(m response)
            {
                if (callback != null)
                {
                    // A non-null response.a() means failure, and its d() text becomes the error
                    // message; otherwise the result is success. With a null callback the response
                    // is dropped.
                    if (response.a() != null)
                    {
                        callback.onCompleted(NcResultBuilder.buildError(
                                NcError.Domain.REVOKE_FACEBOOK_ALL_PERMISSIONS,
                                NcError.Error.FACEBOOK_GRAPH_REQUEST_FAIL,
                                response.a().d()));
                    }
                    else
                    {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    }
                }
            }
        }).j();
    }
}
