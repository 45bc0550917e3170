/*
 * Runs one Facebook operation per fragment instance: a read-permission login, a publish-permission
 * login, a game request dialog or a link share dialog. The integer action in the arguments chooses
 * the operation, and onCreate starts it. Each operation registers a listener on the shared
 * mCallbackManager, and onActivityResult passes activity results to that same object. Every
 * listener first registers a matching FINISH callback that dismisses progress and finishes the
 * fragment, then executes the result callback with a success flag and payload. If the fragment is
 * destroyed while isFinished is still false, onDestroy sends a user cancel for the running action
 * instead.
 */
package com.sybenex.android.mop.external;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.c.k;
import com.facebook.e;
import com.facebook.f;
import com.facebook.i;
import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.List;

public class FacebookFragment extends BaseNcFragment {

	/**
	 * Argument key holding one of the ACTION_ constants below; it is read in onCreate and again in
	 * onActivityResult.
	 */
	public final static String EXTRA_ACTION = "extra_action";

    /**
     * Argument key for the game request recipient filter; only the strings app_users and
     * app_non_users select a filter.
     */
    public final static String EXTRA_USER_FILTER = "request_filter";

    public final static int ACTION_LOGIN_WITH_READ_PERMISSIONS = 10000;
    public final static int ACTION_GAME_REQUESTS = 10001;
    public final static int ACTION_SHOW_SHARE_LINK = 10002;

    public final static int ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS = 20000;

    public static final String EXTRA_SHARE_CONTENT_URL = "content_url";
    /**
     * Argument key for the share dialog mode, stored as a Serializable and cast back in onCreate.
     */
    public static final String EXTRA_SHARE_DIALOG_MODE = "share_dialog_node";

	private static final String TAG = FacebookFragment.class.getSimpleName();

	/**
	 * Created once in onCreate and shared by the login, game request and share listeners;
	 * onActivityResult forwards every matching result to it.
	 */
	private e mCallbackManager;

	/**
	 * Action saved in onCreate so onDestroy can pick which cancel callback to send.
	 */
	private int mAction;

	@Override
	protected int getLayoutResId() {
		return -1;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        i.a(NcMobileSdk.getApplicationContext());
        // This must be assigned before the switch below, because every action method registers its
        // listener on mCallbackManager.
        mCallbackManager = e.a_2.a();

		Bundle extras = getArguments();
		// The arguments are dereferenced without a null check, so they must be set before
		// onCreate; an action outside the four constants starts nothing.
		mAction = extras.getInt(EXTRA_ACTION);

		switch (mAction) {
			case ACTION_LOGIN_WITH_READ_PERMISSIONS: {
				logInWithReadPermissions();
				break;
			}
			case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS: {
				logInWithPublishPermissions();
				break;
			}
			case ACTION_GAME_REQUESTS: {
				String requestFilter = extras.getString(EXTRA_USER_FILTER);
				com.facebook.d.b.a_2.c filter = null;
				// Example: "app_users" maps to APP_USERS and "app_non_users" to APP_NON_USERS;
				// null or any other string passes null, which gameRequests treats as no filter.
				if(TextUtils.equals(requestFilter, "app_users") == true) {
					filter = com.facebook.d.b.a_2.c.APP_USERS;
				}
				else if(TextUtils.equals(requestFilter, "app_non_users") == true) {
					filter = com.facebook.d.b.a_2.c.APP_NON_USERS;
				}
				gameRequests(filter);
				break;
			}
			case ACTION_SHOW_SHARE_LINK: {
				String contentUrl = extras.getString(EXTRA_SHARE_CONTENT_URL);
				// shareLink calls toString on the mode, so the share mode extra must be present
				// for this action.
				shareLink(contentUrl,(com.facebook.d.c.b.b_2) extras.getSerializable(EXTRA_SHARE_DIALOG_MODE));
				break;
			}
		}		
	}

