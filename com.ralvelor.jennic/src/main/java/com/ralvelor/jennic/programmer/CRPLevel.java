/*
 * Maps CRPLevel constants to native integer codes; all four use the no-argument constructor, so
 * CRP_DEFAULT is 0 and CRP_LEVEL2 is 3.
 */
package com.ralvelor.jennic.programmer;

public enum CRPLevel {
  CRP_DEFAULT,
  CRP_LEVEL0,
  CRP_LEVEL1,
  CRP_LEVEL2;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Checks the matching array index first and then scans; a code of 4 or more matches nothing and
   * throws IllegalArgumentException.
   */
  public static CRPLevel swigToEnum(int swigValue) {
    CRPLevel[] swigValues = CRPLevel.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CRPLevel swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CRPLevel.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CRPLevel() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * An explicit code moves the counter to code+1, so any constant declared after it continues
   * numbering from there.
   */
  @SuppressWarnings("unused")
  private CRPLevel(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CRPLevel(CRPLevel swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
