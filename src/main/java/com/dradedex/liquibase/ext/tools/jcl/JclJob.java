package com.dradedex.liquibase.ext.tools.jcl;

import java.util.List;

/**
 * A submitted JCL job: its id from the job interface and its name from the job card.
 */
public record JclJob(JclJobWorker worker, String id, String name) {

  public List<JclJobOutput> fetchOutput(String username, String password) throws Exception {
    return worker.retrieveOutput(id, username, password);
  }
}
