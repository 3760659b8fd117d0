/*
 * Runs JCL jobs through stored procedures on the Liquibase database's JDBC connection. submit
 * clears SYSIBM.JOB_JCL, inserts the job's lines numbered from 1, then calls
 * SYSPROC.ADMIN_JOB_SUBMIT and wraps the returned job ID and the job name taken from the first
 * card in a JclJob. retrieveOutput calls SYSPROC.ADMIN_JOB_FETCH for a job ID and turns each
 * returned row into a JclJobOutput. Both methods treat return code JOB_ERROR as failure and share
 * the one connection held from construction.
 */
package com.dradedex.liquibase.ext.tools.jcl;

import com.dradedex.liquibase.ext.tools.NativeExecutorRunner;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;

/**
 * Submits JCL jobs and fetches their output through the DB2 admin stored procedures over JDBC.
 */
public class JclJobWorker extends NativeExecutorRunner {
  /**
   * These names read the procedures' output parameters and the fetch result set's columns by name
   * rather than by position.
   */
  public static final String RETURN_CODE = "RETURN_CODE";
  public static final String MSG = "MSG";
  public static final String JOB_ID = "JOB_ID";
  public static final String ROWNUM = "ROWNUM";
  public static final String TEXT = "TEXT";
  public static final String STMT = "STMT";

  /**
   * Only this return code raises an exception; any other code is accepted.
   */
  public static final int JOB_ERROR = 12;
  private final Connection connection;

  public Connection getConnection() {
    return connection;
  }

  public JclJobWorker(Database database) {
    DatabaseConnection jdbcConnection = database.getConnection();
    // The cast requires a JDBC-backed connection; any other DatabaseConnection fails here with
    // ClassCastException.
    this.connection = ((JdbcConnection)jdbcConnection).getWrappedConnection();
  }

  public JclJob submit(Iterable<String> linesJCL, String username, String password) throws Exception {
    boolean saveAutoCommit = connection.getAutoCommit();
    try {
      try (Statement deleteStatement = connection.createStatement()) {
        try (PreparedStatement insertStatement = connection.prepareStatement("INSERT INTO SYSIBM.JOB_JCL VALUES (?, ?)")) {
          try (CallableStatement callStatement = connection.prepareCall("CALL SYSPROC.ADMIN_JOB_SUBMIT (?, ?, ?, ?, ?)")) {
            // With autocommit off, the delete, the inserts and the submit call run as one
            // transaction.
            connection.setAutoCommit(false);

            // Clear any rows left in SYSIBM.JOB_JCL before loading this job
            deleteStatement.executeUpdate("DELETE FROM SYSIBM.JOB_JCL");

            return submitJob(linesJCL, username, password, insertStatement, callStatement);
          }
        }
      }
    } catch (Exception e) {
      if (saveAutoCommit) {
        try {
          connection.rollback();
        } catch (SQLException rollbackException) {
          e.addSuppressed(rollbackException);
        }
      }
      throw e;
    } finally {
      // Restoring autocommit to true while a transaction is open commits it under JDBC rules, so
      // on success the loaded JCL rows are committed here.
      connection.setAutoCommit(saveAutoCommit);
    }
  }

  private JclJob submitJob(Iterable<String> linesJCL, String username, String password, PreparedStatement insertStatement, CallableStatement callStatement) throws SQLException {
    //Insert JCL statement into SYSIBM.JOB_JCL
    String jobName = null;
    // Line numbers go into the first column and rise by one per JCL line, so the rows keep the
    // job's line order.
    int lineNumber = 1;

    for (String lineJCL : linesJCL) {
      // Only the first line is parsed: "//MYJOB JOB (ACCT)" splits on spaces to "//MYJOB", giving
      // job name "MYJOB". An empty line list inserts nothing, leaves the name null and still calls
      // the submit procedure.
      if (jobName == null) {
        String parts[] = lineJCL.split(" ");
        if (!parts[0].startsWith("//")) {
          throw new RuntimeException("Invalid JCL job card '" + lineJCL + "'");
        }
        jobName = parts[0].replace("//", "");
      }
      insertStatement.setInt(1, lineNumber++);
      insertStatement.setString(2, lineJCL);
      int numRows = insertStatement.executeUpdate();
      if (numRows == 0) {
        throw new RuntimeException("Unable to insert JCL statement '" + lineJCL + "' in SYSIBM.JOB_JCL");
      }
    }

    //Run the Z/OS JCL admin job submit stored procedure
    //This will submit and run the jcl statements on the Z/OS system
    callStatement.setString(1, username);
    callStatement.setString(2, password);
    // Parameters 3 to 5 are outputs, read back below by name as JOB_ID, RETURN_CODE and MSG.
    callStatement.registerOutParameter(3, Types.CHAR);
    callStatement.registerOutParameter(4, Types.INTEGER);
    callStatement.registerOutParameter(5, Types.VARCHAR);
    callStatement.executeUpdate();

    int returnCode = callStatement.getInt(RETURN_CODE);
    String returnMessage = callStatement.getString(MSG);
    if (returnCode == JOB_ERROR) {
      throw new RuntimeException(returnMessage);
    }

    // The job ID is read only after the return code check passes.
    String jobID = callStatement.getString(JOB_ID);

    return new JclJob(this, jobID, jobName);
  }

  public List<JclJobOutput> retrieveOutput(String id, String username, String password) throws Exception {
    List<JclJobOutput> jobOutput = new ArrayList<>();
    try (CallableStatement callStatement = connection.prepareCall("CALL SYSPROC.ADMIN_JOB_FETCH (?, ?, ?, ?, ?)")) {
      callStatement.setString(1, username);
      callStatement.setString(2, password);
      callStatement.setString(3, id);
      callStatement.registerOutParameter(4, Types.INTEGER);
      callStatement.registerOutParameter(5, Types.VARCHAR);
      //This even though is a stored procedure returns a result set
      ResultSet result = callStatement.executeQuery();
      //Pull the return code and return message before anything else
      int returnCode = callStatement.getInt(RETURN_CODE);
      // The return code is checked before any row is read, so a failed fetch yields no partial
      // output.
      String returnMessage = callStatement.getString(MSG);
      if (returnCode == JOB_ERROR) {
        throw new Exception(returnMessage);
      }
      //Loop over the output
      while (result.next()) {
        // Rows are added in the order the procedure returns them; no rows gives an empty list.
        JclJobOutput jclJobOutput = new JclJobOutput(result.getInt(ROWNUM), result.getString(TEXT));
        jobOutput.add(jclJobOutput);
      }
    }
    return jobOutput;
  }

  @Override
  public String getIntegrationDisplayName() { return "jcl"; }
}
