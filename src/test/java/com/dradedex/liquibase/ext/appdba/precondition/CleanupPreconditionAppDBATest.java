package com.dradedex.liquibase.ext.appdba.precondition;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;

class CleanupPreconditionAppDBATest {

    private static void update(String name) throws Exception {
        new CommandScope("update").addArgumentValue("url", "jdbc:h2:mem:appdba_cleanup_" + name + ";DB_CLOSE_DELAY=-1")
                .addArgumentValue("username", "sa").addArgumentValue("password", "")
                .addArgumentValue("changelogFile", "appdba/cleanup/" + name + ".xml").execute();
    }

    @Test
    void passesOnlyWhenTheOriginalChangeSetHasRun() throws Exception {
        update("ran");

        Exception ignored = assertThrows(Exception.class, () -> update("ignored"));
        assertTrue(ignored.getMessage().contains("Original Change Set is marked as ignored and has not been run."
                + " [origFileName: t.sql, origFilePath: db/app, version: -3]"), ignored.getMessage());

        Exception missing = assertThrows(Exception.class, () -> update("missing"));
        assertTrue(missing.getMessage().contains("Original Change Set not found! [origFileName: t.sql, origFilePath: db/other, version: -3]"),
                missing.getMessage());
    }
}
