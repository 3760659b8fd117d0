/*
 * Base for changes that run an external command on a script named by the path attribute, resolved
 * through the changelog's resource accessor. openSqlStream finds exactly one matching resource
 * and, by default, expands changelog parameters into it; the raw-SQL, checksum and subclass paths
 * all read the script through it. Encoding falls back to Liquibase's output encoding when none is
 * set. It also sets the working directory, a timeout fallback, an error-stream reader that drains
 * fully and a cleanup hook for runs where the change is only shown.
 */
package com.dradedex.liquibase.ext.appdba.command;

import com.dradedex.liquibase.ext.appdba.RawSqlProvider;
import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

import liquibase.change.CheckSum;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.configuration.GlobalConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.Scope;
import liquibase.logging.Logger;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;
import org.apache.commons.io.IOUtils;

/**
 * Base change for running an external shell command on a script file
 * referenced by the "path" attribute.
 */
public class ExecuteShellCommandChangeAppDBA extends ExecuteShellCommandChange implements RawSqlProvider {

    /**
     * Line cap applied by getRawSql for report output.
     */
    public static final int MAX_SQL_LINES_FOR_REPORTS = 500;

    protected static Pattern DATABASE_URL_PATTERN = Pattern.compile(".*?//(.*?):(\\d+)(;.*)?");

    private Logger lbLog = Scope.getCurrentScope().getLog(ExecuteShellCommandChangeAppDBA.class);

    private String path;
    private String encoding;
    private String schemaName;
    private Boolean disableSqlParser;

    /**
     * Marked required for every database, so Liquibase validation flags a missing path.
     */
    @DatabaseChangeProperty(requiredForDatabase = "all")
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @DatabaseChangeProperty
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @DatabaseChangeProperty
    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @DatabaseChangeProperty
    public Boolean isDisableSqlParser() {
        return disableSqlParser;
    }

    public void setDisableSqlParser(Boolean disableSqlParser) {
        this.disableSqlParser = disableSqlParser;
    }

    /**
     * Returns an input stream for the SQL file pointed to by the "path" attribute.
     *
     * @return the stream to the file
     * @throws IOException if any error occurs
     */
    protected InputStream openSqlStream() throws IOException {
        return openSqlStream(true);
    }

    protected InputStream openSqlStream(boolean expandProperties) throws IOException {
        String path = getPath();
        // A null path returns null instead of throwing; callers then pass that null stream on.
        if (path == null) {
            return null;
        }
        ResourceAccessor resourceAccessor = getResourceAccessor();

        List<Resource> sqlFile = resourceAccessor.getAll(getPath());
        // The path must resolve to exactly one resource: none or several both raise an exception
        // naming the changeset.
        if ((sqlFile == null) || (sqlFile.size() == 0)) {
            throw new UnexpectedLiquibaseException("Could not find '" + getPath() + "' referenced in changeset " +
                getChangeSet().toString(false));
        }
        if (sqlFile.size() > 1) {
            throw new UnexpectedLiquibaseException("Found multiple files named '" + getPath()
                + "' referenced in changeset "
                + getChangeSet().toString(false));
        }

        InputStream inputStream = sqlFile.get(0).openInputStream();
        InputStream expandedInputStream;

        if (expandProperties) {
            expandedInputStream = expandPropertiesForInputStream(inputStream);
            // The expanded copy is fully in memory, so the original resource stream can be closed
            // straight away.
            IOUtils.closeQuietly(inputStream);
        } else {
            expandedInputStream = inputStream;
        }

        return expandedInputStream;
    }

    private ByteArrayInputStream expandPropertiesForInputStream(InputStream inputStream) throws IOException {
        String rawSql = getStringFromInputStream(inputStream);

        ChangeSet changeSet = getChangeSet();
        ChangeLogParameters changeLogParameters = changeSet.getChangeLogParameters();
        // Substitutes the changeset's changelog parameters into the whole script text before it is
        // re-encoded.
        String expanded = changeLogParameters.expandExpressions(rawSql, changeSet.getChangeLog());

        ByteArrayInputStream bis = new ByteArrayInputStream(expanded.getBytes(determineEncoding()));
        return bis;
    }

    protected String determineDefaultSchemaName(Database database) {
        // An empty schemaName is treated like null and falls back.
        if ((schemaName != null) && !schemaName.isEmpty()) {
            return schemaName;
        } else {
            // fall back to the database's default catalog name
            return database.getDefaultCatalogName();
        }
    }

    @Override
    public String getRawSql() {
        // limited to MAX_SQL_LINES_FOR_REPORTS lines
        return buildRawSqlLimited();
    }

    /**
     * When the change is only shown (update-sql), removes what createFinalCommandArray wrote.
     */
    @Override
    public SqlStatement[] generateStatements(Database database) {
        SqlStatement[] statements = super.generateStatements(database);
        // When the change is only shown and not executed, the subclass hook runs after the
        // superclass has generated its statements.
        if (!shouldExecuteChange(database)) {
            nonExecutedCleanup();
        }
        return statements;
    }

