package com.dradedex.liquibase.ext.storedlogic.precondition;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.PreconditionFailedException;
import liquibase.precondition.PreconditionFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ObjectExistsPreconditionTest {

    @Test
    void passesForExistingObjectsAndFailsForMissingOnes() throws Exception {
        Database database = DatabaseFactory.getInstance().openDatabase("jdbc:postgresql://127.0.0.1:5432/test", "postgres", null, null, new ClassLoaderResourceAccessor());
        try {
            Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            connection.createStatement().execute(new String(getClass().getClassLoader().getResourceAsStream("storedlogic/pg-checks.sql").readAllBytes(), StandardCharsets.UTF_8));
            connection.commit();

            assertDoesNotThrow(() -> precondition("table", "storedlogic_line", null).check(database, null, null, null));
            assertDoesNotThrow(() -> precondition("checkConstraint", "storedlogic_n_pos", "storedlogic_line").check(database, null, null, null));
            assertThrows(PreconditionFailedException.class, () -> precondition("checkConstraint", "storedlogic_qty_pos", "storedlogic_order").check(database, null, null, null));
            assertThrows(PreconditionFailedException.class, () -> precondition("view", "storedlogic_line", null).check(database, null, null, null));
            assertDoesNotThrow(() -> precondition("column", "n", "storedlogic_line").check(database, null, null, null));
            assertThrows(PreconditionFailedException.class, () -> precondition("column", "qty", "storedlogic_line").check(database, null, null, null));
            // a licensed type is not looked up without a licence
            assertThrows(PreconditionFailedException.class, () -> precondition("trigger", "storedlogic_line_trg", null).check(database, null, null, null));
            assertTrue(precondition("nosuchtype", "x", null).validate(database).hasErrors());
        } finally {
            database.close();
        }
    }

    private static ObjectExistsPrecondition precondition(String type, String name, String table) {
        ObjectExistsPrecondition precondition = (ObjectExistsPrecondition) PreconditionFactory.getInstance().create("objectExists");
        precondition.setObjectType(type);
        precondition.setObjectName(name);
        precondition.setSchemaName("storedlogic_cc_b");
        precondition.setTableName(table);
        return precondition;
    }
}
