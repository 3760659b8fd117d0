/*
 * Runs a changeset's SQL through the external sqlcmd tool for SQL Server. createFinalCommandArray
 * first loads settings, taking conf-file values and then configuration values that override them.
 * It then writes the SQL into a temporary run script through writeSql and builds the sqlcmd
 * argument list with the server, credentials, script path and flags. executeCommand stores that
 * list and hands execution to the parent runner. It turns a timeout into a warning plus a
 * LiquibaseException, and other failures into a DatabaseException whose message can come from the
 * sqlcmd log file. Fields such as outFile and logFile are set while the command is built and read
 * again when failures are handled, so createFinalCommandArray must run first.
 */
package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.SqlcmdConfiguration;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.util.NativeRunnerUtil;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.logging.Logger;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.util.FileUtil;
import liquibase.util.FilenameUtil;
import liquibase.util.StringUtil;

@LiquibaseService(skip = true)
public class SqlcmdRunner extends NativeExecutorRunner {

    /**
     * Run script written by writeSql and passed to sqlcmd with -i; writeSql leaves it unchanged
     * when there are no SQL strings, so while it is null no -i flag is added.
     */
    private File outFile = null;
    /**
     * Whether the run script is kept; starts false and can be replaced from the conf file or
     * configuration, and a null value later falls back to the TEMP_KEEP configuration value or its
     * default.
     */
    private Boolean keepTempFile = false;
    /**
     * Overwrite flag handed to the temp file creator in writeSql; a null value is replaced there
     * by TEMP_OVERWRITE's default.
     */
    private Boolean tempOverwrite = true;
    /**
     * Extra sqlcmd arguments from the liquibase.sqlcmd.args setting, appended after -b and -e;
     * each time that setting is read, it replaces the whole list.
     */
    private List<String> args = new ArrayList<>();
    private String tempName;
    private String tempPath;
    /**
     * File name for sqlcmd's :OUT directive; writeSql rewrites it with a changeset suffix, and
     * executeCommand reads the file at that name to build its failure message.
     */
    private String logFile;
    private String catalogName;
    /**
     * Timeout from the conf file or configuration; when non-null, handleTimeout validates it and
     * passes it to setTimeout, replacing the constructor's default.
     */
    private Integer timeout;
    /**
     * Explicit sqlcmd path; while null, the executable that NativeRunnerUtil finds for
     * EXECUTABLE_NAME is used.
     */
    private File sqlcmdExec;
    private static final String EXECUTABLE_NAME = "sqlcmd";

