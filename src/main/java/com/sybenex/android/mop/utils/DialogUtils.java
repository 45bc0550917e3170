/*
 * Shows simple notice dialogs for login failures and for Google Play services being unavailable.
 * showLoginFailView chooses a string resource name from the numeric error code. Both public
 * methods then fetch the common notice title and pass title and message to showSimpleView, which
 * builds a one-button AlertDialog. All text comes from ResourceUtils by resource name, and the
 * error code is passed along with each message resource.
 */
package com.sybenex.android.mop.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {
    public static void showLoginFailView(Context context, int errorCode) {
        String message;
        // Each listed code selects its own message resource name. Any other code, including zero
        // or negative values, falls to the generic login error message in the default branch. A
        // new code only needs a new case with its resource name; the title and display steps stay
        // the same.
        switch (errorCode) {

        case 7:
            message = ResourceUtils.getString(context, "ncmop_server_disconnected", errorCode);
            break;
        case 1:
            message = ResourceUtils.getString(context, "ncmop_user_cancelled", errorCode);
            break;
        case 3002:
            message = ResourceUtils.getString(context, "ncmop_account_not_found", errorCode);
            break;
        case 11:
            message = ResourceUtils.getString(context, "ncmop_invalid_password", errorCode);
            break;

        case 3719:
            message = ResourceUtils.getString(context, "ncmop_banned", errorCode);
            break;
        case 167:
            message = ResourceUtils.getString(context, "ncmop_system_is_under_maintenance", errorCode);
            break;
        case 3349:
            message = ResourceUtils.getString(context, "ncmop_home_dc_login_required", errorCode);
            break;
        case 3764:
            message = ResourceUtils.getString(context, "ncmop_user_of_withdrawal", errorCode);
            break;
        case 3765:
            message = ResourceUtils.getString(context, "ncmop_tentative_user", errorCode);
            break;
        case 3766:
            message = ResourceUtils.getString(context, "ncmop_dormant_user", errorCode);
            break;
        case 3716:
            message = ResourceUtils.getString(context, "ncmop_double_login", errorCode);
            break;
        case 3717:
            message = ResourceUtils.getString(context, "ncmop_limited_age", errorCode);
            break;
        case 3718:
            message = ResourceUtils.getString(context, "ncmop_need_game_agreement", errorCode);
            break;
        case 3320:
            message = ResourceUtils.getString(context, "ncmop_need_email_validated", errorCode);
            break;
        case 26:
            message = ResourceUtils.getString(context, "ncmop_Failed_to_connect_to_the_server", errorCode);
            break;
        case 42:
            message = ResourceUtils.getString(context, "ncmop_Failed_to_connection_timed_out", errorCode);
            break;
        case 49:
            message = ResourceUtils.getString(context, "ncmop_you_have_no_authorization", errorCode);
            break;
        case 8802:
            message = ResourceUtils.getString(context, "ncmop_member_under_age_14", errorCode);
            break;
        case 3010:
            message = ResourceUtils.getString(context, "ncmop_key_not_found", errorCode);
            break;
        case 3713:
            message = ResourceUtils.getString(context, "ncmop_accs_permission_denied", errorCode);
            break;
        case 3720:
            message = ResourceUtils.getString(context, "ncmop_game_banned", errorCode);
            break;
        case 3721:
            message = ResourceUtils.getString(context, "ncmop_not_allowed_ip", errorCode);
            break;

        case 3746:
            message = ResourceUtils.getString(context, "ncmop_accs_permission_banned", errorCode);
            break;
        case 3790:
            message = ResourceUtils.getString(context, "ncmop_app_not_allowed_ip", errorCode);
            break;

        default:
            message = ResourceUtils.getString(context, "ncmop_login_error_message", errorCode);
            break;
        }

        // The title is the same common notice for every code; only the message varies.
        String title = ResourceUtils.getString(context, "ncmop_common_notice");
        DialogUtils.showSimpleView(context, title, message);
    }

    /**
     * Unlike the login path there is no code mapping: one message resource is used, with the error
     * code passed to ResourceUtils.
     */
    public static void showGooglePlayServicesNotAvailableView(Context context, int errorCode) {
        String title = ResourceUtils.getString(context, "ncmop_common_notice");
        String message = ResourceUtils.getString(context, "ncmop_google_play_services_not_available_message", errorCode);
        DialogUtils.showSimpleView(context, title, message);
    }

    private static void showSimpleView(Context context, String title, String message) {
        // A null context makes the helper a no-op. The builder shows the dialog directly without
        // posting to the UI thread, so callers must already be on it. The confirm button has no
        // listener, so it only dismisses the dialog.
        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(ResourceUtils.getString(context, "ncmop_common_confirm"), null);
        alertDialog.show();
    }

}
