/*
 * Checks how the DATABASECHANGELOGLOCK table is created on Db2z. With no placement settings, the
 * factory produces one plain CREATE TABLE. With the database and tablespace properties set in a
 * child Scope, a direct call to the generator throws UnexpectedLiquibaseException with a licence
 * message.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.database.core.ProDb2zConfiguration;

import java.util.Map;

import liquibase.Scope;
import liquibase.database.core.Db2zDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.core.CreateDatabaseChangeLogLockTableStatement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProDb2zCreateDatabaseChangeLogLockTableGeneratorTest {

    @Test
    void withoutSettingsTheLockTableGetsTheDefaultPlacement() {
        // Through the factory with no settings there is exactly one statement, with no database or
        // tablespace clause.
        Sql[] sql = SqlGeneratorFactory.getInstance().generateSql(new CreateDatabaseChangeLogLockTableStatement(), new Db2zDatabase());
        assertEquals(1, sql.length);
        assertEquals("CREATE TABLE DATABASECHANGELOGLOCK (ID INTEGER NOT NULL, LOCKED SMALLINT NOT NULL, LOCKGRANTED TIMESTAMP, LOCKEDBY VARCHAR(255), PRIMARY KEY (ID))", sql[0].toSql());
    }

    @Test
    void aPlacementSettingMeetsTheRefusingLicenseCheck() throws Exception {
        Scope.child(Map.of(ProDb2zConfiguration.CHANGELOG_TABLES_DATABASE.getKey(), "HISTDB",
                ProDb2zConfiguration.CHANGELOG_TABLES_TABLESPACE.getKey(), "HISTTS"), () -> {
            // Both properties exist only inside Scope.child, so no other test sees them; the
            // generator is called directly, not through the factory.
            UnexpectedLiquibaseException e = assertThrows(UnexpectedLiquibaseException.class, () -> new ProDb2zCreateDatabaseChangeLogLockTableGenerator()
                    .generateSql(new CreateDatabaseChangeLogLockTableStatement(), new Db2zDatabase(), null));
            // startsWith allows further text after the fixed start of the message.
            assertTrue(e.getMessage().startsWith("Using DB2z tracking table customization properties requires a valid Liquibase Pro license"), e.getMessage());
        });
    }
}