    /**
     * Empty by default; subclasses override it to remove files written while preparing the
     * command.
     */
    protected void nonExecutedCleanup() {
    }

    @Override
    public RawSqlStatement getRawSqlStatement() {
        String sql = buildRawSql();
        boolean sqlIsNotEmpty = !sql.isEmpty();
        boolean hasTerminator = sql.trim().endsWith(";");
        // Example: text ending in "...;\n" gets no extra delimiter, while "SELECT 1" gets ";"
        // appended as the delimiter.
        String endDelimiter = (sqlIsNotEmpty && hasTerminator) ? "" : ";";
        return new RawSqlStatement(sql, endDelimiter);
    }

    private String buildRawSql() {
        StringBuilder rawSql = new StringBuilder();
        // The script is wrapped in a leading and trailing newline; the limited variant below does
        // the same.
        rawSql.append("\n");

        InputStream inputStream = null;

        try {
            inputStream = openSqlStream();
            rawSql.append(getStringFromInputStream(inputStream));
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        rawSql.append("\n");

        return rawSql.toString();
    }

    private String buildRawSqlLimited() {
        StringBuilder rawSql = new StringBuilder();
        rawSql.append("\n");

        InputStream inputStream = null;

        try {
            inputStream = openSqlStream();
            rawSql.append(getStringFromInputStreamLimited(inputStream));
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        rawSql.append("\n");

        return rawSql.toString();
    }

    protected String getStringFromInputStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            String encoding = determineEncoding();
            // Reads in 1024-character chunks until read returns -1, so the whole stream is decoded
            // regardless of line structure.
            int bufferSize = 1024;
            char[] buffer = new char[bufferSize];
            StringBuilder out = new StringBuilder();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            while (true) {
                int rsz = bufferedReader.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
            sb.append(out.toString());
        } finally {
            IOUtils.closeQuietly(bufferedReader);
        }

        return sb.toString();
    }

    protected String getStringFromInputStreamLimited(InputStream inputStream) throws IOException {
        StringBuilder out = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            String encoding = determineEncoding();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            int lineNumber = 0;

            // Stops at MAX_SQL_LINES_FOR_REPORTS lines or as soon as the reader reports no more
            // ready input; each line is rejoined with the platform line separator.
            while (bufferedReader.ready() && lineNumber < MAX_SQL_LINES_FOR_REPORTS) {
                lineNumber++;
                out.append(bufferedReader.readLine()).append(System.lineSeparator());
            }
        } finally {
            IOUtils.closeQuietly(bufferedReader);
        }

        return out.toString();
    }

    private String determineEncoding() {
        // Same fallback as in ClpplusChange.createProcessBuilder, which keeps the read and write
        // encodings in step.
        String encoding = getEncoding();
        if (encoding == null) {
            encoding = LiquibaseConfiguration.getInstance().getConfiguration(GlobalConfiguration.class).getOutputEncoding();
        }
        return encoding;
    }

    @Override
    public CheckSum generateCheckSum() {
        if (path == null) {
            return null;
        }

        InputStream stream = null;
        try {
            // The checksum covers the expanded text, so changing a changelog parameter used in the
            // script changes the checksum; true asks CheckSum to standardise line endings first.
            stream = openSqlStream();

            return CheckSum.compute(stream, true);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    lbLog.debug("Error closing stream", e);
                }
            }
        }
    }

    protected File calcWorkingDirectory() {
        final String resourcesDir = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getResourcesDirectory();
        if (resourcesDir != null) {
            // Example: resources directory "/res" and path "scripts/a.sql" give "/res/scripts";
            // null lets the process inherit the JVM's current directory.
            return new File(resourcesDir + File.separator + getPath()).getParentFile();
        } else {
            return null;
        }
    }

    /**
     * The host's gobbler reads through its own buffer on its own thread, and its finish() does not
     * wait for that thread, so output it has read but not yet written was lost (e.g. an SP2 line the
     * sqlplus change looks for). This one reads the stream to its end on its thread and finish()
     * waits for it.
     */
    @Override
    protected StreamGobbler createErrorGobbler(InputStream processStream, OutputStream outputStream) {
        return new StreamGobbler(processStream, outputStream, Thread.currentThread()) {
            @Override
            public void run() {
                try {
                    // Copies until the process stream ends, so nothing read from the error stream
                    // is left unwritten.
                    copy(processStream, outputStream);
                } catch (IOException e) {
                    lbLog.warning(e.getMessage());
                }
            }

            @Override
            public void finish() {
                try {
                    join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see the interruption
                    // after finish returns.
                    Thread.currentThread().interrupt();
                }
            }
        };
    }

    @Override
    protected long getTimeoutInMillis() {
        final long timeout = super.getTimeoutInMillis();
        // A positive superclass timeout wins; otherwise the configured value is read as seconds,
        // e.g. 600 becomes 600000 milliseconds.
        return timeout > 0L ? timeout : (1000L * (LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getScriptExecutionTimeout()));
    }

    @Override
    public String toString() {
        // Uses getCommandString, so subclasses that mask it (such as ClpplusChange hiding the
        // password) also mask this text.
        return "external process '" + getCommandString() + "'";
    }
}
