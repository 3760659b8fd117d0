/*
 * Generates "ALTER TYPE name SET SCHEMA newSchema" to move a composite type between schemas on
 * PostgreSQL. validate needs the type name, the old schema and the new schema. generateSql
 * qualifies the type with the catalog and the old schema, because that is where the type lives
 * before the move. The new schema is escaped as a single schema name, for example moving t from s1
 * to s2 gives "ALTER TYPE s1.t SET SCHEMA s2" after escaping.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeSchemaStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.core.Schema;

public class ChangeCompositeTypeSchemaGenerator extends AbstractSqlGenerator<ChangeCompositeTypeSchemaStatement> {

    @Override
    public boolean supports(ChangeCompositeTypeSchemaStatement statement, Database database) {
        return (database instanceof PostgresDatabase);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(ChangeCompositeTypeSchemaStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeSchemaStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getTypeName());
        validationErrors.checkRequiredField("oldSchemaName", statement.getOldSchemaName());
        validationErrors.checkRequiredField("newSchemaName", statement.getNewSchemaName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(ChangeCompositeTypeSchemaStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeSchemaStatement> sqlGeneratorChain) {
        // SET SCHEMA takes a bare schema name, so no catalog qualifier is added here.
        String newSchemaName = database.escapeObjectName(statement.getNewSchemaName(), Schema.class);

        return new Sql[] {
            new UnparsedSql(String.format("ALTER TYPE %s SET SCHEMA %s",
                database.escapeObjectName(statement.getCatalogName(), statement.getOldSchemaName(), statement.getTypeName(),
                    Schema.class), newSchemaName
            ))
        };
    }
}
