package com.dradedex.liquibase.ext.storedlogic.function.change;

import java.util.Arrays;
import java.util.stream.Collectors;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * createFunction's SQL for the databases that don't run here (update-sql can't show it: the
 * change's validate refuses without a licence, which is checked first).
 */
class CreateFunctionChangeTest {

    @Test
    void sqlOfCreateFunctionBehindTheLicenceCheck() throws Exception {
        Database mssql = DatabaseFactory.getInstance().openDatabase("offline:mssql", null, null, null, new ClassLoaderResourceAccessor());
        Database oracle = DatabaseFactory.getInstance().openDatabase("offline:oracle", null, null, null, new ClassLoaderResourceAccessor());
        CreateFunctionChange change = new CreateFunctionChange();
        change.setFunctionName("storedlogic_f");
        change.setFunctionBody("CREATE FUNCTION storedlogic_f() RETURNS int AS BEGIN RETURN 'x' END");
        assertTrue(change.validate(oracle).getErrorMessages().get(0).contains("requires a valid Liquibase Pro license"));

        change.setReplaceIfExists(true);
        assertEquals("if object_id('dbo.storedlogic_f') is null exec ('CREATE FUNCTION storedlogic_f() RETURNS int AS BEGIN RETURN ''x'' END') "
                + "else exec ('ALTER FUNCTION storedlogic_f() RETURNS int AS BEGIN RETURN ''x'' END')", sql(change, mssql));

        change.setReplaceIfExists(null);
        change.setFunctionBody("CREATE OR REPLACE FUNCTION storedlogic_f RETURN NUMBER IS BEGIN RETURN 1; END;\n/");
        assertEquals("CREATE OR REPLACE FUNCTION storedlogic_f RETURN NUMBER IS BEGIN RETURN 1; END;", sql(change, oracle));
    }

    private static String sql(CreateFunctionChange change, Database database) {
        Sql[] sql = SqlGeneratorFactory.getInstance().generateSql(change.generateStatements(database), database);
        return Arrays.stream(sql).map(Sql::toSql).collect(Collectors.joining("\n"));
    }
}
