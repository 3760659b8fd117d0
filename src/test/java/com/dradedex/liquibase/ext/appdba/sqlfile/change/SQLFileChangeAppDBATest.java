/*
 * Runs a Liquibase update on a local PostgreSQL database whose default schema is appdba_sqlfile,
 * then checks that the changelog's table ended up in appdba_sqlfile_target instead of the default
 * schema.
 */
package com.dradedex.liquibase.ext.appdba.sqlfile.change;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;

class SQLFileChangeAppDBATest {

    @Test
    void sqlFileWithSchemaNameCreatesItsTableInThatSchema() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:5432/test";
        try (Connection c = DriverManager.getConnection(url, "postgres", "")) {
            // Dropping both schemas with CASCADE and creating them again gives each run empty
            // schemas, whatever an earlier run left behind.
            c.createStatement().execute("DROP SCHEMA IF EXISTS appdba_sqlfile CASCADE; CREATE SCHEMA appdba_sqlfile;"
                    + "DROP SCHEMA IF EXISTS appdba_sqlfile_target CASCADE; CREATE SCHEMA appdba_sqlfile_target");
            new CommandScope("update").addArgumentValue("url", url).addArgumentValue("username", "postgres")
                    .addArgumentValue("defaultSchemaName", "appdba_sqlfile")
                    .addArgumentValue("changelogFile", "appdba/sqlfile/changelog.xml").execute();
            // next() is true only if information_schema lists the table under the target schema,
            // so a table created in the default schema would fail the check.
            assertTrue(c.createStatement().executeQuery("SELECT 1 FROM information_schema.tables WHERE "
                    + "table_schema = 'appdba_sqlfile_target' AND table_name = 'appdba_sqlfile_t'").next());
        }
    }
}
