/*
 * Replaces Liquibase's core change-log table generator for MySQL (but not MariaDB), and only while
 * a valid license is present. When the MySQL primary-key setting is on, it takes the parent's
 * create-table statement and re-adds ID, AUTHOR and FILENAME as not-null columns sharing one
 * composite primary-key constraint. It then restores the column order the parent produced; with
 * the setting off, the parent's statement is returned as is.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.MySqlConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.sqlgenerator.core.CreateDatabaseChangeLogTableGenerator;
import liquibase.statement.NotNullConstraint;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;
import liquibase.statement.core.CreateTableStatement;

public class ProCreateDatabaseChangeLogTableGenerator extends CreateDatabaseChangeLogTableGenerator {

    private static final String COMPOSITE_PK_CONSTRAINT_NAME = "DATABASECHANGELOG_PK";
    /**
     * Column names that form the composite key; they are removed from, and then re-added to, the
     * parent's column list.
     */
    private static final List<String> PK_COLUMNS_LIST = Arrays.asList("ID", "AUTHOR", "FILENAME");

    @Override
    public int getPriority() {
        // One above the parent's priority, so this generator wins whenever the license is valid;
        // -1 otherwise, so it drops behind the parent.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return super.getPriority() + 1;
        }

        return -1;
    }

    @Override
    public boolean supports(CreateDatabaseChangeLogTableStatement statement, Database database) {
        // MariaDB is excluded explicitly because a MariaDB database also passes the MySQL
        // instanceof test.
        return database instanceof MySQLDatabase && !(database instanceof MariaDBDatabase);
    }

    @Override
    protected CreateTableStatement getCreateTableStatement(final Database database) {
        if (MySqlConfiguration.ENABLE_PRIMARY_KEY.getCurrentValue()) {
            final CreateTableStatement createTableStatement = super.getCreateTableStatement(database);

            final String charTypeName = getCharTypeName(database);

            // A copy of the original column order is taken before removal, since the list is then
            // edited in place.
            final List<String> initialColumns = new ArrayList<>(createTableStatement.getColumns());
            // After removal, addPrimaryKeyColumn appends the three columns at the end of the list.
            createTableStatement.getColumns().removeAll(PK_COLUMNS_LIST);

            // Column sizes come from the parent's size getters, and the shared constraint name
            // makes the three columns one composite key.
            createTableStatement
                    .addPrimaryKeyColumn(
                            "ID",
                            DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + getIdColumnSize() + ")", database),
                            null,
                            COMPOSITE_PK_CONSTRAINT_NAME,
                            null,
                            new NotNullConstraint())
                    .addPrimaryKeyColumn(
                            "AUTHOR",
                            DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + getAuthorColumnSize() + ")", database),
                            null,
                            COMPOSITE_PK_CONSTRAINT_NAME,
                            null,
                            new NotNullConstraint())
                    .addPrimaryKeyColumn(
                            "FILENAME",
                            DataTypeFactory.getInstance().fromDescription(charTypeName + "(" + getFilenameColumnSize() + ")", database),
                            null,
                            COMPOSITE_PK_CONSTRAINT_NAME,
                            null,
                            new NotNullConstraint());

            // the primary key columns were appended at the end; restore the original column order
            for (int i = 0; i < initialColumns.size(); i++) {
                // Three names were removed and three re-added, so the size is unchanged. Example:
                // [ID, AUTHOR, FILENAME, DATEEXECUTED] becomes [DATEEXECUTED, ID, AUTHOR,
                // FILENAME], and copying the saved names back by position restores [ID, AUTHOR,
                // FILENAME, DATEEXECUTED].
                createTableStatement.getColumns().set(i, initialColumns.get(i));
            }

            return createTableStatement;
        }

        return super.getCreateTableStatement(database);
    }
}
