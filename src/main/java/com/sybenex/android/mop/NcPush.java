package com.sybenex.android.mop;

import android.content.Context;
import android.os.Bundle;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.ResourceValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Calendar;
import java.util.Map;

/**
 * 푸시 메시지 처리 클래스.
 */
public class NcPush {
    private static final String TAG = "NcPush";

    /**
     * PUSH에서 사용하는 기기 고유 키를 리턴한다.
     *
     * @return 기기 고유 키({@code deviceToken})
     */
    public static String getDeviceToken() {
        // With no validators added, this only runs the shared checks and returns null when they
        // fail. Callers cannot treat null as "no token registered".
        Validate validate = new Validate(TAG, "getDeviceToken");
        if (!validate.isValid()) {
            return null;
        }

        // The token is read once for the debug log and again for the return value.
        LogUtils.d(TAG, "getDeviceToken{deviceToken=%s}", PushManager.get().getDeviceToken());
        return PushManager.get().getDeviceToken();
    }

    /**
     * PUSH에서 사용할 기기 고유 키를 등록한다.
     *
     * @param options 추가 정보
     * @param callback 기기 고유 키 등록 결과
     * @see #getDeviceToken()
     */
    public static void registerDeviceToken(Map<String, Object> options, NcCallback callback) {
        Validate validate = new Validate(TAG, "registerDeviceToken");
        // On failure the method returns before PushManager is called. The callback and error
        // domain go to the validator for that case; options is only formatted into the log text
        // and is not checked.
        if (!validate.isValid(callback, NcError.Domain.REGISTER_DEVICE_TOKEN, "options=%s", options)) {
            return;
        }

        PushManager.get().registerDeviceToken(options, callback);
    }

    /**
     * PUSH에 등록된 기기 고유 키를 해제한다.
     *
     * @param callback 기기 고유 키 해제 결과
     */
    public static void unregisterDeviceToken(NcCallback callback) {
        Validate validate = new Validate(TAG, "unregisterDeviceToken");
        // There are no parameter checks, so only the shared validation can stop the unregister
        // call.
        if (!validate.isValid(callback, NcError.Domain.UNREGISTER_DEVICE_TOKEN)) {
            return;
        }

        PushManager.get().unregisterDeviceToken(callback);
    }

    /**
     * PUSH에 등록된 기기 고유 키의 정보를 가져온다.
     *
     * @param callback 기기 고유 키의 정보 가져오기 결과
     */
    public static void getDeviceTokenInfo(NcCallback callback) {
        Validate validate = new Validate(TAG, "getDeviceTokenInfo");
        if (!validate.isValid(callback, NcError.Domain.GET_DEVICE_TOKEN_INFO)) {
            return;
        }

        PushManager.get().getDeviceTokenInfo(callback);
    }

    /**
     * 등록된 기기 고유 키의 추가정보를 변경한다.
     *
     * @param options 수정할 기기 고유 키 정보
     * @param callback 기기 고유 키 정보의 수정 결과
     */
    public static void updateDeviceTokenOptions(Map<String, Object> options, NcCallback callback) {
        Validate validate = new Validate(TAG, "updateDeviceTokenOptions");
        if (!validate.isValid(callback, NcError.Domain.UPDATE_DEVICE_TOKEN_OPTIONS, "options=%s", options)) {
            return;
        }

        PushManager.get().updateDeviceTokenOptions(options, callback);
    }

    /**
     * 지정한 시간 간격 후에 발생하는 로컬 PUSH 알림을 설정한다.
     *
     * @param context 이 메서드를 호출하는 컴포넌트(Application, Activity 등)
     * @param intervalSeconds 알림 시간을 결정하는 값(단위: 초, 0 이상)
     * @param notificationId 알림의 구분 값
     * @param title 알림 제목
     * @param message 알림 메시지
     * @param iconName 알림 아이콘 리소스 이름(mipmap 또는 drawable)
     * @param options 추가 옵션
     * @param callback 로컬 PUSH 등록 결과
     */
    public static void registerLocalNotificationWithInterval(Context context, int intervalSeconds, int notificationId, String title, String message, String iconName, Map<String, String> options, NcCallback callback) {
        // All validators are collected first and evaluated together in the single isValid call
        // below. Nothing reaches NotificationManager unless every check passes.
        Validate validate = new Validate(TAG, "registerLocalNotificationWithInterval");
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotEmptyValidator("title", title));
        validate.addValidator(new NotEmptyValidator("message", message));
        // The icon name must resolve in the given context as either a mipmap or a drawable
        // resource. The context null check is registered before this one.
        ResourceValidator iconNameValidator = new ResourceValidator("iconName", iconName);
        iconNameValidator.setContext(context).addRescourceType(ResourceValidator.RESOURCE_TYPE.MIPMAP).addRescourceType(ResourceValidator.RESOURCE_TYPE.DRAWABLE);
        validate.addValidator(iconNameValidator);
        // Only a lower bound is set, so an interval of 0 seconds is accepted.
        validate.addValidator(new RangeValidator("intervalSeconds", intervalSeconds).setMin(0));
        // notificationId and options only appear in the log text. Any id and a null options map
        // pass validation.
        if (!validate.isValid(callback, NcError.Domain.REGISTER_LOCAL_NOTIFICATION_WITH_INTERVAL, "notificationId=%d, options=%s", notificationId, options)) {
            return;
        }

