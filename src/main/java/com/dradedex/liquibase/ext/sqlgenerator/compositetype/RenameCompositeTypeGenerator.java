/*
 * Generates "ALTER TYPE old RENAME TO new" for a composite type on PostgreSQL. validate needs both
 * the old and the new type name. The old name is qualified with the catalog and schema so the
 * right type is found. The new name is escaped alone because RENAME TO accepts only an unqualified
 * name. The renamed type therefore stays in the same schema, for example s.t renamed to u becomes
 * s.u.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class RenameCompositeTypeGenerator extends AbstractSqlGenerator<RenameCompositeTypeStatement> {

    @Override
    public boolean supports(RenameCompositeTypeStatement statement, Database database) {
        return (database instanceof PostgresDatabase);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(RenameCompositeTypeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("oldTypeName", statement.getOldTypeName());
        validationErrors.checkRequiredField("newTypeName", statement.getNewTypeName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(RenameCompositeTypeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeStatement> sqlGeneratorChain) {
        return new Sql[] {
            new UnparsedSql(String.format("ALTER TYPE %s RENAME TO %s",
                database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getOldTypeName(),
                    CompositeType.class), database.escapeObjectName(statement.getNewTypeName(), CompositeType.class)))
        };
    }
}
