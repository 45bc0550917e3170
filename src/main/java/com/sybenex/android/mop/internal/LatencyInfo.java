/*
 * Holds one latency record: the region, network and location it refers to, plus a latency from
 * each of two ping methods. Fields are set one by one and printed together by toString.
 */
package com.sybenex.android.mop.internal;

/**
 * Summary - 지연 시간 로그 한 건의 값 (대상 지역, 네트워크, 위치, 두 가지 핑 결과)
 */
public class LatencyInfo {

    private String regionCode;
    private String network;
    private String country;
    private String city;
    /**
     * HttpPing returns its latency in milliseconds, or its default value when the request fails.
     */
    private float simplePingLatency;
    private float httpPingLatency;

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public float getSimplePingLatency() {
        return simplePingLatency;
    }

    public void setSimplePingLatency(float simplePingLatency) {
        this.simplePingLatency = simplePingLatency;
    }

    public float getHttpPingLatency() {
        return httpPingLatency;
    }

    public void setHttpPingLatency(float httpPingLatency) {
        this.httpPingLatency = httpPingLatency;
    }

    @Override
    public String toString() {
        // Null strings print as "null", and latencies never set print as 0.0 because float fields
        // default to zero.
        return "LatencyInfo{regionCode=" + regionCode + ", network=" + network + ", country=" + country
                + ", city=" + city + ", simplePingLatency=" + simplePingLatency
                + ", httpPingLatency=" + httpPingLatency + "}";
    }
}
