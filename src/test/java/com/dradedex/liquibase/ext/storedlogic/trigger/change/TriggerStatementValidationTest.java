package com.dradedex.liquibase.ext.storedlogic.trigger.change;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the trigger SQL generators check before they write SQL that names a table.
 */
class TriggerStatementValidationTest {

    @Test
    void tableAndScopeRules() throws Exception {
        Database mssql = DatabaseFactory.getInstance().openDatabase("offline:mssql", null, null, null, new ClassLoaderResourceAccessor());
        Database postgres = DatabaseFactory.getInstance().openDatabase("offline:postgresql", null, null, null, new ClassLoaderResourceAccessor());

        assertEquals("[tableName is required if scope is TABLE or not set]", errors(new DisableTriggerStatement(null, "dbo", "trg", null, "table"), mssql));
        assertEquals("[Cannot specify tableName and scope != TABLE]", errors(new DisableTriggerStatement(null, "dbo", "trg", "t", "CATALOG"), mssql));
        assertEquals("[]", errors(new DisableTriggerStatement(null, null, "trg", null, "CATALOG"), mssql));
        assertEquals("[tableName is required]", errors(new DropTriggerStatement(null, "s", "trg", null, null), postgres));
        assertEquals("[Invalid dropTrigger scope NOW. Possible values: CASCADE , RESTRICT , tableName is required]",
                errors(new DropTriggerStatement(null, "s", "trg", null, "NOW"), postgres));
    }

    private static String errors(SqlStatement statement, Database database) {
        return SqlGeneratorFactory.getInstance().validate(statement, database).getErrorMessages().toString();
    }
}
