/*
 * Wraps a native connection record identified by a name and a ConnectionType, with its Details
 * read through FlashProgrammerJNI. Ownership and delete follow the same swigCMemOwn pattern as the
 * other wrappers.
 */
package com.ralvelor.jennic.programmer;

public class Connection {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected Connection(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Connection obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FlashProgrammerJNI.delete_Connection(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Equality goes by name and type, not by pointer: two separate new Connection("COM32", SERIAL)
   * objects are equal.
   */
  public boolean equals(Object obj) {
    if (obj instanceof Connection) {
      Connection conn = (Connection)obj;
      
      if (this.getName().equals(conn.getName()) && this.getType() == conn.getType()) {
        return true;
      }
    }
    
    return false;
  }

  public int hashCode() {
    // Mixes only name and type, which keeps it consistent with equals.
    return this.getName().hashCode() * 13 + this.getType().hashCode();
  }
  
  public ConnectionType getType() {
    return ConnectionType.swigToEnum(FlashProgrammerJNI.Connection_Type_get(swigCPtr, this));
  }

  public String getName() {
    return FlashProgrammerJNI.Connection_Name_get(swigCPtr, this);
  }

  public Details getDetails() {
    long cPtr = FlashProgrammerJNI.Connection_Details_get(swigCPtr, this);
    // The returned Details does not own its memory, so deleting it leaves the connection's record
    // alone; each call makes a fresh wrapper.
    return (cPtr == 0) ? null : new Details(cPtr, false);
  }

  public Connection(String name, ConnectionType type) {
    this(FlashProgrammerJNI.new_Connection(name, type.swigValue()), true);
  }
}
