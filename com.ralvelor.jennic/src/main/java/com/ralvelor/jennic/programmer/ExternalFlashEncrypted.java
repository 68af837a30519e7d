/*
 * Maps external flash encryption settings to native integer codes numbered from 0 in declaration
 * order: EXTERNAL_FLASH_ENCRYPTED_DEFAULT is 0, _TRUE is 1 and _FALSE is 2, so the code is not a
 * boolean.
 */
package com.ralvelor.jennic.programmer;

public enum ExternalFlashEncrypted {
  EXTERNAL_FLASH_ENCRYPTED_DEFAULT,
  EXTERNAL_FLASH_ENCRYPTED_TRUE,
  EXTERNAL_FLASH_ENCRYPTED_FALSE;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Used by DeviceConfig.getExternalFlashEncrypted; a native code of 3 fails the range check,
   * finds no match in the scan and throws IllegalArgumentException.
   */
  public static ExternalFlashEncrypted swigToEnum(int swigValue) {
    ExternalFlashEncrypted[] swigValues = ExternalFlashEncrypted.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ExternalFlashEncrypted swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ExternalFlashEncrypted.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ExternalFlashEncrypted() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ExternalFlashEncrypted(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ExternalFlashEncrypted(ExternalFlashEncrypted swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Counter for codes not given explicitly, kept in a nested class since enum constructors cannot
   * read the enum's static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
