/*
 * Maps brownout voltage settings to the integer codes exchanged with the native library, numbering
 * the constants from 0 in declaration order, so VBO_DEFAULT is 0 and VBO_300 is 8.
 */
package com.ralvelor.jennic.programmer;

public enum BrownoutVoltage {
  VBO_DEFAULT,
  VBO_195,
  VBO_200,
  VBO_210,
  VBO_220,
  VBO_230,
  VBO_240,
  VBO_270,
  VBO_300;

  public final int swigValue() {
    return swigValue;
  }

  public static BrownoutVoltage swigToEnum(int swigValue) {
    BrownoutVoltage[] swigValues = BrownoutVoltage.class.getEnumConstants();
    // Fast path when the code equals its array position; a code of -1 fails the range test before
    // any indexing, falls through the scan and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (BrownoutVoltage swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + BrownoutVoltage.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private BrownoutVoltage() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private BrownoutVoltage(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private BrownoutVoltage(BrownoutVoltage swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Holds the counter outside the enum because enum constructors may not read the enum's own
   * static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
