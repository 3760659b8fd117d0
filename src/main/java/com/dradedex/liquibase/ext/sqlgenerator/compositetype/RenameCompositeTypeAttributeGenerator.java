package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.RenameCompositeTypeAttributeStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;

/**
 * Generates "ALTER TYPE name RENAME ATTRIBUTE old TO new" on PostgreSQL, optionally followed by a
 * raw trailing clause. validate needs the type name and both attribute names. generateSql
 * qualifies the type with the catalog and schema, and escapes each attribute name on its own,
 * without qualification.
 */
public class RenameCompositeTypeAttributeGenerator extends AbstractSqlGenerator<RenameCompositeTypeAttributeStatement> {

    @Override
    public boolean supports(RenameCompositeTypeAttributeStatement statement, Database database) {
        return (database instanceof PostgresDatabase);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(RenameCompositeTypeAttributeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeAttributeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getTypeName());
        validationErrors.checkRequiredField("oldAttributeName", statement.getOldAttributeName());
        validationErrors.checkRequiredField("newAttributeName", statement.getNewAttributeName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(RenameCompositeTypeAttributeStatement statement, Database database, SqlGeneratorChain<RenameCompositeTypeAttributeStatement> sqlGeneratorChain) {
        // The fourth %s is either empty or a space followed by onUpdate. For example, onUpdate
        // "CASCADE" gives "ALTER TYPE s.t RENAME ATTRIBUTE a TO b CASCADE". A null onUpdate ends
        // the statement after the new name.
        String sql = String.format("ALTER TYPE %s RENAME ATTRIBUTE %s TO %s%s",
                database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTypeName(),
                        CompositeType.class),
                database.escapeObjectName(statement.getOldAttributeName(), DatabaseObject.class),
                database.escapeObjectName(statement.getNewAttributeName(), DatabaseObject.class),
                (statement.getOnUpdate() != null ? " "+statement.getOnUpdate() : ""));

        return new Sql[] { new UnparsedSql(sql) };
    }
}
