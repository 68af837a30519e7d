/*
 * Exposes a native device configuration record as enum values: each getter fetches an integer code
 * through FlashProgrammerJNI and decodes it with the matching enum's swigToEnum. A code the enum
 * does not define surfaces from the getter as IllegalArgumentException. Memory ownership and
 * delete behave as in the other wrappers.
 */
package com.ralvelor.jennic.programmer;

public class DeviceConfig {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected DeviceConfig(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(DeviceConfig obj) {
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
        FlashProgrammerJNI.delete_DeviceConfig(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public JtagAccess getJtag() {
    return JtagAccess.swigToEnum(FlashProgrammerJNI.DeviceConfig_Jtag_get(swigCPtr, this));
  }

  public BrownoutVoltage getVbo() {
    // Decodes through BrownoutVoltage, so a native code of 3 comes back as VBO_210.
    return BrownoutVoltage.swigToEnum(FlashProgrammerJNI.DeviceConfig_Vbo_get(swigCPtr, this));
  }

  public CRPLevel getCRP() {
    return CRPLevel.swigToEnum(FlashProgrammerJNI.DeviceConfig_CRP_get(swigCPtr, this));
  }

  public ExternalFlashEncrypted getExternalFlashEncrypted() {
    return ExternalFlashEncrypted.swigToEnum(FlashProgrammerJNI.DeviceConfig_ExternalFlashEncrypted_get(swigCPtr, this));
  }

  public ExternalFlashLoad getExternalFlashLoad() {
    return ExternalFlashLoad.swigToEnum(FlashProgrammerJNI.DeviceConfig_ExternalFlashLoad_get(swigCPtr, this));
  }

  public DeviceConfig() {
    this(FlashProgrammerJNI.new_DeviceConfig(), true);
  }
}
