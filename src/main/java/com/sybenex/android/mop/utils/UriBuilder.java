/*
 * Builds a relative URI from a path and query parameters, kept in insertion order in a
 * LinkedHashMap. toString renders it, writing "?" before the first pair it emits and "&" before
 * each later one. Values are URL-encoded through Utils.UrlEncode; names are written as given.
 */
package com.sybenex.android.mop.utils;

import com.sybenex.android.mop.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class UriBuilder {
    private String path;
    private boolean ignoreEmptyValues;
    private Map<String, Object[]> params;

    private UriBuilder() {
        this.path = "";
        // Empty values are left out unless setIgnoreEmptyValues(false) is called.
        this.ignoreEmptyValues = true;
        this.params = new LinkedHashMap<String, Object[]>();
    }

    public static UriBuilder create() {
        return new UriBuilder();
    }

    public UriBuilder setIgnoreEmptyValues(boolean ignore) {
        this.ignoreEmptyValues = ignore;
        return this;
    }

    public UriBuilder path(String path) {
        this.path = path;
        return this;
    }

    /**
     * A second call with the same name replaces the earlier values. Several values repeat the
     * name, e.g. param("k","1","2") gives k=1&k=2. With no values at all, nothing is written for
     * that name.
     */
    public UriBuilder param(String name, Object... values) {
        this.params.put(name, values);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(path);
        boolean first = true;

        for (Map.Entry<String, Object[]> param : params.entrySet()) {
            if (param.getValue() == null) {
                // A null array is replaced in the map itself by one empty string, so it shows as
                // "name=" only when empty values are kept.
                param.setValue(new Object[]{""});
            }

            for (Object value : param.getValue()) {
                if (value == null) {
                    value = "";
                }

                // Example: path "/a" with k=("1", null) gives "/a?k=1" by default and "/a?k=1&k="
                // when empty values are kept.
                if (!ignoreEmptyValues || !String.valueOf(value).equals("")) {
                    if (first) {
                        out.append("?");
                    } else {
                        out.append("&");
                    }

                    out.append(param.getKey());
                    out.append("=");
                    out.append(Utils.UrlEncode(String.valueOf(value)));

                    first = false;
                }
            }
        }

        return out.toString();
    }
}
