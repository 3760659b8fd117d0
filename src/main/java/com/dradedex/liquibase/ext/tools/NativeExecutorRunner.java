package com.dradedex.liquibase.ext.tools;

/**
 * Base of the runners that hand a changeset's work to a native tool or job interface.
 */
public abstract class NativeExecutorRunner {

  /**
   * The tool's name as shown to the user.
   */
  public abstract String getIntegrationDisplayName();
}
