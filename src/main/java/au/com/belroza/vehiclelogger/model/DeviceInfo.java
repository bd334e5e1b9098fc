package au.com.belroza.vehiclelogger.model;

import android.bluetooth.BluetoothDevice;

/**
 * POJO representation of each available bluetooth device.
 */
public class DeviceInfo implements Comparable {
  
  /** 
   * Mac address.
   */
  private String address;
  
  /**
   * Device name as advertised. May be null.
   */
  private String name;
  
  @Override
  public int compareTo(Object o) {
    return compareNames((DeviceInfo) o);
  }
  
  public DeviceInfo() {}
  
  public DeviceInfo(BluetoothDevice bd)  {
    this();
    this.setName(bd.getName());
    this.setAddress(bd.getAddress());
  }
  
  public String getAddress() {
    return this.address;
  }
  
  public void setAddress(String address) {
    this.address = address;
  }
  
  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Compares this to other, so sorting gives ascending name order. A null name, allowed above,
   * sorts as an empty name.
   */
  public int compareNames(DeviceInfo other) {
    String name = this.getName() == null ? "" : this.getName();
    return name.compareTo(other.getName() == null ? "" : other.getName());
  }

  /**
   * Override default equals().
   */
  @Override
  public boolean equals(Object obj) {
    // Equality depends only on the MAC address. A null address on this instance throws
    // NullPointerException.
    if (obj instanceof DeviceInfo) {
      if (this.address.equals(((DeviceInfo) obj).getAddress())) {
        return true;  
      }
    }
    return false;
  }
}
