package com.dradedex.liquibase.ext.tools.jcl;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.logging.Logger;

/**
 * Submits a changeset's JCL text as one job over the database connection and logs the job's
 * output. A job interface error (return code 12) fails the changeset with the interface's message.
 */
public class JclRunner {

  private final ChangeSet changeSet;
  private final String sourceJcl;

  public JclRunner(ChangeSet changeSet, String sourceJcl) {
    this.changeSet = changeSet;
    this.sourceJcl = sourceJcl;
  }

  public void executeCommand(Database database) throws Exception {
    // The job runs under the connection's user; the password is the one the calling program set
    // on the database, as for the other native tools.
    String username = database.getConnection().getConnectionUserName();
    String password = (String) ((AbstractJdbcDatabase) database).get("databasePassword");
    JclJobWorker worker = new JclJobWorker(database);
    JclJob job = worker.submit(sourceJcl.strip().lines().toList(), username, password);

    Logger log = Scope.getCurrentScope().getLog(JclRunner.class);
    log.info(String.format("Changeset '%s' submitted JCL job %s as %s", changeSet.getId(), job.name(), job.id()));
    for (JclJobOutput output : job.fetchOutput(username, password)) {
      log.info(output.text());
    }
  }
}
