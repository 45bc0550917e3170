/*
 * Stand-in for the native library libncmobilesdk_base that ndk/BaseNdk loads. The product's library
 * holds the private key of the configuration protocol, which stays hidden and unknown. This one
 * returns the private key of a TEST RSA key pair (2048 bit) made for the stand-in configuration
 * server (standin.backend.ConfigRoutes), whose public half is "public_key" in stubs/data/config.json:
 * Base64 (no line breaks) of the PKCS#8 DER encoding, as ConfigManager reads it.
 */
#include <jni.h>

static const char TEST_CONFIG_PRIVATE_KEY[] =
    "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCSVwgPvUQcXgx6JvZZiruDAsQ6"
    "sHnDrEVFaR9VflBurQZeaSeDdkrR2N8L3mR1bEkwRF+/SBZNLilfIUJkd3ZotLZsLoILMn7ROd+o"
    "UhrYRnHzYt9nEEn8hDetIZRkDpNp9u0TFRQUOxeLXOZ9f7Dp4NKUPNuDOIYr1oiuWqvEp9uTg6c3"
    "p29GzUGWzw+mkagQGyfO3Nk2kzpZwTXDZE/LXddTppene5YSvZA8xwBm0GXurYAnVrJNrnFQBJ9f"
    "3tsjIA3jcFSHSE1rHdDWa52JYzF7JoLu2SlKe3p5xROZkJCAHa5MoDj1qEvhRkq/R8AwAXIPdzIV"
    "HPM7CcLomdBTAgMBAAECggEAArsbDGgkyD69Dt6BRGSBYU2A6fN3Ij6pwETY79h+mcIi10oxEZP4"
    "i3f3mZoZ19MgfoUYIFKxD9mnrf3J5mQQUp3ktZoclSbpFPB2iwaVN6oA4GDc+GhmaQ7ylwmEYmWf"
    "PJ/+BpgjGsmLg+9E4dyrKYIni9qi4g0A+/px7IcGo5HTHbJeitBarNk0z8XnHkOVV0fcQBoYE3vv"
    "FF3a4fb7Dfevx9qJWqG9kSP2xANhKcL2c+T0BYFjSnrhsY1t1UB1auQ1yBkg+JdJfnqPV0ANbNaY"
    "zBhb/EDYgRm2yXSo9TseWzNBMDtjqcMywIU7v1SChpDRCGtZbhSN0RBDrFSCWQKBgQDIbDGmtgAs"
    "3rNVEkLBaaNoBnm6LEHrzgWOiHZLUTmZEDhYI04VbieFL0R4W9vjx6Jpf7Q1P0O2mehKvzqkOXbr"
    "PKCF+ulYlaAxD8w5kvs3vSNRyIR7cbb60KINwEdHDU3JFP8WonRq+EHqnb59lUz1YZzersvTskH3"
    "vRYSvrwnTQKBgQC664/pO8L/LA0EYn0MRFHCrr40FGdlpaxSywbVjTKp+SjmD9WjrhwitK7ok6X/"
    "tLagx9mz481SY5FdhrdFUQvnqd9373QheJ1q5rcmRQgDpiX+iFE24GMfNO/YfVKXnMf+ZzlN4brL"
    "Bw7Golso8Ccy0reNDHE1eoMWyKmkvFpGHwKBgCZxsnhy8seolCeeUBW/iKucil7uvFpZ83Dqth4u"
    "X2j/1n75jrHHpmcCsRSRMjWYBoxMBaotD3UIQqmL0tjLeQcYYwYwIfBvCwI+MINesTd43TyDxP3U"
    "yy+DM4KFvmZfo+sNTvztfn1CT4qMZYy7Rb7P0YJZbxmVWNgHeiNwWLEFAoGAOV1r6CdoG8nYIN1d"
    "BTO+Z+IbC36rkN18elhGu6k+wD1wWNLJPReFGP2cpFIT4tsCJWvQG04xSDS4exyKCGLsJWfT5kn9"
    "uPv8S7+Mu9j5saz/AhOx4QaSRRSI+0bS3ybFlgT16Dn7iq2a0kkncvPpA8b5f/cukzwLGSXyMlV/"
    "2v8CgYAbITCf2Ogiw5EXR1bVMg1rM2B3PnD4a6BSXnFrQtpMAWZF0Fjfum1WpeCNCXMgWtTie4/u"
    "Pp9meBtEVTgweCTQ750RoAp42ijMVwb5GlqQ36g4OGARTheN6hmcJurjniMEzpbyYNeD+qcrSW4m"
    "0PB/gaSZVuUqa+f2fVir3h2Zaw==";

JNIEXPORT jstring JNICALL Java_com_sybenex_android_mop_ndk_BaseNdk_getConfigPrivateKey(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, TEST_CONFIG_PRIVATE_KEY);
}
