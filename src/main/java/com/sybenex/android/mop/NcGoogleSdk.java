package com.sybenex.android.mop;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Arrays;

/**
 * Google Play Services SDK를 초기화하고 환경 설정하는 메서드를 제공합니다.
 */
public class NcGoogleSdk {

    private static final String TAG = "NcGoogleSdk";

    /**
     * Google Play Services SDK를 초기화합니다.
     * 열람요청 권한이 'email' 권한만 요청된 것으로 실행합니다.
     */
    public static void initialize() {
        // The no-argument form requests only the "email" permission.
        initialize(new String[]{"email"});
    }

    /**
     * Google Play Services SDK를 초기화합니다.
     * @param readPermissions 사용자 계정의 정보 열람 권한
     */
    public static void initialize(String[] readPermissions) {
        // Logging happens before the null check, so a null array is still logged, as "null" by
        // Arrays.toString.
        LogUtils.force(TAG, "initialize[sdkVersion=%s, readPermissions=%s]",
                GoogleBridge.get().getSdkVersion(), Arrays.toString(readPermissions));
        NcMobileSdk.notNull(readPermissions, "readPermissions");
        // Google 모듈 Manager 초기화
        GoogleAuthManager.get();
        // The returned instances are discarded. These calls matter only for creating the managers
        // before read permissions are handed to GoogleBridge.
        GoogleAchievementManager.get();
        GoogleLeaderboardManager.get();

        // Set 옵션 - Google 모듈 공통
        GoogleBridge.get().setReadPermissions(readPermissions);
    }

}
