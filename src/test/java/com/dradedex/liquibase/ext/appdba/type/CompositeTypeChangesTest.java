/*
 * Applies history/composite-types.xml to a local PostgreSQL database one change set at a time with
 * updateCount, then applies the rest with update. After each step it reads the composite type's
 * attributes from the catalog. The type first appears in history_junit, then as history_addr in
 * history_junit2 with changed attributes, and finally is gone.
 */
package com.dradedex.liquibase.ext.appdba.type;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import liquibase.command.CommandScope;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CompositeTypeChangesTest {

    /**
     * The user is carried in the URL, so both DriverManager and the update command connect without
     * separate credentials.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

    /**
     * Runs before and after each test so both schemas start empty and nothing is left behind;
     * CASCADE also removes any type the changelog created.
     */
    @BeforeEach
    @AfterEach
    void dropSchemas() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            statement.execute("DROP SCHEMA IF EXISTS history_junit CASCADE");
            statement.execute("DROP SCHEMA IF EXISTS history_junit2 CASCADE");
            statement.execute("CREATE SCHEMA history_junit");
            statement.execute("CREATE SCHEMA history_junit2");
        }
    }

    /**
     * count is passed only when it is non-null, so updateCount with 1 applies the next pending
     * change set and update applies all that remain; history_junit is the default schema.
     */
    private static void update(String command, Integer count) throws Exception {
        CommandScope scope = new CommandScope(command).addArgumentValue("url", URL)
                .addArgumentValue("defaultSchemaName", "history_junit")
                .addArgumentValue("changelogFile", "history/composite-types.xml");
        if (count != null) {
            scope.addArgumentValue("count", count);
        }
        scope.execute();
    }

    /**
     * Returns the type's attributes as name-and-type pairs in attribute order, joined by commas.
     * When no type matches the schema-qualified name, string_agg gets no input and the single row
     * it returns holds null.
     */
    private static String attributes(String type) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL);
             ResultSet resultSet = connection.createStatement().executeQuery(
                     "SELECT string_agg(a.attname || ' ' || format_type(a.atttypid, a.atttypmod), ', ' ORDER BY a.attnum) FROM pg_type t"
                             + " JOIN pg_namespace n ON n.oid = t.typnamespace LEFT JOIN pg_attribute a ON a.attrelid = t.typrelid AND NOT a.attisdropped"
                             + " WHERE n.nspname || '.' || t.typname = '" + type + "'")) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    @Test
    void aChangelogCreatesAltersAndDropsACompositeType() throws Exception {
        // After the first change set the type exists in history_junit with two attributes in
        // declaration order.
        update("updateCount", 1);
        assertEquals("street character varying(100), city text", attributes("history_junit.history_address"));

        update("updateCount", 1);
        assertEquals(null, attributes("history_junit.history_addr"));
        assertEquals("street_line character varying(100), zip integer", attributes("history_junit2.history_addr"));

        // update with no count applies the remaining change sets, after which the type no longer
        // exists.
        update("update", null);
        assertEquals(null, attributes("history_junit2.history_addr"));
    }
}
