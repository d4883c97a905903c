package com.rscja.deviceapi.entity;

/**
 * 标签信息: EPC and RSSI of one tag the reader reported.
 */
public class UHFTAGInfo {
    private final String epc;
    private final String rssi;

    /**
     * @param epc  the EPC in upper-case hex
     * @param rssi the RSSI in dBm, for example "-65.3"
     */
    public UHFTAGInfo(String epc, String rssi) {
        this.epc = epc;
        this.rssi = rssi;
    }

    public String getEPC() {
        return epc;
    }

    public String getRssi() {
        return rssi;
    }
}
