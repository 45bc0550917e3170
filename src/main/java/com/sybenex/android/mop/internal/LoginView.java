/*
 * Draws one icon per entry in a list of login type strings and tells a listener which type was
 * tapped. Icons sit in one row of equal cells, except in portrait with exactly four types, where
 * they form a two-by-two grid. init and onConfigurationChanged derive the cell size from one
 * bitmap plus padding on both sides. onMeasure, onDraw and onTouchEvent each repeat the same cell
 * arithmetic, so a layout change has to be made in all three. A press passes a time throttle, is
 * mapped onto per-type rectangles in LoginTypeCoordinate, and is then hit-tested to fire the
 * listener.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.List;

public class LoginView extends View {
    private static final String TAG = "LoginView";

    /**
     * Minimum time in milliseconds between accepted touch events; onTouchEvent drops any event
     * arriving within this gap of mPrevClickTime, boundary included.
     */
    private static final long MIN_CLICK_INTERVAL = 1 * 1000;

    private LoginEventListener mLoginEventListener;

    /**
     * Ordered type strings, where the index decides each icon's cell. When null, onDraw draws
     * nothing, onTouchEvent ignores touches and an AT_MOST width measures as 0.
     */
    List<String> mLoginTypes;

    /**
     * Shared by the "google" and "google_play_game" types; onDraw reloads it on each draw from
     * whichever of the two appears last in the list.
     */
    private Bitmap mGoogleBitmap;
    private Bitmap mFacebookBitmap;
    private Bitmap mPlayncBitmap;
    private Bitmap mGuestBitmap;
    /**
     * Every cell size comes from mGoogleBitmap's dimensions; the other bitmaps are never measured.
     */
    private int mImageWidth;
    private int mImageHeight;
    private int mImagePadding;
    /**
     * Cell size is the image plus padding on both sides, e.g. a 100 px image with 8 px padding
     * gives a 116 px cell; positions and hit areas step by these values.
     */
    private int mLoginRealWidth;    // login real width
    private int mLoginRealHeight;   // login real height
    /**
     * Chooses the padding resource and whether four types use the two-by-two grid; init can only
     * set it true, while onConfigurationChanged sets it either way.
     */
    private boolean mIsOrientationLandscape;

    /**
     * Timestamp of the last touch that passed the throttle; starting at 0 lets the first touch
     * through.
     */
    private long mPrevClickTime;

    public LoginView(Context context) {
        super(context);
        init();
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Keeps the caller's list reference and only invalidates, so a redraw happens but no new
     * measure is requested here; the measured size stays from the last layout pass.
     */
    public void setLoginTypes(List<String> loginTypes) {
        this.mLoginTypes = loginTypes;
        invalidate();
    }

    /**
     * onTouchEvent calls this listener directly when a press lands in a type's area, so it needs
     * to be set before touches arrive.
     */
    public void setLoginEventListner(LoginEventListener loginEventListener) {
        this.mLoginEventListener = loginEventListener;
    }

    /**
     * Called from every constructor; loads the four bitmaps, then derives padding and cell size
     * from the orientation at construction time.
     */
    public void init() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsOrientationLandscape = true;
        }

        this.mGoogleBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_img_login_google");
        this.mFacebookBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_img_login_facebook");
        this.mPlayncBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_img_login_plaync");
        this.mGuestBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_img_login_guest");

        this.mImageWidth = mGoogleBitmap.getWidth();
        this.mImageHeight = mGoogleBitmap.getHeight();
        // Landscape and portrait read different padding dimensions, so the cell size changes with
        // orientation.
        if (mIsOrientationLandscape) {
            this.mImagePadding = getResources().getDimensionPixelSize(ResourceUtils.getDimenResId(getContext(), "ncmop_dp_6"));
        } else {
            this.mImagePadding = getResources().getDimensionPixelSize(ResourceUtils.getDimenResId(getContext(), "ncmop_dp_8"));
        }
        this.mLoginRealWidth = mImageWidth + mImagePadding + mImagePadding;
        this.mLoginRealHeight = mImageHeight + mImagePadding + mImagePadding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        // determine the height
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        switch (heightSpecMode) {
            case MeasureSpec.EXACTLY:
                // must be this size
                height = heightSpecSize;
                break;
            // Content height is two cell rows only for portrait with exactly four types, otherwise
            // one row; with 116 px cells that is 232 or 116 before the padding trim below.
            case MeasureSpec.AT_MOST:
                if (mLoginTypes != null &&
                        mLoginTypes.size() == 4) {
                    if (!mIsOrientationLandscape) {
                        // set to 2 rows height
                        height = mLoginRealHeight * 2;
                    } else {
                        // landscape shows all 4 icons in one row
                        height = mLoginRealHeight;
                    }
                } else {
                    height = mLoginRealHeight;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                // no constraint, keep the given size
                height = heightSpecSize;
                break;
            default:
                height = 0;
                break;
        }

        // determine the width
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        switch (widthSpecMode) {
            case MeasureSpec.EXACTLY:
                width = widthSpecSize;
                break;
            // Content width is two columns for the portrait grid, otherwise one column per type;
            // three types with 116 px cells give 348, and a null list gives 0.
            case MeasureSpec.AT_MOST:
                if (mLoginTypes != null &&
                        mLoginTypes.size() == 4) {
                    if (!mIsOrientationLandscape) {
                        // set to 2 columns width
                        width = mLoginRealWidth * 2;
                    } else {
                        // set to same size
                        width = mLoginRealWidth * mLoginTypes.size();
                    }
                } else {
                    // set to same size
                    width = (mLoginTypes == null) ? 0 : mLoginRealWidth * mLoginTypes.size();
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                // no constraint, keep the given size
                width = widthSpecSize;
                break;
            default:
                width = 0;
                break;
        }

        // set view layout size
        if (widthSpecMode == MeasureSpec.AT_MOST) {
            // Only AT_MOST results are trimmed by one padding on each side, floored at 0, so the
            // portrait grid's 232 px becomes 216 px with 8 px padding; EXACTLY and UNSPECIFIED
            // sizes pass through untouched.
            width = Math.max(0, width - (mImagePadding * 2));
        }
        if (heightSpecMode == MeasureSpec.AT_MOST) {
            height = Math.max(0, height - (mImagePadding * 2));
        }
        LogUtils.d(TAG, "onMeasure[width=%d, height=%d]", width, height);
        setMeasuredDimension(width, height);
    }

    /**
     * Repeats init's size derivation for the new orientation and redraws; bitmaps are not reloaded
     * here, so whichever google bitmap onDraw last loaded sets the size.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsOrientationLandscape = true;
        } else {
            mIsOrientationLandscape = false;
        }

        this.mImageWidth = mGoogleBitmap.getWidth();
        this.mImageHeight = mGoogleBitmap.getHeight();
        if (mIsOrientationLandscape) {
            this.mImagePadding = getResources().getDimensionPixelSize(ResourceUtils.getDimenResId(getContext(), "ncmop_dp_6"));
        } else {
            this.mImagePadding = getResources().getDimensionPixelSize(ResourceUtils.getDimenResId(getContext(), "ncmop_dp_8"));
        }
        this.mLoginRealWidth = mImageWidth + mImagePadding + mImagePadding;
        this.mLoginRealHeight = mImageHeight + mImagePadding + mImagePadding;

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The throttle runs before the action check, so any event type that passes it, not only a
        // press, restarts the one-second window; events inside the window return false.
        long time = System.currentTimeMillis();
        long timeElapsed = time - mPrevClickTime;
        if (timeElapsed <= MIN_CLICK_INTERVAL) {
            return false;
        }
        mPrevClickTime = time;

        LoginTypeCoordinate loginTypeCoordinate = new LoginTypeCoordinate();
        float eventX = event.getX();
        float eventY = event.getY();

        // Only a press is hit-tested; returning false for other actions leaves them unconsumed.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                break;
            default:
                return false;
        }

        if (mLoginTypes == null) {
            return false;
        }

        // Login Coordinate set
        for (int i = 0; i < mLoginTypes.size(); i++) {
            // First pass: each type gets a rectangle at column index times cell width and the top
            // padding, so with 116 px cells index 2 in a row spans x 232 to 348. A type listed
            // twice keeps only the later rectangle, since there is one slot per type.
            String loginType = mLoginTypes.get(i);
            int icon_x = (mLoginRealWidth * i);
            int icon_y = getPaddingTop();
            int icon_width = mLoginRealWidth;
            int icon_height = mLoginRealHeight;

            // In the portrait grid indices 2 and 3 wrap to columns 0 and 1 via i % 2; for indices
            // 0 and 1 this recomputes the same x.
            if (!mIsOrientationLandscape && mLoginTypes.size() == 4) {
                if (i < 2) {    // top
                    icon_x = (mLoginRealWidth * i);
                } else {      // bottom 2numbers
                    icon_x = (mLoginRealWidth * (i % 2));
                }
            }

            if (mIsOrientationLandscape) {
                loginTypeCoordinate =
                        initLoginTypeCoordinate(loginTypeCoordinate, loginType, icon_x, icon_y, icon_width, icon_height);
            } else {
                if (!mIsOrientationLandscape && mLoginTypes.size() == 4) {
                    if (i < 2) {    // top
                        loginTypeCoordinate =
                                initLoginTypeCoordinate(loginTypeCoordinate, loginType, icon_x, icon_y, icon_width, icon_height);
                    } else {      // bottom 2numbers
                        // Bottom-row rectangles start one cell height down and span twice the cell
                        // height, e.g. y 116 to 348 with 116 px cells.
                        loginTypeCoordinate =
                                initLoginTypeCoordinate(loginTypeCoordinate, loginType, icon_x, mLoginRealHeight, icon_width, icon_height * 2);
                    }
                } else {
                    loginTypeCoordinate =
                            initLoginTypeCoordinate(loginTypeCoordinate, loginType, icon_x, icon_y, icon_width, icon_height);
                }
            }
        }

        // Second pass: a type fires the listener when the press lies strictly inside its
        // rectangle, so a point exactly on an edge misses. Unrecognised strings are skipped, and a
        // duplicated type fires once per entry because both entries test the same rectangle.
        for (int i = 0; i < mLoginTypes.size(); i++) {
            String loginType = mLoginTypes.get(i);

            if (TextUtils.equals(loginType, "google") ||
                    TextUtils.equals(loginType, "google_play_game")) {

                if (eventX > loginTypeCoordinate.googleBeginX && eventX < loginTypeCoordinate.googleEndX &&
                        eventY > loginTypeCoordinate.googleBeginY && eventY < loginTypeCoordinate.googleEndY) {
                    mLoginEventListener.onLoginEvent(loginType);
                }

            } else if (TextUtils.equals(loginType, "facebook")) {
                if (eventX > loginTypeCoordinate.facebookBeginX && eventX < loginTypeCoordinate.facebookEndX &&
                        eventY > loginTypeCoordinate.facebookBeginY && eventY < loginTypeCoordinate.facebookEndY) {
                    mLoginEventListener.onLoginEvent(loginType);
                }

            } else if (TextUtils.equals(loginType, "plaync")) {
                if (eventX > loginTypeCoordinate.playncBeginX && eventX < loginTypeCoordinate.playncEndX &&
                        eventY > loginTypeCoordinate.playncBeginY && eventY < loginTypeCoordinate.playncEndY) {
                    mLoginEventListener.onLoginEvent(loginType);
                }

            } else if (TextUtils.equals(loginType, "guest")) {
                if (eventX > loginTypeCoordinate.guestBeginX && eventX < loginTypeCoordinate.guestEndX &&
                        eventY > loginTypeCoordinate.guestBeginY && eventY < loginTypeCoordinate.guestEndY) {
                    mLoginEventListener.onLoginEvent(loginType);
                }
            }
        }

        // A press is consumed even when it hits no icon.
        return true;
    }

    /**
     * Writes the rectangle into the slot for the given type and returns the same object; "google"
     * and "google_play_game" share a slot, and an unrecognised type leaves the object unchanged.
     */
    private LoginTypeCoordinate initLoginTypeCoordinate(LoginTypeCoordinate loginTypeCoordinate, String loginType, int icon_x, int icon_y, int icon_width, int icon_height) {
        // google
        if (TextUtils.equals(loginType, "google") ||
                TextUtils.equals(loginType, "google_play_game")) {
            loginTypeCoordinate.googleBeginX = icon_x;
            loginTypeCoordinate.googleEndX = icon_x + icon_width;
            loginTypeCoordinate.googleBeginY = icon_y;
            loginTypeCoordinate.googleEndY = icon_y + icon_height;

            // facebook
        } else if (TextUtils.equals(loginType, "facebook")) {
            loginTypeCoordinate.facebookBeginX = icon_x;
            loginTypeCoordinate.facebookEndX = icon_x + icon_width;
            loginTypeCoordinate.facebookBeginY = icon_y;
            loginTypeCoordinate.facebookEndY = icon_y + icon_height;

            // plaync
        } else if (TextUtils.equals(loginType, "plaync")) {
            loginTypeCoordinate.playncBeginX = icon_x;
            loginTypeCoordinate.playncEndX = icon_x + icon_width;
            loginTypeCoordinate.playncBeginY = icon_y;
            loginTypeCoordinate.playncEndY = icon_y + icon_height;

            // guest
        } else if (TextUtils.equals(loginType, "guest")) {
            loginTypeCoordinate.guestBeginX = icon_x;
            loginTypeCoordinate.guestEndX = icon_x + icon_width;
            loginTypeCoordinate.guestBeginY = icon_y;
            loginTypeCoordinate.guestEndY = icon_y + icon_height;
        }

        return loginTypeCoordinate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mLoginTypes == null) {
            return;
        }

        // change google bitmap
        for (int i = 0; i < mLoginTypes.size(); i++) {
            String loginType = mLoginTypes.get(i);
            // Picks the google icon variant before drawing; if both google types are listed, the
            // later one wins.
            if (TextUtils.equals(loginType, "google")) {                                                        // Login Button
                mGoogleBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_img_login_google");
            } else if (TextUtils.equals(loginType, "google_play_game")) {                                       // Google Play Game Login Button
                mGoogleBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_img_login_google_play_game");
            }
        }

        // Login Button Set to Canvas
        Bitmap bitmap = null;
        for (int i = 0; i < mLoginTypes.size(); i++) {
            String loginType = mLoginTypes.get(i);
            // Each bitmap is drawn at its cell's top-left corner with the top padding as y, using
            // the same column arithmetic as onTouchEvent.
            int y = getPaddingTop();
            int x = (mLoginRealWidth * i);

            if (!mIsOrientationLandscape && mLoginTypes.size() == 4) {
                if (i < 2) {    // top
                    x = (mLoginRealWidth * i);
                } else {      // bottom 2numbers
                    x = (mLoginRealWidth * (i % 2));
                }
            }

            if (loginType.equals("google") ||
                    loginType.equals("google_play_game")) {
                bitmap = mGoogleBitmap;
            } else if (loginType.equals("facebook")) {
                bitmap = mFacebookBitmap;
            } else if (loginType.equals("plaync")) {
                bitmap = mPlayncBitmap;
            } else if (loginType.equals("guest")) {
                bitmap = mGuestBitmap;
            }

            // In the portrait grid indices 2 and 3 are shifted down by one cell height; every
            // other layout draws on a single row.
            if (mIsOrientationLandscape) {
                canvas.drawBitmap(bitmap, x, y, null);

            } else {
                if (!mIsOrientationLandscape && mLoginTypes.size() == 4) {
                    if (i < 2) {    // top
                        canvas.drawBitmap(bitmap, x, y, null);
                    } else {      // bottom 2numbers
                        canvas.drawBitmap(bitmap, x, y + mLoginRealHeight, null);
                    }
                } else {
                    canvas.drawBitmap(bitmap, x, y, null);
                }
            }
        }
    }

    /**
     * Holds one hit rectangle per recognised type as begin and end coordinates. Fields start at 0,
     * and a zero-size rectangle can never contain a point under onTouchEvent's strict comparisons.
     */
    private class LoginTypeCoordinate {
        private int googleBeginX = 0;
        private int googleEndX = 0;
        private int googleBeginY = 0;
        private int googleEndY = 0;

        private int facebookBeginX = 0;
        private int facebookEndX = 0;
        private int facebookBeginY = 0;
        private int facebookEndY = 0;

        private int playncBeginX = 0;
        private int playncEndX = 0;
        private int playncBeginY = 0;
        private int playncEndY = 0;

        private int guestBeginX = 0;
        private int guestEndX = 0;
        private int guestBeginY = 0;
        private int guestEndY = 0;
    }

    /**
     * Receives the type string exactly as it appears in the list, so either google variant is
     * reported under its own name.
     */
    public interface LoginEventListener {
        void onLoginEvent(String loginType);
    }
}
