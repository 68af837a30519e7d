/*
 * Java handle to a native firmware-info flags struct, exposing its raw-image flag. Only the public
 * constructor creates an owning wrapper, which delete or finalize frees at most once.
 */
package com.ralvelor.jennic.programmer;

public class tsFW_Info_sFlags {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected tsFW_Info_sFlags(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(tsFW_Info_sFlags obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        FlashProgrammerJNI.delete_tsFW_Info_sFlags(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getBRawImage() {
    // The native field is returned widened to a Java long.
    return FlashProgrammerJNI.tsFW_Info_sFlags_bRawImage_get(swigCPtr, this);
  }
  
  public tsFW_Info_sFlags() {
    this(FlashProgrammerJNI.new_tsFW_Info_sFlags(), true);
  }

}
