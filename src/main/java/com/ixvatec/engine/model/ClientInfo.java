/*
 * Holds the client details that arrive with a request; every field is read-only except deviceId
 * and device.
 */
package com.ixvatec.engine.model;

/**
 * The client that sends a calculation request, as the page describes it.
 */
public class ClientInfo {

    /**
     * Every field is a String except the two screen sizes, so absent values read as null.
     */
    private String id;
    private String ip;
    private String countryIsoCode;
    private String location;
    private String language;
    private String deviceId;
    private String device;
    private String os;
    /**
     * Plain ints, so an absent value reads as 0.
     */
    private int screenWidth;
    private int screenHeight;
    private String browser;
    private String plan;
    private String version;

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public String getLocation() {
        return location;
    }

    public String getLanguage() {
        return language;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getOs() {
        return os;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public String getBrowser() {
        return browser;
    }

    public String getPlan() {
        return plan;
    }

    public String getVersion() {
        return version;
    }
}
