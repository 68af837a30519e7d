/*
 * Exposes the native programmer operations as static Java methods. Each method turns its
 * Programmer, Connection or DeviceConfig arguments into native addresses with getCPtr, then
 * forwards them, together with the objects themselves, to the matching FlashProgrammerJNI call.
 * The class has no fields, so any state shared between calls lives in the native context behind
 * psContext. The flash, EEPROM, MAC, key, user-data and configuration operations also take an
 * Interface, which is handed straight to native code. Failures surface as IOException.
 */
package com.ralvelor.jennic.programmer;

import java.io.IOException;
import java.nio.ByteBuffer;

class FlashProgrammer {
  /**
   * getCPtr maps null to zero, so a null psContext reaches native code as address 0, and this
   * holds for every method here. The array comes back fully built from native code, with no
   * wrapping on the Java side.
   */
  public static Connection[] ConnectionList(Programmer psContext) throws IOException {
    return FlashProgrammerJNI.ConnectionList(Programmer.getCPtr(psContext), psContext);
  }
  
  /**
   * This is the only call here that needs no context at all.
   */
  public static String getLibraryVersion() {
    return FlashProgrammerJNI.LibraryVersion_get();
  }
  
  /**
   * Returns a string read natively for the given context. Unlike the operations, it declares no
   * IOException.
   */
  public static String GetLastStatusMessage(Programmer psContext) {
    return FlashProgrammerJNI.GetLastStatusMessage(Programmer.getCPtr(psContext), psContext);
  }
  
  /**
   * The Connection travels as both address and object, so the object stays reachable for the
   * duration of the native call.
   */
  public static void ConnectionOpen(Programmer psContext, Connection psConnection) throws IOException {
    FlashProgrammerJNI.ConnectionOpen(Programmer.getCPtr(psContext), psContext, Connection.getCPtr(psConnection), psConnection);
  }
  
  public static void ConnectionClose(Programmer psContext) throws IOException {
    FlashProgrammerJNI.ConnectionClose(Programmer.getCPtr(psContext), psContext);
  }
  
  public static void ConnectionUpdate(Programmer psContext, Connection psConnection) throws IOException {
    FlashProgrammerJNI.ConnectionUpdate(Programmer.getCPtr(psContext), psContext, Connection.getCPtr(psConnection), psConnection);
  }
  
  public static void FwOpen(Programmer psContext, String pcFirmwareFile) throws IOException {
    FlashProgrammerJNI.FwOpen(Programmer.getCPtr(psContext), psContext, pcFirmwareFile);
  }
  
  public static void FwClose(Programmer psContext) throws IOException {
    FlashProgrammerJNI.FwClose(Programmer.getCPtr(psContext), psContext);
  }
  
  /**
   * The buffer and u32Length are forwarded exactly as given. The length is not derived from or
   * compared with the buffer here, so the caller must keep the two consistent.
   */
  public static void FwGetInfo(Programmer psContext, ByteBuffer pu8Firmware, long u32Length) throws IOException {
    FlashProgrammerJNI.FwGetInfo(Programmer.getCPtr(psContext), psContext, pu8Firmware, u32Length);
  }
  
  public static void ChipGetDetails(Programmer psContext) throws IOException {
    FlashProgrammerJNI.ChipGetDetails(Programmer.getCPtr(psContext), psContext);
  }
  
  /**
   * Takes a flash description as separate fields. The size is a long and the three IDs are shorts,
   * the same types that FlashDetails' getters return.
   */
  public static void FlashAddDevice(Programmer psContext, String pcName, long u32FlashSize, short u8ManufacturerID, short u8DeviceID, short u8ChipSelect) throws IOException {
    FlashProgrammerJNI.FlashAddDevice(Programmer.getCPtr(psContext), psContext, pcName, u32FlashSize, u8ManufacturerID, u8DeviceID, u8ChipSelect);
  }
  
  public static void FlashSelectDevice(Programmer psContext, long u32FlashDevice) throws IOException {
    FlashProgrammerJNI.FlashSelectDevice(Programmer.getCPtr(psContext), psContext, u32FlashDevice);
  }
  
  /**
   * cbProgress is passed unchanged. Any Status returned from its progress or confirm methods is
   * acted on in native code, not here.
   */
  public static void FlashErase(Programmer psContext, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.FlashErase(Programmer.getCPtr(psContext), psContext, cbProgress);
  }
  
  public static void FlashProgram(Programmer psContext, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.FlashProgram(Programmer.getCPtr(psContext), psContext, cbProgress);
  }
  
  public static void FlashVerify(Programmer psContext, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.FlashVerify(Programmer.getCPtr(psContext), psContext, cbProgress);
  }
  
  public static void FlashDump(Programmer psContext, String pcDumpFile, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.FlashDump(Programmer.getCPtr(psContext), psContext, pcDumpFile, cbProgress);
  }
  
  public static void MemoryLoadExecute(Programmer psContext, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.MemoryLoadExecute(Programmer.getCPtr(psContext), psContext, cbProgress);
  }
  
  /**
   * The enum is reduced to its int code with swigValue. A null eErase throws NullPointerException
   * before any native call is made.
   */
  public static void EepromErase(Programmer psContext, EepromEraseMode eErase, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.EepromErase(Programmer.getCPtr(psContext), psContext, eErase.swigValue(), cbProgress);
  }
  
  public static void EepromDump(Programmer psContext, String pcDumpFile, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.EepromDump(Programmer.getCPtr(psContext), psContext, pcDumpFile, cbProgress);
  }
  
  public static void EepromProgram(Programmer psContext, String pcLoadFile, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.EepromProgram(Programmer.getCPtr(psContext), psContext, pcLoadFile, cbProgress);
  }
  
  /**
   * The MAC address is passed as a single long, not as an array.
   */
  public static void MACAddressSet(Programmer psContext, long au8MacAddress, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.MACAddressSet(Programmer.getCPtr(psContext), psContext, au8MacAddress, cbProgress);
  }
  
  public static void AesKeyGet(Programmer psContext, int[] au32Key, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.AesKeyGet(Programmer.getCPtr(psContext), psContext, au32Key, cbProgress);
  }
  
  public static void AesKeySet(Programmer psContext, int[] au32Key, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.AesKeySet(Programmer.getCPtr(psContext), psContext, au32Key, cbProgress);
  }
  
  /**
   * u32Index and the au32Data array are forwarded together, and UserDataSet uses the same argument
   * shape.
   */
  public static void UserDataGet(Programmer psContext, long u32Index, int[] au32Data, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.UserDataGet(Programmer.getCPtr(psContext), psContext, u32Index, au32Data, cbProgress);
  }
  
  public static void UserDataSet(Programmer psContext, long u32Index, int[] au32Data, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.UserDataSet(Programmer.getCPtr(psContext), psContext, u32Index, au32Data, cbProgress);
  }
  
  /**
   * The DeviceConfig is converted with getCPtr just like the context, so a null config also
   * reaches native code as 0.
   */
  public static void DeviceConfigSet(Programmer psContext, DeviceConfig psDeviceConfig, Interface cbProgress) throws IOException {
    FlashProgrammerJNI.DeviceConfigSet(Programmer.getCPtr(psContext), psContext, DeviceConfig.getCPtr(psDeviceConfig), psDeviceConfig, cbProgress);
  }
  
}