    public SqlcmdRunner(ChangeSet changeSet, Sql[] sqlStrings) {
        super(sqlStrings);
        this.changeSet = changeSet;
        // Default timeout of 1800, replaced in loadSqlcmdProperties only when a timeout is
        // configured.
        setTimeout("1800");
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    /**
     * Build the sqlcmd command line and write the SQL run script.
     */
    @Override
    protected List<String> createFinalCommandArray(Database database) {

        // Settings must be loaded before anything else, because writeSql and the flags below read
        // tempName, tempPath, logFile, catalogName, keepTempFile and args.
        loadSqlcmdProperties();

        // Create the command line
        List<String> commandArray = super.createFinalCommandArray(database);

        // A catalog set on this runner, through setCatalogName or configuration, wins over the
        // database's default catalog.
        final String useCatalogName =
                (getCatalogName() != null) ? getCatalogName() : database.getDefaultCatalogName();
        try {
            // The script gets no USE statement for Azure or when no catalog is known; Azure gets
            // the catalog through -d further down instead. The cast requires the database to be an
            // MSSQLDatabase.
            if ((useCatalogName == null) || ((MSSQLDatabase)database).isAzureDb()) {
                writeSql(null);
            }
            else {
                writeSql(useCatalogName);
            }
        }
        catch (Exception ioe) {
            // Any failure while writing the script, checked or not, is wrapped as an
            // UnexpectedLiquibaseException.
            throw new UnexpectedLiquibaseException(ioe);
        }

        // If the loaded settings left keepTempFile null, the current TEMP_KEEP value is read again
        // so the finally block in executeCommand has a value to test.
        if (keepTempFile == null) {
            keepTempFile = ((Boolean) SqlcmdConfiguration.TEMP_KEEP.getCurrentValue());
        }

        commandArray.add("-S");
        // Server address in the "tcp:host,port" form built by getDatabaseHostname from the JDBC
        // URL.
        commandArray.add(getDatabaseHostname(database));

        String userName = "";
        String password = "";
        DatabaseConnection connection = database.getConnection();
        // Credentials are taken only from a ProJdbcConnection; any other connection type leaves
        // both strings empty, which leads addCredentials to pass -E.
        if (connection instanceof ProJdbcConnection) {
            ProJdbcConnection proJdbcConnection = (ProJdbcConnection)connection;
            userName = proJdbcConnection.getUsername();
            // Falls back to the generic connection user name when the ProJdbcConnection has none.
            if (userName == null) {
                userName = connection.getConnectionUserName();
            }
            userName = StringUtil.trimToEmpty(userName);
            password = StringUtil.trimToEmpty(proJdbcConnection.getPassword());
            // Without a password the user name is cleared too, so addCredentials chooses -E rather
            // than passing -U without a usable -P.
            if (password.equals("")) {
                userName = "";
            }
        }

        addCredentials(commandArray, userName, password);

        // Azure needs the database named on the command line because its script carries no USE
        // statement.
        if (((MSSQLDatabase) database).isAzureDb()) {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).fine("database is AzureDB");
            commandArray.add("-d");
            commandArray.add(useCatalogName);
        }

        // Active Directory authentication in the JDBC URL adds -G alongside whatever credential
        // flags were added above.
        if (isActiveDirectoryAuthentication(database)) {
            commandArray.add("-G");
        }

        if (this.outFile != null) {
            commandArray.add("-i");
            commandArray.add(outFile.getAbsolutePath());
        }

        // Abort the batch on error
        commandArray.add("-b");
        // Echo input
        commandArray.add("-e");

        // Extra arguments are added last, after all built-in flags.
        if (!args.isEmpty()) {
            commandArray.addAll(Collections.unmodifiableList(args));
        }

        // Redact the password and username in the logs
        String commandLine = StringUtil.join(commandArray, " ");
        // Only the logged string is masked; the returned list keeps the real values. For example,
        // "X -S tcp:h,1433 -U sa -P pw -i run.sql -b -e" gives $1 "X", $2 "-S tcp:h,1433", $3
        // "sa", $4 "pw" and $5 "-i run.sql -b -e", and it is logged as "X -S tcp:h,1433 -U ******
        // -P ****** -i run.sql -b -e". With -E instead of -U and -P the pattern does not match and
        // the line is logged unchanged.
        commandLine = commandLine.replaceAll("^(.*?) (.*?) -U (.*?) -P (.*?) (.*)", "$1 $2 -U ****** -P ****** $5");
        // Display the command to be run
        Scope.getCurrentScope().getLog(this.getClass()).info("SQLCMD command:\n" + commandLine);
        return commandArray;
    }

