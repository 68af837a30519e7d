/*
 * Java handle to a native programmer-flags struct. Programmer.getFlags returns non-owning
 * instances, while the public constructor allocates one this wrapper owns and frees through delete
 * or finalize.
 */
package com.ralvelor.jennic.programmer;

public class ProgrammerFlags {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected ProgrammerFlags(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ProgrammerFlags obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Owned memory is freed once; the pointer is zeroed either way.
    if(swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FlashProgrammerJNI.delete_ProgrammerFlags(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getBAutoProgramReset() {
    return FlashProgrammerJNI.ProgrammerFlags_bAutoProgramReset_get(swigCPtr, this);
  }
  
  public ProgrammerFlags() {
    this(FlashProgrammerJNI.new_ProgrammerFlags(), true);
  }

}
