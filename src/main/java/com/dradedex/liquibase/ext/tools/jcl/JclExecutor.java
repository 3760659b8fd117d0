package com.dradedex.liquibase.ext.tools.jcl;

import com.dradedex.liquibase.ext.tools.AbstractNativeToolExecutor;

import java.util.List;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.exception.DatabaseException;
import liquibase.sql.visitor.SqlVisitor;

/**
 * Runs a changeset's SQL text as a JCL job through JclRunner and logs the outcome.
 */
public class JclExecutor extends AbstractNativeToolExecutor {

  private String sourceJcl;

  public JclExecutor() {
    super("jcl");
  }

  @Override
  public String getName() { return "jcl"; }

  @Override
  public int getPriority() { return 101; }

  public void execute(Change change, List<SqlVisitor> sqlVisitors) throws DatabaseException {

        // Get the JCL script from the change object
        sourceJcl = null;
        if (change instanceof AbstractSQLChange) {
            // Changes that are not AbstractSQLChange leave sourceJcl null.
            sourceJcl = ((AbstractSQLChange) change).getSql();
        }

        // Now we log our status info so we know we made it
        Scope.getCurrentScope().getLog(JclExecutor.class).info("Executing with the '" + this.getName() + "' executor");

        try {
          // changeSet and database are inherited fields, not declared here.
          JclRunner jcl = new JclRunner(changeSet, sourceJcl);
          jcl.executeCommand(database);
          // Everything seems to have executed, print a success message
          String successMsg = String.format("Success! Changeset '%s' by '%s' deployed by JCL",
              changeSet.getId(),
              changeSet.getAuthor());
          // And send the output to the log
          Scope.getCurrentScope().getLog(JclExecutor.class).info(successMsg);
        } catch (Exception ex) {
          // The leading %n puts the failure message on its own line in the log.
          String errorMsg = String.format("%nChangeset '%s' by '%s' failed to deploy " +
              "with 'jcl'. Please check the JCL logs or " +
              "use the --log-level flag for more information.",
            changeSet.getId(),
            changeSet.getAuthor());

          Scope.getCurrentScope().getLog(JclExecutor.class).severe(errorMsg);
          // The original exception is kept as the cause, so its detail travels with the
          // DatabaseException.
          throw new DatabaseException(ex);
        }
  }

}
