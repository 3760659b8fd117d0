package com.dradedex.liquibase.ext.appdba.psql.change;

import com.dradedex.liquibase.ext.appdba.CommandOutputGenerator;
import com.dradedex.liquibase.ext.appdba.command.ExecuteShellCommandChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.util.CommandOutputUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.configuration.GlobalConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.Scope;
import liquibase.logging.Logger;
import org.apache.commons.io.IOUtils;
import liquibase.util.StringUtil;
import org.apache.commons.lang3.SystemUtils;

@DatabaseChange(
        name = "psql",
        description = "Executes script using psql tool",
        priority = 101
)
public class PsqlChange extends ExecuteShellCommandChangeAppDBA implements CommandOutputGenerator {

    /**
     * Configuration key names used only in the validation messages; the values themselves come
     * from AppDBAConfiguration.
     */
    public static final String SPOOL_KEY_PROP = "dradedex.liquibase.appdba.psql.spool";
    public static final String CLIENT_KEY_PROP = "dradedex.liquibase.appdba.psql.client";
    /**
     * Key under which a ready-made psql connection URL may be stored on the database object;
     * connectionUrl(Database) prefers it over the JDBC URL.
     */
    public static final String PSQL_CONNECTION_STRING_KEY = "psqlConnectionString";

    public static final String PSQL_CLIENT = "psql";
    public static final String PSQL_CLIENT_WIN = PSQL_CLIENT + ".exe";

