package com.dradedex.liquibase.ext.tools;

import liquibase.changelog.ChangeSet;
import liquibase.executor.jvm.JdbcExecutor;

/**
 * Base of the executors a changeset names with runWith. The host hands the changeset over through
 * modifyChangeSet before running its changes; everything the subclass does not take over goes
 * through the database connection as with the jdbc executor.
 */
public abstract class AbstractNativeToolExecutor extends JdbcExecutor {

  private final String name;

  protected ChangeSet changeSet;

  protected AbstractNativeToolExecutor(String name) {
    this.name = name;
  }

  @Override
  public String getName() { return name; }

  @Override
  public void modifyChangeSet(ChangeSet changeSet) {
    super.modifyChangeSet(changeSet);
    this.changeSet = changeSet;
  }
}
