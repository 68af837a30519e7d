/*
 * Java handle to a native serial-settings struct whose baud rate is read and written through
 * FlashProgrammerJNI. The public constructor allocates an owned struct, which delete or finalize
 * frees once.
 */
package com.ralvelor.jennic.programmer;

public class SerialProperties {
	private long swigCPtr;

	protected boolean swigCMemOwn;

	protected SerialProperties(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(SerialProperties obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				FlashProgrammerJNI.delete_SerialProperties(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	/**
	 * Writes straight into the native struct; nothing is cached on the Java side.
	 */
	public void setBaudRate(long value) {
		FlashProgrammerJNI.SerialProperties_BaudRate_set(swigCPtr, this, value);
	}

	public long getBaudRate() {
		return FlashProgrammerJNI.SerialProperties_BaudRate_get(swigCPtr, this);
	}

	public SerialProperties() {
		this(FlashProgrammerJNI.new_SerialProperties(), true);
	}

}
