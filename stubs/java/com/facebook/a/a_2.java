package com.facebook.a;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

import standin.facebook.Facebook;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger, under the name the code imports (a.a_2).
 * a(Context, appId) is activateApp, b(Context, appId) deactivateApp, a(Context) newLogger,
 * a(name, bundle) / a(name, value, bundle) logEvent and a(amount, currency, bundle) logPurchase.
 * What it is told is kept in standin.facebook.Facebook.events.
 */
public class a_2 {

    private a_2() {
    }

    public static void a(Context context, String applicationId) {
        Facebook.log("activateApp " + applicationId);
    }

    public static void b(Context context, String applicationId) {
        Facebook.log("deactivateApp " + applicationId);
    }

    public static a_2 a(Context context) {
        return new a_2();
    }

    public void a(String eventName, Bundle parameters) {
        Facebook.log(eventName + " " + parameters);
    }

    public void a(String eventName, double valueToSum, Bundle parameters) {
        Facebook.log(eventName + " " + valueToSum + " " + parameters);
    }

    public void a(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Facebook.log("purchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + parameters);
    }
}