        // The manager is obtained through the same context that was validated as non-null above.
        NotificationManager.get(context).registerLocalNotificationWithInterval(context, intervalSeconds, notificationId, title, message, iconName, options, callback);
    }

    /**
     * 지정한 시간에 발생하는 로컬 PUSH 알림을 설정한다.
     *
     * @param context 이 메서드를 호출하는 컴포넌트(Application, Activity 등)
     * @param scheduledTime Push 알림 발송 시간
     * @param notificationId 알림의 구분 값
     * @param title 알림 제목
     * @param message 알림 메시지
     * @param iconName 알림 아이콘 리소스 이름(mipmap 또는 drawable)
     * @param options 추가 옵션
     * @param callback 로컬 PUSH 등록 결과
     */
    public static void registerLocalNotificationWithCalendar(Context context, Calendar scheduledTime, int notificationId, String title, String message, String iconName, Map<String, String> options, NcCallback callback) {
        Validate validate = new Validate(TAG, "registerLocalNotificationWithCalendar");
        validate.addValidator(new NotNullValidator("context", context));
        // Only null is rejected here; the scheduled time itself is not compared to the current
        // time.
        validate.addValidator(new NotNullValidator("scheduledTime", scheduledTime));
        validate.addValidator(new NotEmptyValidator("title", title));
        validate.addValidator(new NotEmptyValidator("message", message));
        ResourceValidator iconNameValidator = new ResourceValidator("iconName", iconName);
        iconNameValidator.setContext(context).addRescourceType(ResourceValidator.RESOURCE_TYPE.MIPMAP).addRescourceType(ResourceValidator.RESOURCE_TYPE.DRAWABLE);
        validate.addValidator(iconNameValidator);
        if (!validate.isValid(callback, NcError.Domain.REGISTER_LOCAL_NOTIFICATION_WITH_CALENDAR, "notificationId=%d, options=%s", notificationId, options)) {
            return;
        }

        NotificationManager.get(context).registerLocalNotificationWithCalendar(context, scheduledTime, notificationId, title, message, iconName, options, callback);
    }

    /**
     * 로컬 PUSH 알림을 해제한다.
     *
     * @param context 이 메서드를 호출하는 컴포넌트(Application, Activity 등)
     * @param notificationId 제거하려는 로컬 PUSH 설정 시 등록된 알림 구분 값
     * @param callback PUSH 제거 결과
     * @see #registerLocalNotificationWithInterval(Context, int, int, String, String, String, Map, NcCallback)
     * @see #registerLocalNotificationWithCalendar(Context, Calendar, int, String, String, String, Map, NcCallback)
     */
    public static void unregisterLocalNotification(Context context, int notificationId, NcCallback callback) {
        Validate validate = new Validate(TAG, "unregisterLocalNotification");
        validate.addValidator(new NotNullValidator("context", context));
        // Only the context is checked, so any notificationId, including one never registered, is
        // passed on.
        if (!validate.isValid(callback, NcError.Domain.UNREGISTER_LOCAL_NOTIFICATION, "notificationId=%d", notificationId)) {
            return;
        }

        NotificationManager.get(context).unregisterLocalNotification(context, notificationId, callback);
    }

    /**
     * 수신한 Push 메시지를 알림으로 표시한다.
     *
     * @param context {@link Context}
     * @param type 통지 타입.
     * <ul>
     *     <li>1: {@code com.sybenex.android.mop.ACTION_GCM_RECEIVE} 액션으로 처리한다.</li>
     *     <li>2: {@code com.sybenex.android.mop.ACTION_LOCAL_NOTIFICATION} 액션으로 처리한다.</li>
     * </ul>
     * @param extras 통지 정보
     * @return 처리 결과
     */
    public static boolean showNotification(Context context, int type, Bundle extras) {
        Validate validate = new Validate(TAG, "showNotification", false);
        validate.addValidator(new NotNullValidator("context", context));
        // The range is inclusive, so only 1 and 2 pass. After validation the switch below always
        // sets a non-null action.
        validate.addValidator(new RangeValidator("type", type).setMin(1).setMax(2));
        validate.addValidator(new NotNullValidator("payload", extras));
        // There is no callback, so a validation failure is reported only through the false return
        // value.
        if (!validate.isValid(null, NcError.Domain.SHOW_NOTIFICATION, "type=%d, payload=%s", type, extras)) {
            return false;
        }

        // Type 1 maps to the GCM receive action and type 2 to the local notification action,
        // matching the documented values.
        String intentAction = null;
        switch (type) {
            case 1:
                intentAction = "com.sybenex.android.mop.ACTION_GCM_RECEIVE";
                break;
            case 2:
                intentAction = "com.sybenex.android.mop.ACTION_LOCAL_NOTIFICATION";
                break;
            default:
                break;
        }

        return NotificationManager.get(context).showNotification(context, intentAction, extras);
    }

    /**
     * Push 메시지를 전송한다.
     *
     * @param topic Push Notification의 topic
     * @param message Push Notification의 메시지
     * @param available 해당 topic의 메시지 받기 여부
     */
    private static void sendPushMessage(String topic, String message, Boolean available) {
        // available is a boxed Boolean, so null is passed through unchanged.
        PushManager.get().sendPushMessage(topic, message, available);
    }
}
