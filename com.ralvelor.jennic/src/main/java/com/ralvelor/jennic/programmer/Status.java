/*
 * Status codes for programmer operations, each carrying an int value. All constants use the
 * no-argument constructor, so the values run from 0 to 17 in declaration order.
 */
package com.ralvelor.jennic.programmer;

public enum Status {
	OK,
	ERROR,
	OUT_OF_MEMORY,
	ERROR_WRITING,
	ERROR_READING,	
	FAILED_TO_OPEN_FILE,	
	BAD_PARAMETER,
	NULL_PARAMETER,
	INCOMPATIBLE,
	INVALID_FILE,
	UNSUPPORED_CHIP,
	ABORTED,	
	VERIFICATION_FAILED,	
	INVALID_TRANSPORT,
	COMMS_FAILED,		
	UNSUPPORTED_OPERATION,		
	FLASH_DEVICE_UNAVAILABLE,		
	CRP_SET;

	public final int swigValue() {
		return swigValue;
	}

	public static Status swigToEnum(int swigValue) {
		// The fast path uses the value as an array index: swigToEnum(2) returns OUT_OF_MEMORY. A
		// linear scan follows, and any value without a match, such as 18 or -1, throws.
		Status[] swigValues = Status.class.getEnumConstants();
		if (swigValue < swigValues.length && swigValue >= 0
				&& swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for (Status swigEnum : swigValues)
			if (swigEnum.swigValue == swigValue)
				return swigEnum;
		throw new IllegalArgumentException("No enum " + Status.class
				+ " with value " + swigValue);
	}

	@SuppressWarnings("unused")
	private Status() {
		// The counter sits in a nested class because Java forbids enum constructors from reading
		// the enum's own non-constant static fields.
		this.swigValue = SwigNext.next++;
	}

	@SuppressWarnings("unused")
	private Status(int swigValue) {
		this.swigValue = swigValue;
		SwigNext.next = swigValue + 1;
	}

	@SuppressWarnings("unused")
	private Status(Status swigEnum) {
		this.swigValue = swigEnum.swigValue;
		SwigNext.next = this.swigValue + 1;
	}

	private final int swigValue;

	private static class SwigNext {
		private static int next = 0;
	}

}
