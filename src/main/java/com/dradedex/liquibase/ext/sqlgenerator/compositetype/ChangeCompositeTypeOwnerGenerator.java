/*
 * Generates "ALTER TYPE name OWNER TO owner" for a composite type on PostgreSQL. validate needs
 * both the type name and the new owner, and generateSql depends on that because it calls
 * toUpperCase on the owner. Owner values that match one of the listed session-role keywords are
 * passed through unescaped. Any other owner is escaped as an identifier, so a keyword is never
 * treated as a quoted role name.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.ChangeCompositeTypeOwnerStatement;

import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.structure.DatabaseObject;

public class ChangeCompositeTypeOwnerGenerator extends AbstractSqlGenerator<ChangeCompositeTypeOwnerStatement> {

    /**
     * Keywords that name a role by function rather than by identifier; they must stay unquoted to
     * keep their meaning.
     */
    List<String> functions = Arrays.asList("CURRENT_ROLE", "CURRENT_USER", "SESSION_USER");

    @Override
    public boolean supports(ChangeCompositeTypeOwnerStatement statement, Database database) {
        return (database instanceof PostgresDatabase);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(ChangeCompositeTypeOwnerStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeOwnerStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getTypeName());
        validationErrors.checkRequiredField("newOwner", statement.getNewOwner());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(ChangeCompositeTypeOwnerStatement statement, Database database, SqlGeneratorChain<ChangeCompositeTypeOwnerStatement> sqlGeneratorChain) {
        // The match is case-insensitive, but the owner text is emitted in its original case. For
        // example, "current_user" matches and is written as given, while "app_owner" goes through
        // escapeObjectName.
        String newOwner = functions.contains(statement.getNewOwner().toUpperCase()) ?
            statement.getNewOwner() : database.escapeObjectName(statement.getNewOwner(), DatabaseObject.class);

        return new Sql[] {
            new UnparsedSql(String.format("ALTER TYPE %s OWNER TO %s",
                database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getTypeName(),
                    CompositeType.class),
                newOwner
            ))
        };
    }
}
