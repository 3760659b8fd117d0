/*
 * Generates a single CREATE TYPE ... AS (...) statement that defines a PostgreSQL composite type
 * from an ordered attribute list. validate needs the type name and the attribute list. generateSql
 * then writes each attribute as its escaped name, its type text and an optional collation, in list
 * order, joined by ", ". For example, attributes a int and b text with collation x give "CREATE
 * TYPE t AS (a int, b text COLLATE "x")", with names escaped by the database.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;
import com.dradedex.liquibase.ext.statement.compositetype.CreateCompositeTypeStatement;

import java.util.Iterator;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

import org.apache.commons.lang3.StringUtils;

public class CreateCompositeTypeGenerator extends AbstractSqlGenerator<CreateCompositeTypeStatement> {

    @Override
    public boolean supports(CreateCompositeTypeStatement statement, Database database) {
        return (database instanceof PostgresDatabase);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(CreateCompositeTypeStatement statement, Database database, SqlGeneratorChain<CreateCompositeTypeStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getName());
        validationErrors.checkRequiredField("typeAttributes", statement.getTypeAttributes());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(CreateCompositeTypeStatement statement, Database database, SqlGeneratorChain<CreateCompositeTypeStatement> sqlGeneratorChain) {
        StringBuilder builder = new StringBuilder();
        // The type name is qualified with the statement's catalog and schema, so it is created in
        // the schema the statement names.
        builder.append("CREATE TYPE ").append(database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(),
                CompositeType.class)).append(" AS (");

        // The list order is the attribute order of the new type.
        Iterator<DataTypeAttribute> iterator = statement.getTypeAttributes().iterator();
        while (iterator.hasNext()) {
            DataTypeAttribute attr = iterator.next();
            // The type text is appended verbatim and is not checked here.
            builder.append(database.escapeObjectName(attr.getName(), DataTypeAttribute.class)).append(" ").append(attr.getType());
            // Only a non-empty collation adds a COLLATE clause. Its value is double-quoted but not
            // escaped.
            if (StringUtils.isNotEmpty(attr.getCollation())) {
                builder.append(" COLLATE \"").append(attr.getCollation()).append("\"");
            }
            // The separator goes only between attributes, so the closing parenthesis follows the
            // last one directly.
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return new Sql[] { new UnparsedSql(builder.toString()) };
    }
}