	/**
	 * Builds the manager for both login actions. It registers a listener whose three outcomes all
	 * end in response, sets the FRIENDS audience and NATIVE_WITH_FALLBACK behaviour, and returns
	 * the manager for the caller to start the login.
	 */
	private com.facebook.c.i makeLoginManager() {
		com.facebook.c.i loginManager = com.facebook.c.i.a();
		loginManager.a(mCallbackManager, new f<k>() {
			@Override
			public void onSuccess(k result) {
				com.facebook.a_2 token = result.a();
				// The success payload is true followed by the two values read from the result's
				// token object.
				response(true, token.b(), token.i());
			}

			@Override
			public void onCancel() {
				response(false, NcError.Error.USER_CANCELED.getErrorCode());
			}

			@Override
			public void onError(FacebookException error) {
				Log.e(TAG, "error : " + error);
                // Passes null to com.facebook.a_2.a before reporting failure; the message is empty
                // when error is null.
                com.facebook.a_2.a(null);
				response(false, NcError.Error.FACEBOOK_LOGIN_FAIL.getErrorCode(), error == null ? "" : error.getMessage());
			}

			// Shared exit for all three outcomes. It hides progress and registers
			// FACEBOOK_LOGIN_FINISH before executing FACEBOOK_LOGIN, so the finish hook is in
			// place whenever the receiver triggers it.
			private void response(Object... response) {
				showProgress(false, false);
				InternalCallbackHelper.get().registerCallback(
						InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH, new InternalCallback() {
							@Override
							public Object callback(Object... params) {
								dismissProgress();
								finish();
								return null;
							}
						});
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN, response);
			}
		});

		com.facebook.c.a_2 defaultAudience = com.facebook.c.a_2.FRIENDS;
		com.facebook.c.e loginBehavior = com.facebook.c.e.NATIVE_WITH_FALLBACK;

