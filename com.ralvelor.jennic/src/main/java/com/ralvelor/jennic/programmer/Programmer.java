/*
 * Wraps a native programmer object, reached through the address in swigCPtr, that holds the state
 * shared by a flash-programming session. Connection, firmware, flash, EEPROM and chip operations
 * each pass this object to a FlashProgrammer static method, which does the work and may throw
 * IOException. Results are read back through getters that call FlashProgrammerJNI with the same
 * address. Only the public constructor creates an owning wrapper, and delete or finalize frees
 * that native object at most once.
 */
package com.ralvelor.jennic.programmer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Programmer {

	public static String getLibraryVersion() {
		return FlashProgrammer.getLibraryVersion();
	}
	
	public Connection[] listConnections() throws IOException {
		return FlashProgrammer.ConnectionList(this);
	}

	public void openConnection(Connection conn) throws IOException
	{
		FlashProgrammer.ConnectionOpen(this,conn);
	}

	public void updateConnection(Connection conn) throws IOException {
		FlashProgrammer.ConnectionUpdate(this,conn);
	}

	public void closeConnection() throws IOException {
		FlashProgrammer.ConnectionClose(this);
	}

	public void openFirmware(String filename) throws IOException {
		FlashProgrammer.FwOpen(this,filename);
	}

	public void openFirmware(ByteBuffer firmwareImage) throws IOException {
		// The buffer's limit, not its capacity, is passed as the image length: a 1024-byte buffer
		// with its limit at 512 is sent as 512 bytes.
		FlashProgrammer.FwGetInfo(this,firmwareImage,firmwareImage.limit());
	}

	public void closeFirmware() throws IOException {
		FlashProgrammer.FwClose(this);
	}

	public void programFlash(Interface intf) throws IOException {
		FlashProgrammer.FlashProgram(this, intf);
	}

	public void eraseFlash(Interface intf) throws IOException {
		FlashProgrammer.FlashErase(this,intf);
	}

	public void verifyFlash(Interface intf) throws IOException {
		FlashProgrammer.FlashVerify(this,intf);
	}

	public void saveFlash(String filename, Interface intf) throws IOException {
		FlashProgrammer.FlashDump(this,filename, intf);
	}

	public void programEeprom(String filename, Interface intf) throws IOException {
		FlashProgrammer.EepromProgram(this, filename, intf);
	}

	public void eraseEeprom(EepromEraseMode mode, Interface intf) throws IOException {
		FlashProgrammer.EepromErase(this,mode,intf);
	}

	public void saveEeprom(String filename, Interface intf) throws IOException {
		FlashProgrammer.EepromDump(this, filename, intf);
	}

	public void loadAndExecute(Interface intf) throws IOException {
		FlashProgrammer.MemoryLoadExecute(this,intf);
	}

	public void readChipDetails() throws IOException {
		FlashProgrammer.ChipGetDetails(this);
	}

	public void setMacAddress(long macAddress, Interface intf) throws IOException {
		FlashProgrammer.MACAddressSet(this, macAddress, intf);
	}

	public int[] getUserData( final int index, Interface intf) throws IOException {
		// The native call fills this fresh four-element array, which is then returned to the
		// caller.
		int[] userData = new int[4];
		FlashProgrammer.UserDataGet(this, index, userData, intf);
		return userData;
	}

	public int [] getAesKey(Interface intf) throws IOException {
		// Same pattern as getUserData: a four-int array that the native call writes the key words
		// into.
		int [] aesKey = new int[4];
		FlashProgrammer.AesKeyGet(this, aesKey, intf);
		return aesKey;
	}

	public FirmwareInfo getFirmwareInfo() {
		long cPtr = FlashProgrammerJNI.Programmer_FirmwareInfo_get(swigCPtr, this);
		FirmwareInfo ret = null;
		if (cPtr != 0) {
			// Passing false means this wrapper never frees the native struct it points into;
			// addReference(this) links it to this Programmer.
			ret = new FirmwareInfo(cPtr, false);
			ret.addReference(this);
		}
		return ret;
	}

	public ChipDetails getChipDetails() {
		long cPtr = FlashProgrammerJNI.Programmer_ChipDetails_get(swigCPtr, this);
		ChipDetails ret = null;
		if (cPtr != 0) {
			ret = new ChipDetails(cPtr, false);
			ret.addReference(this);
		}
		return ret;
	}

	public DeviceConfig getDeviceConfig() {
		long cPtr = FlashProgrammerJNI.Programmer_DeviceConfig_get(swigCPtr, this);
		// Unlike getFirmwareInfo and getChipDetails, the non-owning DeviceConfig gets no
		// addReference link to this Programmer.
		return (cPtr == 0) ? null : new DeviceConfig(cPtr, false);
	}
	
	public long getFlashOffset() {
		return FlashProgrammerJNI.Programmer_FlashOffset_get(swigCPtr, this);
	}

	public long getEepromOffset() {
		return FlashProgrammerJNI.Programmer_EepromOffset_get(swigCPtr, this);
	}

	public ProgrammerFlags getFlags() {
		long cPtr = FlashProgrammerJNI.Programmer_Flags_get(swigCPtr, this);
		return (cPtr == 0) ? null : new ProgrammerFlags(cPtr, false);
	}

	/**
	 * Native address of the programmer object; it is set to 0 by delete, and the getters pass it
	 * on unchanged even then.
	 */
	private long swigCPtr;

	/**
	 * True only when this wrapper allocated the native object and so must free it.
	 */
	protected boolean swigCMemOwn;

	// Native libraries backing the JNI calls
	static {
		// Both libraries load in this order when the class initialises, before any native call
		// made through this class.
		System.loadLibrary("programmer");
		System.loadLibrary("jprogrammer");
	}

	protected Programmer(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(Programmer obj) {
		// A null Programmer maps to address 0.
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		// Garbage collection reaches the same release path as an explicit delete; because delete
		// can run more than once, a later finalize after delete does nothing.
		delete();
	}

	/**
	 * Being synchronized, and clearing the ownership flag before freeing, ensures concurrent
	 * delete and finalize calls free the native object only once; a non-owned pointer is just
	 * dropped.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				FlashProgrammerJNI.delete_Programmer(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public Programmer() {
		this(FlashProgrammerJNI.new_Programmer(), true);
	}

}
