package com.sybenex.android.mop;

/**
 * Authentication methods that can be used to authenticate.
 */
public enum NcAuthProvider {
    /**
     * Represents token login type.
     */
    Np(""),

    /**
     * Represents plaync login type.
     */
    Plaync("plaync"),

    /**
     * Represents facebook login type.
     */
    Facebook("facebook"),

    /**
     * Represents google login type.
     */
    Google("google"),

    /**
     * Represents twitter login type.
     */
    Twitter("twitter"),

    /**
     * Represents beanfun login type.
     */
    Beanfun("gamania"),

    Guest("guest"),

    Default("default"),

    _All("_all");

    String code;

    NcAuthProvider(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Gets NcAuthProvider.
     *
     * @param code AuthProvider code.
     * @return the matching provider, or null if none matches.
     */
    public static NcAuthProvider get(String code) {
        // The match is exact and case-sensitive, and the first constant in declaration order wins.
        // A null or unknown code gives null.
        if(code == null) return null;
        for(NcAuthProvider provider : NcAuthProvider.values()) {
            if(provider.getCode().equals(code)) {
                return provider;
            }
        }
        return null;
    }
}
