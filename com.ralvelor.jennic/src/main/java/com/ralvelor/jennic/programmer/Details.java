/*
 * Wraps a native details record; getSerialProperties reads the pointer to its serial settings and
 * returns null when that pointer is 0.
 */
package com.ralvelor.jennic.programmer;

public class Details {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Details(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Details obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FlashProgrammerJNI.delete_Details(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SerialProperties getSerialProperties() {
    long cPtr = FlashProgrammerJNI.Details_SerialProperties_get(swigCPtr, this);
    // Created as non-owning, so deleting the SerialProperties wrapper does not free memory
    // belonging to this record.
    return (cPtr == 0) ? null : new SerialProperties(cPtr, false);
  }

  public Details() {
    this(FlashProgrammerJNI.new_Details(), true);
  }
}
