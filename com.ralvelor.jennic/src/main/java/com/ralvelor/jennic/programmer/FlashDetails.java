/*
 * Wraps one native flash-device description. The getters read the name, size and ID fields through
 * the stored address. delete, which finalize also calls, frees the native struct only when this
 * wrapper owns it. addReference stores the ChipDetails the description belongs to, so that object
 * stays reachable while this one is in use.
 */
package com.ralvelor.jennic.programmer;

public class FlashDetails {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected FlashDetails(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(FlashDetails obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn)
      {
        swigCMemOwn = false;
        FlashProgrammerJNI.delete_FlashDetails(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  private ChipDetails ctx;
  protected void addReference(ChipDetails ctx) {
    this.ctx = ctx;
  }
  
  public String getFlashName() {
    return FlashProgrammerJNI.FlashDetails_FlashName_get(swigCPtr, this);
  }
  
  public long getFlashSize() {
    return FlashProgrammerJNI.FlashDetails_FlashSize_get(swigCPtr, this);
  }
  
  public short getManufacturerID() {
    return FlashProgrammerJNI.FlashDetails_ManufacturerID_get(swigCPtr, this);
  }
  
  public short getDeviceID() {
    return FlashProgrammerJNI.FlashDetails_DeviceID_get(swigCPtr, this);
  }
  
  public short getChipSelect() {
    return FlashProgrammerJNI.FlashDetails_ChipSelect_get(swigCPtr, this);
  }
  
  /**
   * Allocates a new native struct and takes ownership of it, so delete will free it.
   */
  public FlashDetails() {
    this(FlashProgrammerJNI.new_FlashDetails(), true);
  }
  
}
