/*
 * Declares the native entry points that the wrapper classes in this package call. Field accessors
 * follow a Type_Field_get pattern and take a struct address plus its wrapper. new_Type allocates a
 * native struct and returns its address as a long, and delete_Type frees one. Every operation from
 * ConnectionOpen onward takes the Programmer context address first and declares IOException. None
 * of these methods has a Java body, so calling any of them before the native library is loaded
 * throws UnsatisfiedLinkError.
 */
package com.ralvelor.jennic.programmer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The class is package-private, so raw-address calls can only be made from inside this package.
 */
class FlashProgrammerJNI {
  /**
   * Returns a ready Java array rather than an address, as ChipDetails_FlashDetails_get also does.
   * The single-struct getters return addresses instead.
   */
  public final static native Connection[] ConnectionList(long jarg1, Programmer jarg1_);
  public final static native FlashDetails[] ChipDetails_FlashDetails_get(long jarg1, ChipDetails jarg1_);
  /**
   * Enum-like fields come back as plain int codes.
   */
  public final static native int Connection_Type_get(long jarg1, Connection jarg1_);
  public final static native String Connection_Name_get(long jarg1, Connection jarg1_);
  /**
   * Struct-valued fields such as this one return an address; building a wrapper around it is left
   * to the caller.
   */
  public final static native long Connection_Details_get(long jarg1, Connection jarg1_);
  /**
   * This is the only constructor here that takes arguments: a String and an int. All other new_
   * functions take none.
   */
  public final static native long new_Connection(String jarg1, int jarg2);
  /**
   * Each delete_ function receives only the address. The wrapper's delete calls it only after
   * checking that the wrapper owns the memory.
   */
  public final static native void delete_Connection(long jarg1);
  public final static native long Details_SerialProperties_get(long jarg1, Details jarg1_);
  public final static native long new_Details();
  public final static native void delete_Details(long jarg1);
  /**
   * BaudRate is the only field with a setter in this class; every other field is read-only from
   * Java.
   */
  public final static native void SerialProperties_BaudRate_set(long jarg1, SerialProperties jarg1_, long jarg2);
  public final static native long SerialProperties_BaudRate_get(long jarg1, SerialProperties jarg1_);
  public final static native long new_SerialProperties();
  public final static native void delete_SerialProperties(long jarg1);
  public final static native int DeviceConfig_Jtag_get(long jarg1, DeviceConfig jarg1_);
  public final static native int DeviceConfig_Vbo_get(long jarg1, DeviceConfig jarg1_);
  public final static native int DeviceConfig_CRP_get(long jarg1, DeviceConfig jarg1_);
  public final static native int DeviceConfig_ExternalFlashEncrypted_get(long jarg1, DeviceConfig jarg1_);
  public final static native int DeviceConfig_ExternalFlashLoad_get(long jarg1, DeviceConfig jarg1_);
  public final static native long new_DeviceConfig();
  public final static native void delete_DeviceConfig(long jarg1);
  /**
   * Passing the wrapper next to its address keeps the wrapper reachable, so its finalize cannot
   * free the struct while the native call is still running.
   */
  public final static native long FirmwareInfo_ROMVersion_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long FirmwareInfo_TextSectionLoadAddress_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long FirmwareInfo_TextSectionLength_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long FirmwareInfo_BssSectionLoadAddress_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long FirmwareInfo_BssSectionLength_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long FirmwareInfo_WakeUpEntryPoint_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long FirmwareInfo_ResetEntryPoint_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long FirmwareInfo_ImageLength_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long FirmwareInfo_MacAddressLocation_get(long jarg1, FirmwareInfo jarg1_);
  /**
   * Returns an address that FirmwareInfo.getFlags wraps without ownership, mapping 0 to null.
   */
  public final static native long FirmwareInfo_Flags_get(long jarg1, FirmwareInfo jarg1_);
  public final static native long new_FirmwareInfo();
  public final static native void delete_FirmwareInfo(long jarg1);
  /**
   * Flag fields, both this one and ProgrammerFlags_bAutoProgramReset, come back as long.
   */
  public final static native long tsFW_Info_sFlags_bRawImage_get(long jarg1, tsFW_Info_sFlags jarg1_);
  public final static native long new_tsFW_Info_sFlags();
  public final static native void delete_tsFW_Info_sFlags(long jarg1);
  /**
   * String fields are returned directly as Java strings, with no address step.
   */
  public final static native String FlashDetails_FlashName_get(long jarg1, FlashDetails jarg1_);
  public final static native long FlashDetails_FlashSize_get(long jarg1, FlashDetails jarg1_);
  /**
   * The ID fields come back as short, and FlashDetails' getters return them unchanged.
   */
  public final static native short FlashDetails_ManufacturerID_get(long jarg1, FlashDetails jarg1_);
  public final static native short FlashDetails_DeviceID_get(long jarg1, FlashDetails jarg1_);
  public final static native short FlashDetails_ChipSelect_get(long jarg1, FlashDetails jarg1_);
  public final static native long new_FlashDetails();
  public final static native void delete_FlashDetails(long jarg1);
  /**
   * ChipDetails fields mix types: the ID, sizes and versions as long, the name as String,
   * Endianness as int, and boEEPpresent as short.
   */
  public final static native long ChipDetails_ChipId_get(long jarg1, ChipDetails jarg1_);
  public final static native long ChipDetails_SupportedFirmware_get(long jarg1, ChipDetails jarg1_);
  public final static native String ChipDetails_ChipName_get(long jarg1, ChipDetails jarg1_);
  public final static native long ChipDetails_RamSize_get(long jarg1, ChipDetails jarg1_);
  public final static native long ChipDetails_EepromSize_get(long jarg1, ChipDetails jarg1_);
  public final static native long ChipDetails_BootloaderVersion_get(long jarg1, ChipDetails jarg1_);
  public final static native long ChipDetails_MacAddress_get(long jarg1, ChipDetails jarg1_);
  public final static native int ChipDetails_Endianness_get(long jarg1, ChipDetails jarg1_);
  public final static native short ChipDetails_boEEPpresent_get(long jarg1, ChipDetails jarg1_);
  public final static native long new_ChipDetails();
  public final static native void delete_ChipDetails(long jarg1);
  public final static native long Programmer_FirmwareInfo_get(long jarg1, Programmer jarg1_);
  public final static native long Programmer_ChipDetails_get(long jarg1, Programmer jarg1_);
  public final static native long Programmer_DeviceConfig_get(long jarg1, Programmer jarg1_);
  public final static native long Programmer_FlashOffset_get(long jarg1, Programmer jarg1_);
  public final static native long Programmer_EepromOffset_get(long jarg1, Programmer jarg1_);
  public final static native long Programmer_Flags_get(long jarg1, Programmer jarg1_);
  /**
   * Allocates the context that every operation from ConnectionOpen onward takes as its first
   * argument.
   */
  public final static native long new_Programmer();
  public final static native void delete_Programmer(long jarg1);
  public final static native long ProgrammerFlags_bAutoProgramReset_get(long jarg1, ProgrammerFlags jarg1_);
  public final static native long new_ProgrammerFlags();
  public final static native void delete_ProgrammerFlags(long jarg1);
  /**
   * Takes no arguments, so it can be called without any context.
   */
  public final static native String LibraryVersion_get();
  /**
   * Unlike the operations that follow, this declares no IOException.
   */
  public final static native String GetLastStatusMessage(long jarg1, Programmer jarg1_);
  public final static native void ConnectionOpen(long jarg1, Programmer jarg1_, long jarg2, Connection jarg2_) throws IOException;
  public final static native void ConnectionClose(long jarg1, Programmer jarg1_) throws IOException;
  public final static native void ConnectionUpdate(long jarg1, Programmer jarg1_, long jarg2, Connection jarg2_) throws IOException;
  public final static native void FwOpen(long jarg1, Programmer jarg1_, String jarg2) throws IOException;
  public final static native void FwClose(long jarg1, Programmer jarg1_) throws IOException;
  /**
   * The buffer object and its length arrive as separate arguments; the length is not derived from
   * the buffer on the Java side.
   */
  public final static native void FwGetInfo(long jarg1, Programmer jarg1_, ByteBuffer jarg2, long jarg3) throws IOException;
  public final static native void ChipGetDetails(long jarg1, Programmer jarg1_) throws IOException;
  public final static native void FlashAddDevice(long jarg1, Programmer jarg1_, String jarg2, long jarg3, short jarg4, short jarg5, short jarg6) throws IOException;
  public final static native void FlashSelectDevice(long jarg1, Programmer jarg1_, long jarg2) throws IOException;
  /**
   * The Interface is passed as a Java object, so native code can call its progress and confirm
   * methods.
   */
  public final static native void FlashErase(long jarg1, Programmer jarg1_, Interface jarg2) throws IOException;
  public final static native void FlashProgram(long jarg1, Programmer jarg1_, Interface jarg2) throws IOException;
  public final static native void FlashVerify(long jarg1, Programmer jarg1_, Interface jarg2) throws IOException;
  public final static native void FlashDump(long jarg1, Programmer jarg1_, String jarg2, Interface jarg3) throws IOException;
  public final static native void MemoryLoadExecute(long jarg1, Programmer jarg1_, Interface jarg2) throws IOException;
  /**
   * The erase mode arrives as the int produced by EepromEraseMode.swigValue, not as the enum
   * itself.
   */
  public final static native void EepromErase(long jarg1, Programmer jarg1_, int jarg2, Interface jarg3) throws IOException;
  public final static native void EepromDump(long jarg1, Programmer jarg1_, String jarg2, Interface jarg3) throws IOException;
  public final static native void EepromProgram(long jarg1, Programmer jarg1_, String jarg2, Interface jarg3) throws IOException;
  public final static native void MACAddressSet(long jarg1, Programmer jarg1_, long jarg2, Interface jarg3) throws IOException;
  /**
   * Keys and user data travel as int[] arrays.
   */
  public final static native void AesKeyGet(long jarg1, Programmer jarg1_, int[] jarg2, Interface jarg3) throws IOException;
  public final static native void AesKeySet(long jarg1, Programmer jarg1_, int[] jarg2, Interface jarg3) throws IOException;
  public final static native void UserDataGet(long jarg1, Programmer jarg1_, long jarg2, int[] jarg3, Interface jarg4) throws IOException;
  public final static native void UserDataSet(long jarg1, Programmer jarg1_, long jarg2, int[] jarg3, Interface jarg4) throws IOException;
  /**
   * Takes both the context and a DeviceConfig, each as an address plus its wrapper object.
   */
  public final static native void DeviceConfigSet(long jarg1, Programmer jarg1_, long jarg2, DeviceConfig jarg2_, Interface jarg3) throws IOException;
}
