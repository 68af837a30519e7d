/*
 * Lists JTAG access settings, each carrying an int code. Every constant uses the no-argument
 * constructor, so the codes run 0 to 4 in declaration order; for example, JTAG_DISABLE_FLASH is 2.
 * swigToEnum maps a code back to its constant.
 */
package com.ralvelor.jennic.programmer;

public enum JtagAccess {
    JTAG_DEFAULT,
    JTAG_ENABLE,
    JTAG_DISABLE_FLASH,
    JTAG_DISABLE_CPU,
    JTAG_DISABLE;

  public final int swigValue() {
    return swigValue;
  }

  public static JtagAccess swigToEnum(int swigValue) {
    JtagAccess[] swigValues = JtagAccess.class.getEnumConstants();
    // When a code equals its constant's position, as it does for every constant here, the constant
    // is found by direct index. Otherwise the values are scanned, and an unknown code such as 5
    // throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (JtagAccess swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + JtagAccess.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private JtagAccess() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private JtagAccess(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private JtagAccess(JtagAccess swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter sits in a nested class because an enum constructor may not read the enum's own
   * non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
