/*
 * Maps EEPROM erase choices to native integer codes: EEPROM_NONE is 0, EEPROM_PDM 1 and EEPROM_ALL
 * 2, in declaration order.
 */
package com.ralvelor.jennic.programmer;

public enum EepromEraseMode {
  EEPROM_NONE,
  EEPROM_PDM,
  EEPROM_ALL;

  public final int swigValue() {
    return swigValue;
  }

  public static EepromEraseMode swigToEnum(int swigValue) {
    EepromEraseMode[] swigValues = EepromEraseMode.class.getEnumConstants();
    // Returns directly when the code equals its array position, as 2 does for EEPROM_ALL;
    // otherwise it scans and throws if nothing matches.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (EepromEraseMode swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + EepromEraseMode.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private EepromEraseMode() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private EepromEraseMode(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private EepromEraseMode(EepromEraseMode swigEnum) {
    // Copies another constant's code and moves the counter past it, so the next constant continues
    // from there.
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