    /**
     * Callers pass trimmed, non-null strings, so an absent value arrives as the empty string and
     * selects -E.
     */
    private void addCredentials(List<String> commandArray, String userName, String password) {
        // If we have both username and password, then assume that user is not interested in integratedSecurity
        if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(password)) {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).fine(
                    "database connection has both username and password. Adding -U and -P to commandArray.");
            commandArray.add("-U");
            commandArray.add(userName);
            commandArray.add("-P");
            commandArray.add(password);
        }
        else {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).fine(
                    "database connection is missing username and/or password. Assuming integratedSecurity.");
            commandArray.add("-E");
        }
    }

    @Override
    public void executeCommand(Database database) throws Exception {
        // The command array is rebuilt on every call, which also reloads settings and rewrites the
        // run script before the parent runner executes it.
        try {
            this.finalCommandArray = createFinalCommandArray(database);
            super.executeCommand(database);
        }
        catch (TimeoutException e) {
            try {
                // Waits ten seconds after a timeout before checking the result; an interrupt ends
                // the wait early and restores the thread's interrupt flag.
                Thread.sleep(10_000);
            }
            catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }

            // Test for the success/failure of the sqlcmd statements.
            processResult(0, null, null, database);

            // The check above passes return code 0 and null output, so only the parent runner's
            // check applies; if that check throws, its exception leaves this block before the
            // timeout message is built.
            String message = e.getMessage() + System.lineSeparator() +
                    System.lineSeparator() + "The sqlcmd executable failed to return a response within the configured " +
                    "timeout.\n" +
                    "Please check liquibase.sqlcmd.timeout specified in liquibase.sqlcmd.conf file, " +
                    "the LIQUIBASE_SQLCMD_TIMEOUT Environment variable, or other config locations.\n" +
                    "Learn more at https://docs.ralvizo.com/concepts/changelogs/attributes/use-sqlcmd-integration" +
                    ".html." + System.lineSeparator();
            // The timeout notice goes to both the user interface and the log, and then the
            // original TimeoutException is wrapped and thrown.
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).warning(message);

            throw new LiquibaseException(e);
        }
        catch (IllegalArgumentException iae) {
            // Rethrown unchanged so the general handler below does not turn it into a
            // DatabaseException.
            throw iae;
        }
        catch (Exception e) {
            // When the sqlcmd log file exists, its contents replace the exception message. A
            // relative file is looked up under tempPath, or java.io.tmpdir when that is unset.
            String tempDirectoryPath = tempPath;

            // The original exception's message is kept unless a log file is configured and exists.
            String message = e.getMessage();
            try {
                // logFile here holds the changeset-suffixed name that writeSql stored.
                if (logFile != null) {
                    if (tempDirectoryPath == null) {
                        tempDirectoryPath = System.getProperty("java.io.tmpdir");
                    }
                    // An absolute logFile is used as is; a relative one is resolved against the
                    // directory chosen above.
                    File file = ResourceUtil.isAbsolute(logFile) ? new File(logFile) : new File(tempDirectoryPath, logFile);
                    if (file.exists()) {
                        message = FileUtil.getContents(file);
                    }
                }
            }
            catch (Exception e1) {
                // A failure to read the log file is only logged, and the DatabaseException below
                // is still thrown with the original message.
                Scope.getCurrentScope().getLog(SqlcmdRunner.class).warning(
                        "Error reading logfile '" + new File(tempDirectoryPath, logFile) +
                                "' " + e1.getMessage());
            }
            throw new DatabaseException(message, e);
        }
        finally {
            // Runs on success and on failure alike; keepTempFile is null-checked because it is a
            // Boolean that settings can leave null.
            if ((outFile != null) && (outFile.exists()) && (keepTempFile != null) && (keepTempFile)) {
                Scope.getCurrentScope().getLog(this.getClass()).info(
                        "SQLCMD run script can be located at: "
                        + outFile.getAbsolutePath());
            }
        }
    }

    /**
     * <p>
     * Test for the success/failure of the SQLCMD statements. A non-zero return code with stream output
     * fails with that output; otherwise the result is checked by the parent runner.
     *
     * @param returnCode  The return code from the application.  0 indicates success; any other value indicates it
     *                    failed.
     * @param errorStreamOut The error stream output
     * @param infoStreamOut  The stream output
     * @param database        The database being operated on
     */
    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        // A non-zero code with output fails here with that output. For example, code 1 with output
        // "x" throws "<command string> returned a code of 1", then a newline and "x". A non-zero
        // code with empty output, and any zero code, fall through to the parent runner's check.
        if ((returnCode != 0) && (!StringUtil.isEmpty(infoStreamOut))) {
            String returnString = getCommandString() + " returned a code of " + returnCode + "\n" + infoStreamOut;
            throw new UnexpectedLiquibaseException(returnString);
        }

        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
    }

    protected ExecuteShellCommandChange.StreamGobbler createErrorGobbler(InputStream processStream, OutputStream errorStream) {
        // Wraps the process's error stream in Liquibase's StreamGobbler, handing it this runner
        // and the thread that calls this method.
        return new ExecuteShellCommandChange.StreamGobbler(this, processStream, errorStream, Thread.currentThread());
    }

    private boolean isActiveDirectoryAuthentication(Database database) {
        String url = database.getConnection().getURL();
        // Matching is case-insensitive over the whole URL; the third check matches
        // "activedirectoryintegrated" anywhere, with or without the "authentication=" prefix.
        return (url.toLowerCase().contains("authentication=activedirectorypassword")
                || url.toLowerCase().contains("authentication=activedirectorymsi")
                || url.toLowerCase().contains("activedirectoryintegrated"));
    }

    private String getDatabaseHostname(Database database) {
        String url = database.getConnection().getURL();
        Pattern pattern = Pattern.compile(".*?//(.*?):(\\d+)(;.*)?");
        Matcher matcher = pattern.matcher(url);
        String hostname, port;
        if (matcher.matches()) {
            hostname = matcher.group(1);
            port = matcher.group(2);
        }
        else {
            hostname = url.replaceFirst(".*?//", "")
                    .replaceFirst(":.*", "")
                    .replaceFirst(";.*", "");
            // With no port in the URL, 1433 is used.
            port = "1433";
        }
        return "tcp:" + hostname + "," + port;
    }

    private void loadSqlcmdProperties() {
        // The order matters here. The default executable is set first so that an explicit path in
        // handleSqlcmdExecutable can replace it. Conf-file values are applied before configuration
        // values, which override them only when non-null. Checks and logging run last, on the
        // merged result.
        setExecutable(NativeRunnerUtil.getExecutable(EXECUTABLE_NAME));
        Properties sqlCmdProperties = getPropertiesFromConf(ConfigFile.SQLCMD);
        setupConfProperties(sqlCmdProperties);
        assignPropertiesFromConfiguration();
        // MDC values are recorded before the executable and timeout steps, which add their own MDC
        // entries.
        addPropertiesToMdc();
        handleSqlcmdExecutable(sqlcmdExec);
        handleTimeout(timeout);
        logProperties();
    }

    private void handleArgs(String argsString) {
        if (argsString != null) {
            argsString = argsString.trim();
            Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdArgs", argsString);
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a extra arguments of '"
                    + argsString + "'");
            // Splits on spaces, so a quoted value containing a space becomes two arguments, quotes
            // included.
            args = StringUtil.splitAndTrim(argsString, " ");
        }
    }

    private void handleTimeout(Integer timeout) {
        if (timeout != null) {
            Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdTimeout", String.valueOf(timeout));
            // Validation runs before setTimeout, so an invalid value never reaches the runner's
            // timeout; the MDC entry above is already recorded by then.
            NativeRunnerUtil.validateTimeout(timeout);
            setTimeout(String.valueOf(timeout));
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a timeout of '"
                    + timeout + "'");
        }
    }

    private void handleSqlcmdExecutable(File sqlcmdExec) {
        // A null path keeps the executable set at the start of loadSqlcmdProperties.
        if (sqlcmdExec == null) {
            return;
        }

        checkSqlcmdExecutable(sqlcmdExec);

        try {
            // getCanonicalPath resolves relative parts and links, and the IOException it can throw
            // is wrapped.
            setExecutable(sqlcmdExec.getCanonicalPath());
            Scope.getCurrentScope().getLog(this.getClass()).info("Using the 'sqlcmd' " +
                    "executable located at:  '" + sqlcmdExec.getCanonicalPath() + "'");
            Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdPath", sqlcmdExec.toString());
            this.sqlcmdExec = sqlcmdExec;
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }
    }

    private void assignPropertiesFromConfiguration() {
        // Each configuration value replaces what the conf file set, but only when non-null;
        // otherwise the earlier value, or the field's initial value, stays.
        keepTempFile = SqlcmdConfiguration.TEMP_KEEP.getCurrentValue() != null ?
                SqlcmdConfiguration.TEMP_KEEP.getCurrentValue() : keepTempFile;
        tempName = SqlcmdConfiguration.TEMP_NAME.getCurrentValue() != null ?
                SqlcmdConfiguration.TEMP_NAME.getCurrentValue() : tempName;
        tempPath = SqlcmdConfiguration.TEMP_PATH.getCurrentValue() != null ?
                SqlcmdConfiguration.TEMP_PATH.getCurrentValue() : tempPath;
        tempOverwrite = SqlcmdConfiguration.TEMP_OVERWRITE.getCurrentValue() != null ?
                SqlcmdConfiguration.TEMP_OVERWRITE.getCurrentValue() : tempOverwrite;
        logFile = SqlcmdConfiguration.LOG_FILE.getCurrentValue() != null ?
                SqlcmdConfiguration.LOG_FILE.getCurrentValue() : logFile;
        catalogName = SqlcmdConfiguration.CATALOG_NAME.getCurrentValue() != null ?
                SqlcmdConfiguration.CATALOG_NAME.getCurrentValue() : catalogName;
        timeout = SqlcmdConfiguration.TIMEOUT.getCurrentValue() != null ?
                SqlcmdConfiguration.TIMEOUT.getCurrentValue() : timeout;

        if (SqlcmdConfiguration.PATH.getCurrentValue() != null) {
            sqlcmdExec = new File(SqlcmdConfiguration.PATH.getCurrentValue());
        }

        // ARGS replaces any argument list already taken from the conf file.
        if (SqlcmdConfiguration.ARGS.getCurrentValue() != null) {
            handleArgs(SqlcmdConfiguration.ARGS.getCurrentValue());
        }
    }

    private void logProperties() {
        if (keepTempFile != null) {
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a keep temp file " +
                    "value of '" + keepTempFile + "'");
        }
        if (tempPath != null) {
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a keep temp file " +
                    "path value of '" + tempPath + "'");
        }
        if (tempOverwrite != null) {
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a keep temp file " +
                    "overwrite value of '" + tempOverwrite + "'");
        }
        if (tempName != null) {
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a keep temp file " +
                    "name value of '" + tempName + "'");
        }
        if (logFile != null) {
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a log file " +
                    "value of '" + logFile + "'");
        }
    }

    private void checkSqlcmdExecutable(File sqlcmdExec) {
        // Existence is checked before executability so that each case gets its own message.
        if (!sqlcmdExec.exists()) {
            throw new UnexpectedLiquibaseException("The 'sqlcmd' executable was not found at '"
                    + sqlcmdExec.getAbsolutePath() + "'.\nPlease check the liquibase.sqlcmd.path property in liquibase" +
                    ".sqlcmd.conf, the " +
                    "LIQUIBASE_SQLCMD_PATH Environment variable, \nor other config locations. Learn more at " +
                    "https://docs" +
                    ".ralvizo.com/concepts/changelogs/attributes/use-sqlcmd-integration.html.\n"
            );
        }
        if (!sqlcmdExec.canExecute()) {
            throw new UnexpectedLiquibaseException("The 'sqlcmd' executable located at '"
                    + sqlcmdExec.getAbsolutePath() + "' cannot be executed");
        }
    }

    private void addPropertiesToMdc() {
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTemp", String.valueOf(keepTempFile));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTempPath", tempPath);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTempName", tempName);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdLogFile", logFile);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdTempOverwrite", String.valueOf(tempOverwrite));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdCatalogName", catalogName);

    }

    /**
     * Returns -1 when the key is absent, although setupConfProperties calls it only when the key
     * exists. A non-integer value such as "30s" throws.
     */
    private int determineTimeout(Properties properties) {
        String timeoutString = properties.getProperty("liquibase.sqlcmd.timeout");
        if (timeoutString == null) {
            return -1;
        }

        try {
            return Integer.parseInt(timeoutString);
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException("Invalid value '" + timeoutString +
                    "' for timeoutString 'liquibase.sqlcmd.timeout'. Must be a valid integer.  Learn more at " +
                    "https://docs.ralvizo.com/concepts/changelogs/attributes/use-sqlcmd-integration.html");
        }
    }

    private void setupConfProperties(Properties sqlCmdProperties) {
        // Each key is tested with containsKey, so a key missing from the conf file leaves the
        // field's current value untouched.
        if (sqlCmdProperties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp"))) {
            this.keepTempFile = NativeRunnerUtil.getBooleanFromProperties(sqlCmdProperties, "liquibase" +
                    ".sqlcmd.keep.temp");
        }

        if (sqlCmdProperties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp" +
                ".name"))) {
            this.tempName = sqlCmdProperties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey(
                    "keep.temp.name"));
        }

        if (sqlCmdProperties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp" +
                ".overwrite"))) {
            this.tempOverwrite = NativeRunnerUtil.getBooleanFromProperties(sqlCmdProperties,
                    SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));
        }

        if (sqlCmdProperties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"))) {
            this.tempPath = sqlCmdProperties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey(
                    "keep.temp.path"));
        }

        if (sqlCmdProperties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("logFile"))) {
            this.logFile = sqlCmdProperties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey(
                    "logFile"));
        }

        if (sqlCmdProperties.containsKey("liquibase.sqlcmd.path")) {
            sqlcmdExec = new File(sqlCmdProperties.getProperty("liquibase.sqlcmd.path"));
        }

        if (sqlCmdProperties.containsKey("liquibase.sqlcmd.timeout")) {
            timeout = determineTimeout(sqlCmdProperties);
        }

        if (sqlCmdProperties.containsKey("liquibase.sqlcmd.args")) {
            handleArgs(sqlCmdProperties.getProperty("liquibase.sqlcmd.args"));
        }

        if (sqlCmdProperties.containsKey("liquibase.sqlcmd.catalogName")) {
            this.catalogName = sqlCmdProperties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey(
                    "catalogName"));
        }
    }

    private void writeSql(final String useCatalogName) throws Exception {

        // Check to see if there are any SQL strings to run.
        if ((sqlStrings == null) || (sqlStrings.length == 0)) {
            // With no SQL strings, no script is written and outFile keeps whatever value it
            // already had.
            return;
        }
        Logger log = Scope.getCurrentScope().getLog(this.getClass());
        log.info("Creating the SQL run script");

        // Null overwrite and keep flags fall back to their configuration defaults; the overwrite
        // setting's full key name is also handed to the creator.
        NativeToolFileCreator sqlcmdFileCreator = new NativeToolFileCreator(changeSet, tempName, tempPath,
                (tempOverwrite == null ? (Boolean) SqlcmdConfiguration.TEMP_OVERWRITE.getDefaultValue()
                        : tempOverwrite),
                (keepTempFile == null ? (Boolean) SqlcmdConfiguration.TEMP_KEEP.getDefaultValue() : keepTempFile),
                getIntegrationDisplayName(),
                SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));

        try {
            this.outFile = sqlcmdFileCreator.generateTemporaryFile(
                    NativeToolFileCreator.FileTypeEnum.sql);
        }
        catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        // Check for OUT statements
        for (Sql sql : sqlStrings) {

            // Scanning stops at the first statement that holds an OUT line, so the warning is
            // logged at most once per script.
            if (warnOnOutStatements(sql)) {
                break;
            }
        }

        final String lineSeparator = System.lineSeparator();

        // Write the sql to the file
        final Path path = Paths.get(outFile.getAbsolutePath());

        // Files.newBufferedWriter creates the file or truncates an existing one, and writes UTF-8.
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {

            if (this.logFile != null) {
                String logFilePath = null;
                try {
                    // Add the changeset values to the log file and create in the same directory as the sql run file
                    Pattern p = Pattern.compile("(.*?)(\\..*)$");
                    Matcher m = p.matcher(logFile);
                    String changeSetString = FilenameUtil.sanitizeFileName("-" + changeSet.getAuthor() + "-" + changeSet.getId());
                    if (m.matches()) {
                        this.logFile = m.group(1) + changeSetString + m.group(2);
                    } else {
                        this.logFile = this.logFile + changeSetString + ".log";
                    }

                    Scope.getCurrentScope().getLog(SqlcmdRunner.class).info("Using log file name '"
                            + this.logFile + "'");

                    // An absolute log file name is used as the path directly.
                    if (ResourceUtil.isAbsolute(this.logFile)) {
                        logFilePath = this.logFile;
                    }
                    else {
                        // For a relative name, a temporary log file is created only to learn the
                        // target directory, then deleted; the final path is that directory joined
                        // with the name, with "//" collapsed to "/".
                        NativeToolFileCreator logFileCreator = new NativeToolFileCreator(changeSet, tempName, tempPath,
                                (tempOverwrite == null ? (Boolean) SqlcmdConfiguration.TEMP_OVERWRITE.getDefaultValue()
                                        : tempOverwrite),
                                (keepTempFile == null ? (Boolean) SqlcmdConfiguration.TEMP_KEEP.getDefaultValue()
                                        : keepTempFile),
                                getIntegrationDisplayName(),
                                SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));
                        File logFileObject = logFileCreator.generateTemporaryFile(
                                NativeToolFileCreator.FileTypeEnum.log, false);
                        logFilePath = logFileObject.getParent() + "/" + this.logFile;
                        logFilePath = logFilePath.replace("//", "/");
                        if (!Files.deleteIfExists(logFileObject.toPath())) {
                            Scope.getCurrentScope().getLog(SqlcmdRunner.class)
                                    .warning("Unable to clean up temporary file '" +
                                            logFileObject.getAbsolutePath() + "'");
                        }
                    }
                    Scope.getCurrentScope().getLog(SqlcmdRunner.class).info("Full log file path is '" +
                            logFilePath + "'");
                }
                catch (IOException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
                // The path handed to :OUT is quoted so spaces in it are kept.
                logFilePath = "\"" + logFilePath + "\"";
                // The :OUT directive sends sqlcmd's output for the rest of the script to that
                // file, which executeCommand reads when execution fails; quoting keeps spaces in
                // the path.
                writer.write("\n:OUT " + logFilePath + lineSeparator);
            }

            // Use the appropriate database on the server
            if (useCatalogName != null) {
                // Square brackets delimit the catalog name as an identifier, and GO ends the batch
                // so that USE takes effect before the statements.
                writer.write("USE [" + useCatalogName + "];" + lineSeparator);
                writer.write("GO" + lineSeparator);
            }

            // A line holding only ";" is always written before the statements.
            writer.write(";" + lineSeparator);

            // Write the statements to the file
            writeSqlStrings(writer);

            // Terminate the batch
            String endDelimiter = this.getEndDelimiter();
            // When the end delimiter is the slash form "\n/$", a "/" line comes before the final
            // GO; every script ends with GO so that the last batch is sent.
            if ((endDelimiter != null) && (endDelimiter.equals("\n/$"))) {
                writer.write("/\n");
            }
            writer.write("GO\n");
        }
    }

    /**
     * Check for OUT statements. Print warning and return true if found.
     *
     * @param sql the statement to check
     * @return true if an OUT statement is found
     */
    private boolean warnOnOutStatements(Sql sql) {
        for (String line : sql.toSql().split("\n")) {
            // Case-insensitive and allows leading whitespace, so "  :OUT out.txt" matches, while
            // ":output x" does not, because ":out" must be followed by a space.
            if (line.matches("(?im)^\\s*:out .*")) {
                Scope.getCurrentScope().getLog(SqlcmdRunner.class).warning("OUT statements were detected in your script for changeset " +
                        changeSet.getId() + "::" + changeSet.getAuthor() + ".\nThis may prevent SQLCMD output from being included in the Liquibase logs");
                return true;
            }
        }
        return false;
    }

    @Override
    public String getIntegrationDisplayName() {
        return "SQLCMD";
    }
}
