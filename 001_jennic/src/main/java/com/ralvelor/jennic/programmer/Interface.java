package com.ralvelor.jennic.programmer;

/**
 * Implementations are passed as cbProgress to FlashProgrammer operations.
 */
public interface Interface {
  public Status progress(String pcStage, String pcMessage, int u32Current, int u32Total);
  public Status confirm(String pcTitle, String pcMessage);
}
