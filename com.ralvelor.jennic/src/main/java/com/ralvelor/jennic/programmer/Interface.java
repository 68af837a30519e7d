/*
 * Callbacks that native operations receive for reporting progress and asking for confirmation,
 * each returning a Status.
 */
package com.ralvelor.jennic.programmer;

public interface Interface {
  public Status progress(String pcStage, String pcMessage, int u32Total, int u32Current);
  public Status confirm(String pcTitle, String pcMessage);
}
