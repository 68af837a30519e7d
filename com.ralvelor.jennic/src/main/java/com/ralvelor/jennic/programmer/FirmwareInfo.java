/*
 * Wraps a native firmware-information record whose address is held as a long. Each getter passes
 * that address and the wrapper itself to a FlashProgrammerJNI accessor and returns the field's
 * value. delete frees the native record only when this wrapper owns it, and finalize also calls
 * delete. addReference stores the Programmer the record came from, so that object stays reachable
 * for as long as this one does.
 */
package com.ralvelor.jennic.programmer;

public class FirmwareInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected FirmwareInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * A null wrapper yields 0, so a native call receives a zero address instead of Java throwing
   * NullPointerException.
   */
  protected static long getCPtr(FirmwareInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Repeated calls are harmless, because clearing ownership and zeroing the address turn any later
   * call, including the one from finalize, into a no-op. A wrapper that does not own its record
   * only forgets the address.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn)
      {
        swigCMemOwn = false;
        FlashProgrammerJNI.delete_FirmwareInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  private Programmer ctx;
  protected void addReference(Programmer ctx) {
    this.ctx = ctx;
  }
  
  public long getROMVersion() {
    return FlashProgrammerJNI.FirmwareInfo_ROMVersion_get(swigCPtr, this);
  }
  
  public long getTextSectionLoadAddress() {
    return FlashProgrammerJNI.FirmwareInfo_TextSectionLoadAddress_get(swigCPtr, this);
  }
  
  public long getTextSectionLength() {
    return FlashProgrammerJNI.FirmwareInfo_TextSectionLength_get(swigCPtr, this);
  }
  
  public long getBssSectionLoadAddress() {
    return FlashProgrammerJNI.FirmwareInfo_BssSectionLoadAddress_get(swigCPtr, this);
  }
  
  public long getBssSectionLength() {
    return FlashProgrammerJNI.FirmwareInfo_BssSectionLength_get(swigCPtr, this);
  }
  
  public long getWakeUpEntryPoint() {
    return FlashProgrammerJNI.FirmwareInfo_WakeUpEntryPoint_get(swigCPtr, this);
  }
  
  public long getResetEntryPoint() {
    return FlashProgrammerJNI.FirmwareInfo_ResetEntryPoint_get(swigCPtr, this);
  }
  
  public long getImageLength() {
    return FlashProgrammerJNI.FirmwareInfo_ImageLength_get(swigCPtr, this);
  }
  
  public long getMacAddressLocation() {
    return FlashProgrammerJNI.FirmwareInfo_MacAddressLocation_get(swigCPtr, this);
  }
  
  public tsFW_Info_sFlags getFlags() {
    long cPtr = FlashProgrammerJNI.FirmwareInfo_Flags_get(swigCPtr, this);
    // The flags wrapper is created without ownership, so deleting it never frees this record's
    // storage. A zero address is returned as null.
    return (cPtr == 0) ? null : new tsFW_Info_sFlags(cPtr, false);
  }
  
  /**
   * Allocates a new native record and takes ownership of it, so delete will free it.
   */
  public FirmwareInfo() {
    this(FlashProgrammerJNI.new_FirmwareInfo(), true);
  }
  
}
