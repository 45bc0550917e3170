/*
 * Static entry points for backup authentication. Each method builds a Validate tagged with this
 * class and the method's name, adds null checks for its arguments, and forwards to the
 * BackupAuthManager singleton only when isValid returns true. Registration, authentication and
 * unregistration each have a start call and a finish call, and only the finish call takes a token.
 * The class keeps no state, so anything linking a start call to its finish call lives in the
 * manager and in the token the caller passes back.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.NcError.Domain;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

public class NcBackupAuth {

  private static final String TAG = "NcBackupAuth";


  /**
   * 기기 등록 최초 요청
   * @param serviceType
   * @param parameters
   * @param callback
   */
  public static void startBackupAuthRegistration(String serviceType, Map<String, Object> parameters, NcCallback callback) {

    // Checks are labelled authType, authParams and session rather than with the Java parameter
    // names. Both serviceType and parameters must be non-null here, but an empty map still passes
    // a null check.
    Validate validate = new Validate(TAG, "startBackupAuthRegistration");
    validate.addValidator(new NotNullValidator("authType", serviceType));
    validate.addValidator(new NotNullValidator("authParams", parameters));
    // isValid receives the callback and this operation's Domain value. On false the method returns
    // here and BackupAuthManager is never reached.
    if (!validate.isValid(callback, Domain.START_BACKUP_AUTH_REGISTRATION)) {
      return;
    }

    BackupAuthManager.get().startBackupAuthRegistration(serviceType, parameters, callback);
  }

  /**
   * 기기 등록 마무리 요청
   * @param serviceType
   * @param parameters
   * @param token
   * @param callback
   */
  public static void finishBackupAuthRegistration(String serviceType, Map<String, Object> parameters, String token, NcCallback callback) {

    // These are the same checks as the start call, plus a non-null token under the label session.
    Validate validate = new Validate(TAG, "finishBackupAuthRegistration");
    validate.addValidator(new NotNullValidator("authType", serviceType));
    validate.addValidator(new NotNullValidator("authParams", parameters));
    validate.addValidator(new NotNullValidator("session", token));
    if (!validate.isValid(callback, Domain.FINISH_BACKUP_AUTH_REGISTRATION)) {
      return;
    }

    // The manager takes the token first, before serviceType and parameters, which is not the order
    // of this method's own arguments.
    BackupAuthManager.get().finishBackupAuthRegistration(token, serviceType, parameters, callback);
  }

  /**
   * BackupAuth 기기등록 후 설정된 기기인증을 통한 토큰 요청
   * @param serviceType
   * @param parameters
   * @param callback
   */
  public static void startBackupAuthAuthentication(String serviceType, Map<String, Object> parameters, NcCallback callback) {

    Validate validate = new Validate(TAG, "startBackupAuthAuthentication");
    validate.addValidator(new NotNullValidator("authType", serviceType));
    validate.addValidator(new NotNullValidator("authParams", parameters));
    if (!validate.isValid(callback, Domain.START_BACKUP_AUTH_AUTHENTICATION)) {
      return;
    }

    BackupAuthManager.get().startBackupAuthAuthentication(serviceType, parameters, callback);
  }

  /**
   * 토큰 인증 처리
   * @param serviceType
   * @param parameters
   * @param token
   * @param callback
   */
  public static void finishBackupAuthAuthentication(String serviceType, Map<String, Object> parameters, String token, NcCallback callback) {

    Validate validate = new Validate(TAG, "finishBackupAuthAuthentication");
    validate.addValidator(new NotNullValidator("authType", serviceType));
    validate.addValidator(new NotNullValidator("authParams", parameters));
    validate.addValidator(new NotNullValidator("session", token));
    if (!validate.isValid(callback, Domain.FINISH_BACKUP_AUTH_AUTHENTICATION)) {
      return;
    }

    // As in registration, the token goes to the manager first.
    BackupAuthManager.get().finishBackupAuthAuthentication(token, serviceType, parameters, callback);
  }

  public static void getAuthTypes(NcCallback callback) {

    // No validators are added, so whether the call goes through depends only on what Validate
    // checks on its own.
    Validate validate = new Validate(TAG, "getAuthTypes");
    if (!validate.isValid(callback, Domain.BACKUP_AUTH_GET_AUTH_TYPES)) {
      return;
    }

    BackupAuthManager.get().getAuthTypes(callback);
  }

  public static void getAuthTypeInfo(String serviceType, NcCallback callback) {
    Validate validate = new Validate(TAG, "getAuthTypeInfo");
    validate.addValidator(new NotNullValidator("authType", serviceType));
    if (!validate.isValid(callback, Domain.BACKUP_AUTH_GET_AUTH_TYPE_INFO)) {
      return;
    }

    BackupAuthManager.get().getAuthTypeInfo(serviceType, callback);
  }

  /**
   * 기기 등록 해제 최초 요청
   * @param serviceType
   * @param parameters
   * @param callback
   */
  private static void startBackupAuthUnregistration(String serviceType, Map<String, Object> parameters, NcCallback callback) {

    // Unregistration follows the same validate-then-forward pattern and reports
    // START_BACKUP_AUTH_UNREGISTRATION as its Domain.
    Validate validate = new Validate(TAG, "startBackupAuthUnregistration");
    validate.addValidator(new NotNullValidator("authType", serviceType));
    validate.addValidator(new NotNullValidator("authParams", parameters));
    if (!validate.isValid(callback, Domain.START_BACKUP_AUTH_UNREGISTRATION)) {
      return;
    }

    BackupAuthManager.get().startBackupAuthUnregistration(serviceType, parameters, callback);
  }

  /**
   * 기기 등록 해제 마무리 요청
   * @param serviceType
   * @param parameters
   * @param token
   * @param callback
   */
  private static void finishBackupAuthUnregistration(String serviceType, Map<String, Object> parameters, String token, NcCallback callback) {

    Validate validate = new Validate(TAG, "finishBackupAuthUnregistration");
    validate.addValidator(new NotNullValidator("authType", serviceType));
    validate.addValidator(new NotNullValidator("authParams", parameters));
    validate.addValidator(new NotNullValidator("session", token));
    if (!validate.isValid(callback, Domain.FINISH_BACKUP_AUTH_UNREGISTRATION)) {
      return;
    }

    // The token again goes to the manager ahead of serviceType and parameters.
    BackupAuthManager.get().finishBackupAuthUnregistration(token, serviceType, parameters, callback);
  }

}
