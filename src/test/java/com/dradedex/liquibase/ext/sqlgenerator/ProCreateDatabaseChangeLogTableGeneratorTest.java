/*
 * Tests a MySQL changelog-table generator that adds a composite primary key when
 * MySqlConfiguration.ENABLE_PRIMARY_KEY is true. Through the factory, its priority of -1 leaves
 * another generator in charge, which writes no key even with the setting on. Called directly, it
 * supports MySQL but not MariaDB and adds the key only inside a Scope that sets the flag.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.MySqlConfiguration;

import java.util.Map;

import liquibase.Scope;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProCreateDatabaseChangeLogTableGeneratorTest {

    private static final CreateDatabaseChangeLogTableStatement STATEMENT = new CreateDatabaseChangeLogTableStatement();

    @Test
    void theLicenseCheckRefusesSoTheHostTableHasNoPrimaryKey() throws Exception {
        ProCreateDatabaseChangeLogTableGenerator generator = new ProCreateDatabaseChangeLogTableGenerator();
        // -1 is below the default generator priority, so the factory call below picks a different
        // generator.
        assertEquals(-1, generator.getPriority());
        Scope.child(Map.of(MySqlConfiguration.ENABLE_PRIMARY_KEY.getKey(), true), () ->
                assertFalse(SqlGeneratorFactory.getInstance().generateSql(STATEMENT, new MySQLDatabase())[0].toSql().contains("PRIMARY KEY")));
    }

    @Test
    void behindTheCheckMySqlGetsTheCompositeKeyInTheOriginalColumnOrder() throws Exception {
        ProCreateDatabaseChangeLogTableGenerator generator = new ProCreateDatabaseChangeLogTableGenerator();
        assertTrue(generator.supports(STATEMENT, new MySQLDatabase()));
        assertFalse(generator.supports(STATEMENT, new MariaDBDatabase()));

        // Without the setting in scope, the direct call writes no key either.
        assertFalse(generator.generateSql(STATEMENT, new MySQLDatabase(), null)[0].toSql().contains("PRIMARY KEY"));
        Scope.child(Map.of(MySqlConfiguration.ENABLE_PRIMARY_KEY.getKey(), true), () -> {
            String sql = generator.generateSql(STATEMENT, new MySQLDatabase(), null)[0].toSql();
            // ID, AUTHOR and FILENAME lead the column list, and the key names them in that same
            // order.
            assertTrue(sql.contains("(ID VARCHAR(255) NOT NULL, AUTHOR VARCHAR(255) NOT NULL, FILENAME VARCHAR(255) NOT NULL, DATEEXECUTED"), sql);
            assertTrue(sql.contains("CONSTRAINT DATABASECHANGELOG_PK PRIMARY KEY (ID, AUTHOR, FILENAME)"), sql);
        });
    }
}