		loginManager.a(defaultAudience);
		loginManager.a(loginBehavior);
		return loginManager;
	}

    /**
     * The read and publish logins differ only in the permission list taken from FacebookBridge and
     * in which manager method, a or b, receives it.
     */
    private void logInWithReadPermissions() {
        makeLoginManager().a(getActivity(), FacebookBridge.get().getReadPermissions());
    }

    private void logInWithPublishPermissions() {
        makeLoginManager().b(getActivity(), FacebookBridge.get().getPublishPermissions());
    }

	private void gameRequests(com.facebook.d.b.a_2.c recipientFilter) {
        i.a(NcMobileSdk.getApplicationContext());
		com.facebook.d.c.a_2 gameRequestDialog = new com.facebook.d.c.a_2(getActivity());
		gameRequestDialog.a(mCallbackManager, new f<com.facebook.d.c.a_2.a_3>() {
			@Override
			public void onSuccess(com.facebook.d.c.a_2.a_3 result) {
				String requestId = result.a();
				List<String> to = result.b();
				response(true, requestId, to);
			}

			@Override
			public void onCancel() {
				response(false, NcError.Error.USER_CANCELED.getErrorCode());
			}

			@Override
			public void onError(FacebookException error) {
				Log.e(TAG, "error : " + error);
				// Codes 190 and 102 parsed from the message lead to the same null call as the
				// login error path. Any other code, including -1 when none is found, skips it.
				int errorCode = parseErrorCode(error);

                if(190 == errorCode ||  102 == errorCode)
                    com.facebook.a_2.a(null);

				response(false, NcError.Error.FACEBOOK_GAME_REQUESTS_FAIL.getErrorCode(), error.getMessage());
			}

			// Unlike the login path, this does not call showProgress before reporting; the FINISH
			// callback still dismisses progress and finishes the fragment.
			private void response(Object... response) {
				InternalCallbackHelper
						.get()
						.registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS_FINISH,
								new InternalCallback() {
									@Override
									public Object callback(Object... params) {
										dismissProgress();
										finish();
										return null;
									}
								});
				InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS,
						response);
			}
		});

		// Both builder setters, b and a, receive the string resource looked up by the name
		// ncmop_invite_title.
		com.facebook.d.b.a_2.b builder = new com.facebook.d.b.a_2.b()
				.b(NcMobileSdk.getApplicationContext().getString(
						ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_invite_title")))
				.a(NcMobileSdk.getApplicationContext().getString(
						ResourceUtils.getStringResId(NcMobileSdk.getApplicationContext(), "ncmop_invite_title")));

		// A null filter leaves the builder's filter unset.
		if (recipientFilter != null)
			builder.a(recipientFilter);

		gameRequestDialog.a(builder.a());
	}

	/**
	 * Extracts the integer between "facebookErrorCode:" and the next comma in the message.
	 * Example: "... facebookErrorCode: 190, ..." gives " 190", which is trimmed and parsed to 190.
	 * It returns -1 for a null or empty message, a missing marker or comma, or non-numeric text.
	 */
	private int parseErrorCode(FacebookException e) {
		String errorMessage = e.getMessage();
		if (TextUtils.isEmpty(errorMessage)) {
			return -1;
		}

		String errorTitle = "facebookErrorCode:";
		int errorCode = -1;
		int start, end, step;
		start = errorMessage.indexOf(errorTitle);
		if (start != -1) {
			step = errorTitle.length();
			// Adding the marker's 18 characters moves start to just after the colon.
			start += step;
			end = errorMessage.indexOf(",", start);
			if (end != -1) {
				String strErrorCode = errorMessage.substring(start, end).trim();
				try {
					errorCode = Integer.parseInt(strErrorCode);
				} catch (Exception e1) {
					LogUtils.e(TAG, "parseErrorCode : " + e1.getMessage());
				}
			}
		}

		return errorCode;
	}

	private void shareLink(String url, com.facebook.d.c.b.b_2 mode) {
        i.a(getContext());
		com.facebook.d.c.b shareDialog = new com.facebook.d.c.b(getActivity());
		shareDialog.a(mCallbackManager, new f<com.facebook.d.a_2.a_3>() {
			@Override
			public void onSuccess(com.facebook.d.a_2.a_3 result) {
				LogUtils.d(TAG, "showShareLink onSuccess PostId : %s", result.a());
                response(true, result.a());
			}

			@Override
			public void onCancel() {
				LogUtils.d(TAG, "showShareLink onCancel");
                response(false, NcError.Error.USER_CANCELED.getErrorCode());
			}

			@Override
			public void onError(FacebookException error) {
				LogUtils.e(TAG, "showShareLink onError FacebookException : %s", error.toString());
                response(false, NcError.Error.FACEBOOK_SHARE_LINK_FAIL.getErrorCode(), error.getMessage());
			}
            private void response(Object... response) {
                InternalCallbackHelper
                        .get()
                        .registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK_FINISH,
                                new InternalCallback() {
                                    @Override
                                    public Object callback(Object... params) {
                                        dismissProgress();
                                        finish();
                                        return null;
                                    }
                                });
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK,
                        response);
            }
		});

		LogUtils.d(TAG, "showShareLink mode : %s", mode.toString());
		// The static check on the link content class decides whether the dialog is opened at all.
		if (com.facebook.d.c.b.a(com.facebook.d.b.c.class)) {
			Uri contentUrl = Uri.parse(url);

			com.facebook.d.b.c linkContent = new com.facebook.d.b.c.a_2().a(contentUrl).a();

			shareDialog.a(linkContent, mode);
		}
		else {
			// This path reports failure without registering FACEBOOK_SHOW_SHARE_LINK_FINISH and
			// finishes the fragment itself.
			InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK, false,
					NcError.Error.FACEBOOK_SHARE_LINK_FAIL.getErrorCode(), "Can not open ShareDialog.");
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = getArguments();

		// The action is read again from the arguments rather than mAction. All four actions
		// forward the result to mCallbackManager, then fall into default, which only breaks.
		switch (extras.getInt(EXTRA_ACTION)) {
			case ACTION_LOGIN_WITH_READ_PERMISSIONS:
			case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS:
			case ACTION_GAME_REQUESTS:
			case ACTION_SHOW_SHARE_LINK: {
				mCallbackManager.a(requestCode, resultCode, data);
			}
			default: {
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// When isFinished is true nothing is sent. Otherwise the running action gets a user
		// cancel; both login actions share the FACEBOOK_LOGIN id.
		if(isFinished){
			return;
		}
		switch (mAction) {
			case ACTION_LOGIN_WITH_READ_PERMISSIONS:
			case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS:
				InternalCallbackHelper.executeUserCanceled(
						InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN);
				break;
			case ACTION_GAME_REQUESTS:
				InternalCallbackHelper.executeUserCanceled(
						InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS);
				break;
            case ACTION_SHOW_SHARE_LINK:
                InternalCallbackHelper.executeUserCanceled(
                        InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK);
            default: {
				break;
			}
		}
	}
}
