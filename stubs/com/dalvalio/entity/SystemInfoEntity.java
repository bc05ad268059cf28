/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.entity;

/**
 * Identity of a system or module as reported in call-home messages.
 */
public class SystemInfoEntity {
  private String productName;
  private String productSerialNumber;
  private String swVersion;
  private String partNumber;
  private String sysDesc;
  private String productSeries;
  private String hwVersion;
  private String sysObjId;

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public void setProductSerialNumber(String productSerialNumber) {
    this.productSerialNumber = productSerialNumber;
  }

  public void setSwVersion(String swVersion) {
    this.swVersion = swVersion;
  }

  public void setPartNumber(String partNumber) {
    this.partNumber = partNumber;
  }

  public void setSysDesc(String sysDesc) {
    this.sysDesc = sysDesc;
  }

  public void setProductSeries(String productSeries) {
    this.productSeries = productSeries;
  }

  public void setHwVersion(String hwVersion) {
    this.hwVersion = hwVersion;
  }

  public void setSysObjId(String sysObjId) {
    this.sysObjId = sysObjId;
  }
}
