/*
 * Runs an external SQL file like the base sqlFile change, but on Oracle, DB2 and Postgres-family
 * databases it can wrap the file's statements between a command that switches the session to
 * schemaName and one that switches back to the connection's default schema. It also reports the
 * run's output from a log file named after the SQL file, found in the sqlFile log directory from
 * the AppDBA configuration. getCommandOutputFile builds that path, and getCommandOutput,
 * getCommandOutputFilename and getNumberOfLines all start from it, yielding null or 0 when no log
 * directory is configured or the directory does not exist.
 */
package com.dradedex.liquibase.ext.appdba.sqlfile.change;

import com.dradedex.liquibase.ext.appdba.CommandOutputGenerator;
import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.util.CommandOutputUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.SQLFileChange;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.core.Schema;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends SQLFileChange to run the SQL file in a given default schema and to expose its command output.
 *
 */
@DatabaseChange(name="sqlFile", description = "The 'sqlFile' tag allows you to specify any sql statements and have it stored external in a file. It is useful for complex changes that are not supported through LiquiBase's automated refactoring tags such as stored procedures.\n" +
        "\n" +
        "The sqlFile refactoring finds the file by searching in the following order:\n" +
        "\n" +
        "The file is searched for in the classpath. This can be manually set and by default the liquibase startup script adds the current directory when run.\n" +
        "The file is searched for using the file attribute as a file name. This allows absolute paths to be used or relative paths to the working directory to be used.\n" +
        "The 'sqlFile' tag can also support multiline statements in the same file. Statements can either be split using a ; at the end of the last line of the SQL or a go on its own on the line between the statements can be used.Multiline SQL statements are also supported and only a ; or go statement will finish a statement, a new line is not enough. Files containing a single statement do not need to use a ; or go.\n" +
        "\n" +
        "The sql file can also contain comments of either of the following formats:\n" +
        "\n" +
        "A multiline comment that starts with /* and ends with */.\n" +
        "A single line comment starting with <space>--<space> and finishing at the end of the line",
        priority = 100)
public class SQLFileChangeAppDBA extends SQLFileChange implements CommandOutputGenerator {

    // Inserted as written, unescaped, into the schema-switch command, while the reset command
    // escapes the default schema name; null or empty disables the wrapping and drops the schema
    // line from the confirmation message.
    private String schemaName;
    private Boolean disableSqlParser;

