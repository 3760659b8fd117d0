package com.dradedex.liquibase.ext.tools.jcl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.logging.core.BufferedLogService;
import org.junit.jupiter.api.Test;

class JclExecutorTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    @Test
    void updateSubmitsTheChangeSetAsAJobAndLogsItsOutput() throws Exception {
        // the job interface stand-in, installed as the mariadb client would run it
        String script = Files.readString(Path.of("stubs/sql/db2zos-job-interface.sql"));
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement statement = c.createStatement()) {
            for (String sql : script.replaceAll("(?m)^(--|DELIMITER).*$", "").split("\\$\\$")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
        BufferedLogService log = new BufferedLogService();
        Scope.child(Scope.Attr.logService.name(), log, () -> update("tools/jcl/job.sql"));
        String logged = log.getLogAsString(Level.INFO);
        assertTrue(logged.matches("(?s).*Changeset 'jcl-job' submitted JCL job APPJOB as JOB\\d{5}\n.*"
                + "\\Q//APPJOB   JOB (ACCT),'JCL TEST',CLASS=A\n\\E.*\\Q//STEP1    EXEC PGM=IEFBR14\n\\E.*"), logged);

        Exception failed = assertThrows(Exception.class, () -> update("tools/jcl/no-job-card.sql"));
        assertTrue(failed.getMessage().contains("Invalid JCL job card 'STEP1    EXEC PGM=IEFBR14'"), failed.getMessage());
    }

    private static void update(String changeLog) throws Exception {
        new CommandScope("update").addArgumentValue("url", URL).addArgumentValue("username", "root")
                .addArgumentValue("password", "").addArgumentValue("changelogFile", changeLog).execute();
    }
}
