/*
 * Checks the SQL that reads DATABASECHANGELOGHISTORY. Only verbose=false cuts the long text
 * columns to 501 characters with the database's substring function, while null or true selects
 * them whole.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import liquibase.database.Database;
import liquibase.database.core.H2Database;
import liquibase.database.core.OracleDatabase;
import liquibase.sqlgenerator.SqlGeneratorFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelectFromDatabaseChangeLogHistoryGeneratorTest {

    /**
     * verbose is a Boolean, so null can be tested apart from false.
     */
    private static String sql(Boolean verbose, Database database) {
        return SqlGeneratorFactory.getInstance().generateSql(new SelectFromDatabaseChangeLogHistoryStatement(verbose), database)[0].toSql();
    }

    @Test
    void onlyAnExplicitNonVerboseSelectCutsTheVerboseColumns() {
        String h2 = sql(false, new H2Database());
        assertTrue(h2.startsWith("SELECT ID, AUTHOR, FILENAME, COMMAND, INTERNAL_COMMAND, SUBSTRING(ARGUMENTS, 1, 501) AS ARGUMENTS, OUTCOME"), h2);
        assertTrue(h2.contains("SUBSTRING(EXECUTEDSQL, 1, 501) AS EXECUTEDSQL") && h2.contains("SUBSTRING(EXTENSIONS, 1, 501) AS EXTENSIONS"), h2);
        assertTrue(h2.endsWith(" FROM DATABASECHANGELOGHISTORY"), h2);
        // Splitting on 'SUBSTRING(' gives one more piece than there are matches, so 3 means only
        // ARGUMENTS, EXECUTEDSQL and EXTENSIONS are cut.
        assertEquals(3, h2.split("SUBSTRING\\(").length - 1);

        // Oracle gets SUBSTR where H2 gets SUBSTRING.
        assertTrue(sql(false, new OracleDatabase()).contains("SUBSTR(ARGUMENTS, 1, 501) AS ARGUMENTS"));
        assertFalse(sql(null, new H2Database()).contains("SUBSTRING"));
        assertFalse(sql(true, new H2Database()).contains("SUBSTRING"));
    }
}
