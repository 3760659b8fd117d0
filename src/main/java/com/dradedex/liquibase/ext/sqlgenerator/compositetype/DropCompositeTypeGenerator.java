/*
 * Generates "DROP TYPE [IF EXISTS] name [onDelete]" for a composite type on PostgreSQL. validate
 * needs only the type name. generateSql adds the optional IF EXISTS prefix and an optional
 * trailing clause, then qualifies the name with the catalog and schema.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

public class DropCompositeTypeGenerator extends AbstractSqlGenerator<DropCompositeTypeStatement> {

    @Override
    public boolean supports(DropCompositeTypeStatement statement, Database database) {
        return (database instanceof PostgresDatabase);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(DropCompositeTypeStatement statement, Database database, SqlGeneratorChain<DropCompositeTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(DropCompositeTypeStatement statement, Database database, SqlGeneratorChain<DropCompositeTypeStatement> sqlGeneratorChain) {
        StringBuilder builder = new StringBuilder();
        // ifExists is a Boolean, and null is treated as false, so IF EXISTS appears only when it
        // is explicitly true.
        boolean ifExists = (statement.getIfExists() != null && statement.getIfExists());
        // Any non-null onDelete value, even an empty one, is appended as raw text after a space.
        // For example, "CASCADE" gives "DROP TYPE s.t CASCADE".
        boolean onDelete = (statement.getOnDelete() != null);

        builder.append("DROP TYPE ").append((ifExists ? "IF EXISTS " : "")).append(database
                .escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(),
                CompositeType.class)).append((onDelete ? " " + statement.getOnDelete() : ""));
        return new Sql[] { new UnparsedSql(builder.toString()) };
    }
}
