/*
 * Wraps a native chip-details record behind a pointer: each getter passes swigCPtr to
 * FlashProgrammerJNI and returns the result as is. swigCMemOwn decides whether delete frees the
 * native record, and delete then zeroes the pointer so a second call, including the one from
 * finalize, does nothing. addReference stores the Programmer in ctx, keeping it reachable as long
 * as this object is, and getFlashDetails hands this object to each returned FlashDetails through
 * its addReference.
 */
package com.ralvelor.jennic.programmer;

public class ChipDetails {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  private Programmer ctx;

  protected ChipDetails(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ChipDetails obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that a finalizer and an explicit call cannot both free the same record.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FlashProgrammerJNI.delete_ChipDetails(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  protected void addReference(Programmer ctx) {
    this.ctx = ctx;
  }

  public FlashDetails[] getFlashDetails() {
    FlashDetails[] ret = FlashProgrammerJNI.ChipDetails_FlashDetails_get(swigCPtr, this);
    for (FlashDetails fd : ret) {
      fd.addReference(this);
    }
    return ret;
  }

  public long getChipId() {
    return FlashProgrammerJNI.ChipDetails_ChipId_get(swigCPtr, this);
  }

  public long getSupportedFirmware() {
    return FlashProgrammerJNI.ChipDetails_SupportedFirmware_get(swigCPtr, this);
  }

  public String getChipName() {
    return FlashProgrammerJNI.ChipDetails_ChipName_get(swigCPtr, this);
  }

  public long getRamSize() {
    return FlashProgrammerJNI.ChipDetails_RamSize_get(swigCPtr, this);
  }

  public long getEepromSize() {
    return FlashProgrammerJNI.ChipDetails_EepromSize_get(swigCPtr, this);
  }

  public long getBootloaderVersion() {
    return FlashProgrammerJNI.ChipDetails_BootloaderVersion_get(swigCPtr, this);
  }

  public long getMacAddress() {
    return FlashProgrammerJNI.ChipDetails_MacAddress_get(swigCPtr, this);
  }

  public int getEndianness() {
    return FlashProgrammerJNI.ChipDetails_Endianness_get(swigCPtr, this);
  }

  public short getBoEEPpresent() {
    return FlashProgrammerJNI.ChipDetails_boEEPpresent_get(swigCPtr, this);
  }

  public ChipDetails() {
    this(FlashProgrammerJNI.new_ChipDetails(), true);
  }

  /**
   * Codes returned by getEndianness: 0 means big-endian and 1 little-endian.
   */
  public final static int BIG_ENDIAN = 0;
  public final static int LITTLE_ENDIAN = 1;
}
