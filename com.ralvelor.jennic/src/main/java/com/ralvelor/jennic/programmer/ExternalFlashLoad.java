/*
 * Maps external flash load settings to native codes: DEFAULT is 0, DISABLE 1 and ENABLE 2, taken
 * from declaration order.
 */
package com.ralvelor.jennic.programmer;

public enum ExternalFlashLoad {
  EXTERNAL_FLASH_LOAD_DEFAULT,
  EXTERNAL_FLASH_LOAD_DISABLE,
  EXTERNAL_FLASH_LOAD_ENABLE;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * DeviceConfig.getExternalFlashLoad decodes through here; a code of 1 hits the indexed fast path
   * and returns EXTERNAL_FLASH_LOAD_DISABLE.
   */
  public static ExternalFlashLoad swigToEnum(int swigValue) {
    ExternalFlashLoad[] swigValues = ExternalFlashLoad.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ExternalFlashLoad swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ExternalFlashLoad.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ExternalFlashLoad() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ExternalFlashLoad(int swigValue) {
    // An explicit code resets the counter to code+1, so constants declared after one with code 5
    // would get 6, 7 and so on.
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ExternalFlashLoad(ExternalFlashLoad swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
