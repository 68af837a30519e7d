/*
 * Maps connection kinds to native integer codes: NONE is 0 and SERIAL is 1, assigned by the
 * no-argument constructor in declaration order.
 */
package com.ralvelor.jennic.programmer;

public enum ConnectionType {
  NONE,
  SERIAL;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Connection.getType decodes through here; a code other than 0 or 1 throws
   * IllegalArgumentException after the fallback scan.
   */
  public static ConnectionType swigToEnum(int swigValue) {
    ConnectionType[] swigValues = ConnectionType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ConnectionType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ConnectionType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ConnectionType() {
    // Post-increment gives this constant the counter's current value and readies the next one.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ConnectionType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ConnectionType(ConnectionType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
