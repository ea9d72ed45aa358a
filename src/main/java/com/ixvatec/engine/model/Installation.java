/*
 * Holds per-device usage data: a device identifier, first and last execution timestamps, an
 * execution counter, and client details such as IP, location, language, device and API level,
 * exposed through plain getters and setters. Identity rests on the device identifier alone, which
 * both equals and hashCode use.
 */
package com.ixvatec.engine.model;

import java.sql.Timestamp;

public class Installation {

  private String deviceId;
  private Timestamp firstExecution;
  private Timestamp lastExecution;
  private Integer nbrExecutions;
  private String ip;
  private String location;
  private String language;
  private String device;
  private int apiLevel;

  public Installation() {
  }


  /**
   * Starts the counter at zero so incrementNbrExecutions can run at once; the no-argument
   * constructor leaves it null.
   */
  public Installation(String deviceId) {
    this.deviceId = deviceId;
    this.nbrExecutions = 0;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public Timestamp getFirstExecution() {
    return firstExecution;
  }

  public void setFirstExecution(Timestamp firstExecution) {
    this.firstExecution = firstExecution;
  }

  public Timestamp getLastExecution() {
    return lastExecution;
  }

  public void setLastExecution(Timestamp lastExecution) {
    this.lastExecution = lastExecution;
  }

  public Integer getNbrExecutions() {
    return nbrExecutions;
  }

  public void setNbrExecutions(Integer nbrExecutions) {
    this.nbrExecutions = nbrExecutions;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getDevice() {
    return device;
  }

  public void setDevice(String device) {
    this.device = device;
  }

  public int getApiLevel() {
    return apiLevel;
  }

  public void setApiLevel(int apiLevel) {
    this.apiLevel = apiLevel;
  }

  /**
   * Unboxes nbrExecutions, so it needs a non-null count from the String constructor or
   * setNbrExecutions, or it throws NullPointerException.
   */
  public void incrementNbrExecutions(){
    nbrExecutions++;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // An instance with a null deviceId equals only itself, because the identity check above runs
    // first.
    if (this.deviceId == null || o == null || getClass() != o.getClass()) return false;

    Installation that = (Installation) o;

    return this.deviceId.equals(that.getDeviceId());
  }

  @Override
  public int hashCode() {
    // Null ids hash to 0, which stays consistent with equals.
    return (deviceId != null ? deviceId.hashCode() : 0);
  }
}