    private GlobalConfiguration globalConfig = LiquibaseConfiguration.getInstance().getConfiguration(GlobalConfiguration.class);
    private AppDBAConfiguration appdbaConfig = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);

    private Logger lbLog = Scope.getCurrentScope().getLog(PsqlChange.class);

    /**
     * Script file that the wrapped SQL is written to; it is null until outFile() first runs, and
     * it is then reused for the change's lifetime.
     */
    private File outFile;
    private Boolean enableRollbackOnError;
    /**
     * Spool file for the process output; it is null until spoolFile() first runs, so getSpoolFile
     * and getNumberOfLines see null before that.
     */
    private File spoolFile;

    @Override
    public ValidationErrors validate(Database database) {
        // Errors are collected rather than thrown, so one validation run reports every missing
        // setting at once.
        final ValidationErrors errors = super.validate(database);
        if (appdbaConfig.getPostgresClientPath() == null) {
            errors.addError(CLIENT_KEY_PROP + " is not set, cannot run <psql> change type.");
        }
        if (appdbaConfig.getPostgresSpool() == null) {
            errors.addError(SPOOL_KEY_PROP + " is not set, cannot run <psql> change type.");
        }
        if (getPath() == null) {
            errors.addError("path is required");
        }
        return errors;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase;
    }

    public String getExecutable() {
        // Both fallback branches return the bare client name, so the operating system's PATH
        // lookup finds psql whenever the configured directory or the file in it is missing.
        String client = getExecutableName();
        File postgresDir = getPostgresDir();
        if (postgresDir != null && postgresDir.exists()) {
            File f = new File(postgresDir, client);
            if (f.exists()) {
                return f.getAbsolutePath();
            } else {
                lbLog.warning(String.format("Failed to find psql executable in %s. Relying on PATH.", postgresDir));
                return client;
            }
        } else {
            lbLog.warning(String.format("Failed to find psql executable in %s. Relying on PATH.", postgresDir));
            return client;
        }
    }

    /**
     * Gives "psql.exe" on Windows and "psql" elsewhere; it is static, so the name does not depend
     * on configuration.
     */
    public static String getExecutableName() {
        String client = PSQL_CLIENT;
        if (SystemUtils.IS_OS_WINDOWS) {
            client = PSQL_CLIENT_WIN;
        }
        return client;
    }

    private File getExecutableFile() {
        File psqlExec = new File(getExecutable());
        // When the client directory lacks psql, the bare name is left to the PATH lookup.
        if (psqlExec.isAbsolute() && !psqlExec.canExecute()) {
            throw new UnexpectedLiquibaseException("The file '" + psqlExec + "' is not executable.");
        }
        return psqlExec;
    }

    /**
     * Write the passed in psql content, wrapped with psql settings,
     * to the temporary script file and build the process.
     */
    @Override
    protected ProcessBuilder createProcessBuilder(Database database) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        OutputStreamWriter fileWriter = null;
        try {
            // The encoding falls back to the global output encoding and is used both to read the
            // script and to write the wrapped copy, so the two files share one charset.
            inputStream = openSqlStream();
            String encoding = getEncoding();
            if (encoding == null) {
                encoding = globalConfig.getOutputEncoding();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            fileWriter = new OutputStreamWriter(new FileOutputStream(outFile()), Charset.forName(encoding).newEncoder());
            List<String> lines = new ArrayList<>();
            String line;
            // Reading line by line and rewriting each line with "\n" gives the script file Unix
            // line endings whatever the source used.
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }

            String defaultSchemaName = determineDefaultSchemaName(database);
            // Example: with enableRollbackOnError true the wrapped script gets "\set
            // ON_ERROR_ROLLBACK on"; with false or null it gets "\set ON_ERROR_STOP on".
            String onErrorStrategy = (enableRollbackOnError != null && enableRollbackOnError) ? "ROLLBACK" : "STOP";
            final List<String> content = wrapScript(lines, defaultSchemaName, onErrorStrategy);
            for (final String statement : content) {
                fileWriter.write(statement);
                fileWriter.write("\n");
            }
        } catch (final IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            // The readers and the writer are closed here, so the script file is complete before
            // the process builder is created below.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(bufferedReader);
            IOUtils.closeQuietly(fileWriter);
        }

        // The working directory is set after the inherited builder is made, so
        // calcWorkingDirectory's fallback to the client directory takes effect.
        final ProcessBuilder processBuilder = super.createProcessBuilder(database);
        processBuilder.directory(calcWorkingDirectory());
        return processBuilder;
    }

    /**
     * Example: schema "app" with strategy "stop" gives "\set ECHO all", "\set ON_ERROR_STOP on",
     * "SET SEARCH_PATH TO 'app';" and then the script lines. An empty strategy or schema drops its
     * line.
     */
    public static List<String> wrapScript(List<String> scriptContent, String schemaName, String onErrorStrategy) {
        List<String> result = new ArrayList<>();
        result.add("\\set ECHO all");
        if (StringUtil.isNotEmpty(onErrorStrategy)) {
            result.add(String.format("\\set ON_ERROR_%s on", onErrorStrategy.toUpperCase()));
        }
        if (StringUtil.isNotEmpty(schemaName)) {
            result.add(String.format("SET SEARCH_PATH TO '%s';", schemaName));
        }
        result.addAll(scriptContent);
        return result;
    }

    /**
     * Get the schemaName that this change should run against.
     *
     * @param database
     * @return either the getSchemaName property or the default schema.
     */
    @Override
    protected String determineDefaultSchemaName(Database database) {
        String schemaName = getSchemaName();
        if (schemaName != null && !schemaName.isEmpty()) {
            return schemaName;
        }

        // The cast relies on supports() limiting this change to PostgresDatabase.
        PostgresDatabase postgresDatabase = (PostgresDatabase) database;
        return postgresDatabase.getDefaultSchemaName();
    }

    @Override
    protected String getCommandString() {
        return StringUtil.join(
                finalCommandArray, " "
        ).replaceFirst("(.*?)//(.*?):.*?@", "$1//$2:*****@");
    }

    @Override
    protected List<String> createFinalCommandArray(Database database) {
        String connectionUrl = connectionUrl(database);
        File psqlExec = getExecutableFile();
        // The argument list is wrapped read-only before it is handed to psqlExecutionCommand,
        // which only copies it.
        List<String> args = Collections.unmodifiableList(getArgs());

        try {
            return psqlExecutionCommand(
                    psqlExec.getPath(), args, outFile().getCanonicalPath(), connectionUrl
            );
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }
    }

    /**
     * Construct a psql execution command.
     *
     * @param client        executable name or path of psql.
     * @param args          optional args to psql client.
     * @param script        path to the psql script to run.
     * @param connectionUrl database connection URL to run against.
     * @return a command that can be ProcessBuildered
     */
    public static List<String> psqlExecutionCommand(String client, List<String> args, String script, String connectionUrl) {
        // Example: client "psql", args ["-q"] and script "/tmp/a.sql" give psql -q -X -w -f
        // /tmp/a.sql followed by the URL. Here -w means psql never prompts for a password, and the
        // URL comes last as the positional connection argument.
        List<String> command = new ArrayList<>();
        command.add(client);
        if (args != null) {
            command.addAll(args);
        }
        command.add("-X"); // psqlrc will not be loaded
        command.add("-w");
        command.add("-f");
        command.add(script);
        command.add(connectionUrl);
        return command;
    }

    /**
     * Construct a connection URL to a specific database.
     *
     * @param username unencoded
     * @param password unencoded
     * @param host     without trailing slash
     * @param port     number
     * @param database to connect to
     * @return url
     */
    public static String connectionUrl(String username, String password, String host, Integer port, String database) {
        // Default port 5432. URLEncoder uses form encoding, and its plus signs for spaces are then
        // replaced by %20, so "p@ss word" becomes "p%40ss%20word".
        // Host and database are inserted unencoded.
        port = (port != null) ? port : 5432;
        String usernameEncoded = URLEncoder.encode(username, StandardCharsets.UTF_8).replace("+", "%20");
        String passwordEncoded = URLEncoder.encode(password, StandardCharsets.UTF_8).replace("+", "%20");
        return String.format("postgresql://%s:%s@%s:%d/%s", usernameEncoded, passwordEncoded, host, port, database);
    }

    private String connectionUrl(Database database) {
        // A URL stored on the database under PSQL_CONNECTION_STRING_KEY wins. Otherwise it is
        // built from the JDBC connection, with the password from the psql.database.password setting.
        String connectionString = (String) ((AbstractJdbcDatabase) database).get(PSQL_CONNECTION_STRING_KEY);
        if (StringUtil.isNotEmpty(connectionString)) {
            return connectionString;
        }
        if (database.getConnection() != null && database.getConnection().getURL().startsWith("jdbc:postgresql:")) {
            URI uri = URI.create(database.getConnection().getURL().substring("jdbc:".length()));
            // A missing password setting becomes an empty string, so URLEncoder is never handed
            // null for it.
            String password = StringUtil.trimToEmpty(appdbaConfig.getPostgresDatabasePassword());
            return connectionUrl(database.getConnection().getConnectionUserName(), password, uri.getHost(),
                    uri.getPort() < 0 ? null : uri.getPort(), uri.getPath().substring(1));
        }

        throw new UnexpectedLiquibaseException("Failed to acquire database connection URL for psql.");
    }

    /**
     * Uses the inherited working directory, falling back to the postgres client directory.
     */
    @Override
    protected File calcWorkingDirectory() {
        File workingDirectory = super.calcWorkingDirectory();
        if (workingDirectory == null) {
            return getPostgresDir();
        } else {
            return workingDirectory;
        }
    }

    private File outFile() {
        if (outFile != null) {
            return outFile;
        }

        // When a temp path is configured, the same fixed file is written on every run. Otherwise a
        // new unique file is created in the system temp directory.
        String tempFilePath = appdbaConfig.getPostgresTempPath();
        if (tempFilePath == null) {
            try {
                outFile = File.createTempFile("liquibase-psql-", ".sql");
            } catch (IOException e) {
                throw new UnexpectedLiquibaseException(e);
            }
        } else {
            outFile = new File(tempFilePath);
        }

        File parentDir = outFile.getParentFile();
        if (parentDir != null) {
            // The parent directories are created so that a configured path in a directory that
            // does not exist yet can still be written.
            parentDir.mkdirs();
        }

        return outFile;
    }

    private File spoolFile() {
        if (spoolFile == null) {
            String spoolDir = appdbaConfig.getPostgresSpool();
            lbLog.debug("AppDBAConfiguration " + SPOOL_KEY_PROP + " is set to " + spoolDir);
            // The spool file is named after the script file and placed in the spool directory.
            spoolFile = new File(spoolDir, getPath().replaceFirst(".*/", "").replaceFirst(".*\\\\", "") + ".log");
            lbLog.debug("psql will spool to " + spoolFile);
        }
        return spoolFile;
    }

    private File getPostgresDir() {
        // The directory comes straight from the client path setting, whose absence validate
        // reports.
        return new File(appdbaConfig.getPostgresClientPath());
    }

    @Override
    protected void executeCommand(Database database) throws Exception {
        try {
            super.executeCommand(database);
        } finally {
            // The temporary script is kept when the keep flag is set, also when the inherited
            // execution throws.
            if (outFile != null && !appdbaConfig.getPostgresTempKeep() && !outFile.delete()) {
                lbLog.debug("Could not delete the file " + outFile.getPath());
            }
        }
    }

    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        // Each stream gets a section heading, and streams that are empty are left out, so the
        // spool can be empty.
        final StringBuilder spoolContent = new StringBuilder();
        if (StringUtil.isNotEmpty(infoStreamOut)) {
            spoolContent.append("stdout:\n").append(infoStreamOut).append("\n");
        }

        if (StringUtil.isNotEmpty(errorStreamOut)) {
            spoolContent.append("stderr:\n").append(errorStreamOut);
        }
        try {
            // getBytes uses the platform default charset, which can differ from the script
            // encoding.
            Files.write(spoolFile().toPath(), spoolContent.toString().getBytes());
        } catch (Exception e) {
            // A failed spool write is only logged, so the inherited result processing below still
            // runs and decides the outcome.
            lbLog.severe("Failed to persist spool " + spoolFile(), e);
        }

        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
    }

    @Override
    protected void nonExecutedCleanup() {
        super.nonExecutedCleanup();
        // outFile() resolves or creates the script file first, so the keep setting also decides
        // what happens to it when the change never ran.
        if (!appdbaConfig.getPostgresTempKeep() && !outFile().delete()) {
            lbLog.debug("Could not delete the file " + outFile.getPath());
        }
    }

    @Override
    public String toString() {
        return "psql change type";
    }

    @Override
    public String getCommandOutput() {
        // Reads from spoolFile(), which creates the spool path when it is not set yet.
        return CommandOutputUtil.readCommandOutput(spoolFile());
    }

    @Override
    public String getCommandOutputFilename() {
        // The name comes from the spool file, for example "init.sql.log".
        final File cmdOutFile = getCommandOutputFile();
        return cmdOutFile != null ? cmdOutFile.getName() : null;
    }

    @Override
    public File getCommandOutputFile() {
        return spoolFile();
    }

    @Override
    public long getNumberOfLines() {
        // Uses the field directly, so the count refers only to a spool file that has already been
        // resolved.
        return CommandOutputUtil.countNumberOfLines(spoolFile);
    }

    @DatabaseChangeProperty
    public Boolean getEnableRollbackOnError() {
        return enableRollbackOnError;
    }

    public void setEnableRollbackOnError(Boolean enableRollbackOnError) {
        this.enableRollbackOnError = enableRollbackOnError;
    }

    public File getSpoolFile() {
        return spoolFile;
    }
}