    @DatabaseChangeProperty(description = "The default schema name(s) for the SQL", exampleValue = "SCHEMA1")
    public String getSchemaName() {
        return this.schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @DatabaseChangeProperty
    public Boolean isDisableSqlParser() {
        return this.disableSqlParser;
    }

    public void setDisableSqlParser(Boolean disableSqlParser) {
        this.disableSqlParser = disableSqlParser;
    }

    /**
     * The <code>getConfirmationMessage</code> flags the default schema as a well as the sql file to be executed.
     * {@inheritDoc}
     */
    @Override
    public String getConfirmationMessage() {
        // With schema APP and path db/init.sql the message is "Schema for SQL execution: APP", a
        // platform line separator from %n, then "SQL in file db/init.sql executed".
        StringBuilder builder = new StringBuilder();
        if (schemaName != null && !schemaName.isEmpty()) {
            String message = String.format("Schema for SQL execution: %s%n", schemaName);
            builder.append(message);
        }
        String message = String.format("SQL in file %s executed", getPath());
        builder.append(message);
        return builder.toString();
    }

    /**
     * The <code>generateStatements</code> prepends a command to set the current schema and appends one to reset it,
     * based on the database being used. If a schema name is not set, the statements are returned unchanged.
     * {@inheritDoc}
     */
    @Override
    @DatabaseChangeProperty(isChangeProperty = false)
    public SqlStatement[] generateStatements(Database database) {
        // The parent reads and splits the file; the schema commands are added around whatever
        // statements it returns.
        SqlStatement[] sqlStatements = super.generateStatements(database);
        // instanceof also admits subclasses, so EnterpriseDB, which the Postgres branch below
        // tests for, passes this check; every other database gets the parent's statements
        // untouched.
        if ( !(database instanceof OracleDatabase) && !(database instanceof AbstractDb2Database) &&
                !(database instanceof PostgresDatabase) )
            return sqlStatements;

        // Returning early on an empty list avoids emitting a switch and a reset with nothing
        // between them.
        if ( schemaName == null || schemaName.isEmpty() || sqlStatements.length == 0)
            return sqlStatements;

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // reject the inserts below.
        List<SqlStatement> returnStatements = new ArrayList<SqlStatement>(Arrays.asList(sqlStatements));

        String alterString = null;
        String resetString = null;
        // The reset target is the database object's default schema name, escaped per platform; for
        // example Oracle with schemaName APP emits ALTER SESSION SET CURRENT_SCHEMA=APP first and
        // the same command with the escaped default schema last.
        String defaultSchema = database.getDefaultSchemaName();
        if ( database instanceof OracleDatabase ) {
            alterString = String.format("ALTER SESSION SET CURRENT_SCHEMA=%s", schemaName);
            resetString = String.format("ALTER SESSION SET CURRENT_SCHEMA=%s", database.escapeObjectName(defaultSchema, Schema.class));
        } else if ( database instanceof AbstractDb2Database ) {
            alterString = String.format("SET CURRENT SCHEMA %s", schemaName);
            resetString = String.format("SET CURRENT SCHEMA %s", database.escapeObjectName(defaultSchema, Schema.class));
        } else if ( database instanceof PostgresDatabase ) {
            // EnterpriseDB is tested inside the Postgres branch because it is a Postgres subclass
            // and takes the ALTER SESSION form instead of plain SET.
            if ( database instanceof EnterpriseDBDatabase ) {
                alterString = String.format("ALTER SESSION SET SEARCH_PATH=%s", schemaName);
                resetString = String.format("ALTER SESSION SET SEARCH_PATH=%s", database.escapeObjectName(defaultSchema, Schema.class));
            } else {
                alterString = String.format("SET SEARCH_PATH=%s", schemaName);
                resetString = String.format("SET SEARCH_PATH=%s", database.escapeObjectName(defaultSchema, Schema.class));
            }
        }

        // The type check above guarantees that one branch assigned both strings, so this guard
        // holds whenever execution reaches it.
        if ( alterString != null ) {
            // add alter statement at beginning
            SqlStatement sqlStatement = new RawSqlStatement(alterString);
            // add reset statement at end
            SqlStatement endSqlStatement = new RawSqlStatement(resetString);
            // The switch goes at index 0 so it precedes the file's first statement, and the reset
            // goes last so later changes on the same session run against the default schema again.
            returnStatements.add(0, sqlStatement);
            returnStatements.add(endSqlStatement);
        }

        return returnStatements.toArray(new RawSqlStatement[returnStatements.size()]);

    }

    /**
     * Returns sqlFile change output content
     *
     * @return String
     */
    @Override
    public String getCommandOutput() {
        // null is returned both when no log directory is configured and when the log file does not
        // exist yet.
        String commandOutput = null;
        File commandOutputFile = getCommandOutputFile();
        if (commandOutputFile != null) {
            if (commandOutputFile.exists()) {
                commandOutput = CommandOutputUtil.readCommandOutput(commandOutputFile);
            }
        }
        return commandOutput;
    }

    /**
     * Returns sqlFile change output file name
     *
     * @return String
     */
    public String getCommandOutputFilename() {
        String sqlFileLogFileName = null;
        File commandOutputFile = getCommandOutputFile();
        if (commandOutputFile != null) {
            if (commandOutputFile.exists()) {
                sqlFileLogFileName = commandOutputFile.getName();
            }
        }
        return sqlFileLogFileName;
    }

    /**
     * Returns sqlFile change output file
     *
     * @return File
     */
    public File getCommandOutputFile() {
        File sqlFileLogFilePath = null;
        String sqlFileLogFileDir = LiquibaseConfiguration.getInstance().
                getConfiguration(AppDBAConfiguration.class).getSqlFileLogFileDir();
        if (StringUtils.isNotEmpty(sqlFileLogFileDir) && new File(sqlFileLogFileDir).exists()) {
            String sqlFilePath = getPath();
            // Both regexes are greedy, cutting through the last '/' and then the last '\', so
            // sql/v1\init.sql becomes init.sql and the log is init.sql.log; SQL files with the
            // same base name in different folders therefore map to one log path.
            String normalizedSqlFilePath = sqlFilePath.replaceFirst(".*/", "").replaceFirst(".*\\\\", "");
            sqlFileLogFilePath = new File(sqlFileLogFileDir, normalizedSqlFilePath + ".log");
        }
        return sqlFileLogFilePath;
    }

    /**
     * Returns number of lines in log/output file
     *
     * @return long
     */
    public long getNumberOfLines() {
        // Only a missing path gives 0 here; an existing path is handed to the line counter even if
        // the log file was never written.
        if (getCommandOutputFile() != null) {
            return CommandOutputUtil.countNumberOfLines(getCommandOutputFile());
        } else {
            return 0;
        }
    }

}
