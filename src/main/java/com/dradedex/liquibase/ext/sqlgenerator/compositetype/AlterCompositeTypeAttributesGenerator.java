/*
 * Generates one PostgreSQL ALTER TYPE statement that adds, alters and drops attributes of a
 * composite type in a single command. Liquibase calls validate first, which needs the type name
 * and at least one non-empty attribute list. generateSql then writes every ADD clause, then every
 * ALTER clause, then every DROP clause, in that order, separated by commas. Each group is skipped
 * when its list is null or empty. For example, add a int, alter b to text and drop c give "ALTER
 * TYPE t ADD ATTRIBUTE a int, ALTER ATTRIBUTE b SET DATA TYPE text, DROP ATTRIBUTE c", with names
 * escaped by the database.
 */
package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;
import com.dradedex.liquibase.ext.statement.compositetype.AlterCompositeTypeAttributesStatement;

import java.util.Iterator;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

import org.apache.commons.lang3.StringUtils;

public class AlterCompositeTypeAttributesGenerator extends AbstractSqlGenerator<AlterCompositeTypeAttributesStatement> {

    /**
     * Limits this generator to PostgreSQL connections, so other databases never receive this ALTER
     * TYPE syntax.
     */
    @Override
    public boolean supports(AlterCompositeTypeAttributesStatement statement, Database database) {
        return database instanceof PostgresDatabase;
    }

    /**
     * Database priority lets Liquibase choose this generator ahead of any default-priority
     * generator for the same statement.
     */
    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(AlterCompositeTypeAttributesStatement statement, Database database, SqlGeneratorChain<AlterCompositeTypeAttributesStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        validationErrors.checkRequiredField("typeName", statement.getName());

        // A null list counts as empty. With all three lists empty, generateSql would emit only
        // "ALTER TYPE name" with no action.
        if ((statement.getAddAttributes() == null || statement.getAddAttributes().isEmpty())
            && (statement.getAlterAttributes() == null || statement.getAlterAttributes().isEmpty())
            && (statement.getDropAttributes() == null || statement.getDropAttributes().isEmpty())) {
            validationErrors.addError("You must specify at least one attribute");
        }
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(AlterCompositeTypeAttributesStatement statement, Database database, SqlGeneratorChain<AlterCompositeTypeAttributesStatement> sqlGeneratorChain) {
        // These flags are computed once and reused both to pick the clauses and to decide where
        // the commas between groups go.
        final boolean addPresent = (statement.getAddAttributes() != null && !statement.getAddAttributes().isEmpty());
        final boolean alterPresent = (statement.getAlterAttributes() != null && !statement.getAlterAttributes().isEmpty());
        final boolean dropPresent = (statement.getDropAttributes() != null && !statement.getDropAttributes().isEmpty());

        StringBuilder builder = new StringBuilder();

        // The type name is qualified with the statement's catalog and schema and escaped as a
        // composite type.
        builder.append("ALTER TYPE ").append(database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), CompositeType.class));

        if (addPresent) {
            Iterator<AddDataTypeAttribute> addIterator = statement.getAddAttributes().iterator();
            while (addIterator.hasNext()) {
                AddDataTypeAttribute addAttr = addIterator.next();

                // The attribute type is appended verbatim, so it must already be valid SQL type
                // text.
                builder.append(" ADD ATTRIBUTE ").append(database.escapeObjectName(addAttr.getName(), DataTypeAttribute.class)).append(" ").append(addAttr.getType());
                // A non-empty collation is wrapped in double quotes but is not otherwise escaped.
                if (StringUtils.isNotEmpty(addAttr.getCollation())) {
                    builder.append(" COLLATE \"").append(addAttr.getCollation()).append("\"");
                }
                // A non-empty onCreate value is appended as raw text after a space.
                if (StringUtils.isNotEmpty(addAttr.getOnCreate())) {
                    builder.append(" ").append(addAttr.getOnCreate());
                }
                // The comma goes only between items, so the last ADD clause has none; the comma
                // between groups is added separately below.
                if (addIterator.hasNext()) {
                    builder.append(",");
                }
            }
        }

        // This joins the last ADD clause to the first ALTER clause only when both groups are
        // present.
        if (addPresent && alterPresent) {
            builder.append(",");
        }

        if (alterPresent) {
            Iterator<AlterDataTypeAttribute> alterIterator = statement.getAlterAttributes().iterator();
            while (alterIterator.hasNext()) {
                AlterDataTypeAttribute alterAttr = alterIterator.next();

                builder.append(" ALTER ATTRIBUTE ").append(database.escapeObjectName(alterAttr.getName(), DataTypeAttribute.class)).append(" SET DATA TYPE ").append(alterAttr.getNewType());
                if (StringUtils.isNotEmpty(alterAttr.getCollation())) {
                    builder.append(" COLLATE \"").append(alterAttr.getCollation()).append("\"");
                }
                if (StringUtils.isNotEmpty(alterAttr.getOnUpdate())) {
                    builder.append(" ").append(alterAttr.getOnUpdate());
                }
                if (alterIterator.hasNext()) {
                    builder.append(",");
                }
            }
        }

        // The DROP group needs a leading comma if either earlier group was written. With only
        // drops, the first DROP follows the type name directly.
        if ((addPresent || alterPresent) && dropPresent) {
            builder.append(",");
        }

        if (dropPresent) {
            Iterator<DropDataTypeAttribute> dropIterator = statement.getDropAttributes().iterator();
            while (dropIterator.hasNext()) {
                DropDataTypeAttribute dropAttr = dropIterator.next();

                builder.append(" DROP ATTRIBUTE ");
                // IF EXISTS is placed before the attribute name, as ALTER TYPE requires.
                if (dropAttr.isIfExists()) {
                    builder.append("IF EXISTS ");
                }
                builder.append(database.escapeObjectName(dropAttr.getName(), DataTypeAttribute.class));
                if (StringUtils.isNotEmpty(dropAttr.getOnDelete())) {
                    builder.append(" ").append(dropAttr.getOnDelete());
                }
                if (dropIterator.hasNext()) {
                    builder.append(",");
                }
            }
        }

        // All clauses form one statement, so they run as a single ALTER TYPE command.
        return new Sql[] { new UnparsedSql(builder.toString()) };
    }
}
