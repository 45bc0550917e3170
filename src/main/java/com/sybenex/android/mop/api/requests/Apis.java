/*
 * Relative endpoint paths that the request builders in this package pass to NcHttpRequest; the
 * class is package-private, so only those builders see them. Paths containing %s are templates
 * that are filled in with String.format.
 */
package com.sybenex.android.mop.api.requests;

class Apis
{
    static final String AUTHN_TOKEN = "/sessions/v1.0/authn_token";
    /**
     * %s takes the session id: refreshSession formats it directly, while logout hands the raw
     * template to UrlFormatWithSession.
     */
    static final String SESSIONS = "/sessions/v1.0/%s";
    static final String SESSION_TOKEN = "/sessions/v1.0/sessions;token";

    static final String GET_REPORT_RESTRICTED = "/reports/v1.0/session/reports/restricted";
    static final String REPORT = "/reports/v1.0/session/reports";

    static final String GET_ACCOUNTS_BY_GAME_CODE = "/users/v1.0/me/games/%s/accounts";

    static final String GEOLOCATIONS = "/geolocations/v1.0/me";

    static final String PAY_TRY = "/mpay/v1.0/payment";
    static final String ONESTORE_PAY_COMPLETE_V2 = "/mpay/v1.0/payment/complete/onestore/v5";

    static final String MOBILE_WAREHOUSE_GET_MY_ITEMS = "/mobile_warehouse/v1.0/my/items";

    static final String ITEM_QUOTA = "/mpay/v1.0/payments/quota";

    // Config
    static final String POLICY_KEY = "/MobileAppConfigSdk/app/key";
    /**
     * ConfigRequest sends these configuration paths to the host from
     * NcConfiguration.getConfigurationServerUrl() through setHost.
     */
    static final String POLICY_CONFIGURATION = "/MobileAppConfigSdk/app/policy";
    static final String POLICY_MAINTENANCE = "/MobileAppConfigSdk/app/policy/maintenance";
}
