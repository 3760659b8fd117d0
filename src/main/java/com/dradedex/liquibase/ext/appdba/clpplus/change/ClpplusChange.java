/*
 * Prepares and runs a CLPPlus script for a DB2 database, then exposes the spool file that CLPPlus
 * wrote as the change's output. createProcessBuilder copies the script referenced by path into a
 * generated .sql file, wrapping it with echo, error-handling, schema and spool directives and
 * dropping SPOOL lines according to removeSpools. createFinalCommandArray then points the command
 * at the checked clpplus executable and adds a "-nw" connection string and "@" plus the generated
 * file. The generated file and the spool file are created lazily and cached in fields that later
 * calls reuse. executeCommand and nonExecutedCleanup delete the generated file unless the
 * configuration asks to keep it.
 */
package com.dradedex.liquibase.ext.appdba.clpplus.change;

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
import java.nio.charset.Charset;
import java.util.List;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.configuration.GlobalConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.DB2Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.Scope;
import liquibase.logging.Logger;
import org.apache.commons.io.IOUtils;
import liquibase.util.StringUtil;
import org.apache.commons.lang3.SystemUtils;

/**
 * CLPPlus is a command-line interface for DB2.  The Liquibase
 * clpplus change type supports execution of scripts using CLPPlus.<br>
 * <br>
 * To run this change type, <code>dradedex.liquibase.appdba.db2.client</code>
 * must be set to the directory containing the <code>clpplus</code> executable,
 * and <code>dradedex.liquibase.appdba.clpplus.spool</code> must be set to the
 * directory receiving the spool files.<br>
 * <br>
 * After all configuration is complete, you can write an instruction in
 * one of your change sets as follows:<br>
 * <br>
 * <code>
 * &lt;clpplus path="clpplus-scripts/myscript.sql" /&gt;
 * </code>
 */
@DatabaseChange(name = "clpplus", description = "Executes script using CLPPlus command-line tool", priority = 101)
public class ClpplusChange extends ExecuteShellCommandChangeAppDBA implements CommandOutputGenerator {
    public static final String CLPPLUS_CMD = "clpplus";
    public static final String CLPPLUS_WIN_CMD = "clpplus.bat";
    public static final String DATABASE_PASSWORD_KEY = "databasePassword";
    /**
     * Instance logger from the current Liquibase scope, used only for debug messages.
     */
    private Logger lbLog = Scope.getCurrentScope().getLog(ClpplusChange.class);

    /**
     * Controls which SPOOL lines of the user script are dropped: "none" keeps them all, "all"
     * drops every one, and null or any other value drops only the first, so "first" is the
     * default.
     */
    private String removeSpools;
    private Boolean enableRollbackOnError;

    /**
     * Both files stay null until createProcessBuilder or createFinalCommandArray first asks for
     * them through spoolFile() or outFile(); the output getters below depend on that.
     */
    private File spoolFile;
    private File outFile;


    @Override
    public ValidationErrors validate(Database database) {
        // Adds to the superclass errors rather than replacing them, so every missing setting is
        // reported together.
        ValidationErrors errors = super.validate(database);
        if (LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getDb2ClientPath() == null) {
            errors.addError("dradedex.liquibase.appdba.db2.client is not set, cannot run <clpplus>" +
                " change type.");
        }
        if (LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getClpplusSpool() == null) {
            errors.addError("dradedex.liquibase.appdba.clpplus.spool is not set, cannot run <clpplus>" +
                " change type.");
        }
        if (getPath() == null) {
            errors.addError("path is required");
        }

        return errors;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof DB2Database;
    }

    @Override
    public String getExecutable() {
        // If the client directory or the executable inside it is missing, the bare command name is
        // returned so the operating system resolves it through its search path.
        File clpplusDir = getClpplusDir();
        String clpplusCmd = SystemUtils.IS_OS_WINDOWS ? CLPPLUS_WIN_CMD : CLPPLUS_CMD;

        /*
         * if no directory was found, just let the command be
         * resolved through system path
         */
        if (clpplusDir == null || !clpplusDir.exists()) {
            return CLPPLUS_CMD;
        }

        try {
            File f = new File(clpplusDir.getCanonicalPath(), clpplusCmd);
            if (!f.exists()) {
                return CLPPLUS_CMD;
            }
            else {
                return f.getCanonicalPath();
            }
        } catch (IOException ioe) {
            // getCanonicalPath can fail with an IOException, which is wrapped so callers see an
            // unchecked Liquibase exception.
            throw new UnexpectedLiquibaseException(ioe);
        }
    }

    private File getClpplusDir() {
        return new File(LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getDb2ClientPath());
    }

    @Override
    protected ProcessBuilder createProcessBuilder(Database database) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        OutputStreamWriter fileWriter = null;
        try {
            // The stream already has changelog parameters expanded and was re-encoded with the
            // same encoding rule used just below, so decoding it here yields the expanded text.
            inputStream = openSqlStream();

            String encoding = getEncoding();
            if (encoding == null) {
                encoding = LiquibaseConfiguration.getInstance().getConfiguration(GlobalConfiguration.class).getOutputEncoding();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            // Write the script copy in the same encoding it was read with
            fileWriter = new OutputStreamWriter(new FileOutputStream(outFile()),
                Charset.forName(encoding).newEncoder());
            // The next two lines make sure this process has its own spool file set
            // and that the command output is echoed to the spool file, which
            // is used as the output of the change.
            spoolFile = spoolFile();
            lbLog.debug("  clpplus change will spool to the path " + spoolFile.getCanonicalPath());
            // ECHO ON makes CLPPlus write each statement into the spool, so the spool records both
            // the script and its results.
            fileWriter.write("SET ECHO ON;\n");
            // setting autocommit off as well as ensuring the transaction is rolled back in the event of failure
            if (getEnableRollbackOnError() != null && getEnableRollbackOnError()) {
                fileWriter.write("SET AUTOCOMMIT OFF;\n");
                fileWriter.write("WHENEVER SQLERROR EXIT FAILURE ROLLBACK;\n");
            } else {
                fileWriter.write("WHENEVER SQLERROR EXIT SQL.SQLCODE;\n");
            }
            // Set a default schema
            fileWriter.write("SET CURRENT_SCHEMA =" + determineDefaultSchemaName(database) + ";\n");
            // Spooling starts before any line of the user script, so all of the script's output
            // lands in the file that getCommandOutput later reads.
            fileWriter.write("SPOOL " + spoolFile.getCanonicalPath() + ";\n");

            String removeSpools = this.getRemoveSpools();

            if (removeSpools == null) {
                removeSpools = "first";
            }
            removeSpools = removeSpools.toLowerCase();

            boolean removedSpool = false;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Case-insensitive test for a line whose first word is SPOOL followed by
                // whitespace, e.g. "  spool out.log" matches but "SPOOLX" does not; "none" skips
                // removal entirely.
                if (line.matches("(?im)^\\s*SPOOL\\s.*") && !removeSpools.equals("none")) {
                    // In the default mode only the first matching line is blanked, because
                    // removedSpool becomes true after it; a blanked line is then dropped by the
                    // empty check below.
                    if (removeSpools.equals("all") || !removedSpool) {
                        line = line.replaceAll("(?im)^\\s*spool\\s.+$", "");
                        line = line.replaceAll("(?im)^\\s*spool\\s+off.*$", "");

                    }
                    removedSpool = true;

                }

                // Trimming also removes leading indentation, so every copied line starts at column
                // one.
                line = line.trim().replace("\r", ""); // strip leftover carriage returns
                // collapse repeated semicolons into one
                line = line.replaceAll(";[\\s;]*;", ";");
                if (line.isEmpty()) {
                    continue;
                }

                fileWriter.write(line);
                fileWriter.write("\n");
            }
            // SPOOL OFF closes the spool file and EXIT ends the CLPPlus session once the script
            // has run.
            fileWriter.write("\nSPOOL OFF;\n");
            fileWriter.write("EXIT;\n");
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            // All three are closed in finally, so the generated file is closed before CLPPlus is
            // started below.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(bufferedReader);
            IOUtils.closeQuietly(fileWriter);
        }

        lbLog.debug("clpplus command: " + getCommandString());

        final ProcessBuilder processBuilder = super.createProcessBuilder(database);
        // Runs CLPPlus from the script's directory under the resources directory, or from the
        // JVM's current directory when none is configured.
        processBuilder.directory(calcWorkingDirectory());
        return processBuilder;
    }

    @Override
    protected String getCommandString() {
        //replaceFirst masks the password so it doesn't show up in the logs
        return StringUtil.join(finalCommandArray, " ").replaceFirst("(-nw .*?)/.*@(?=\\S* @)", "$1/*****@");
    }

    /**
     * Adds the connection string (including the password) and the generated script
     * to the command array, and uses the CLPPlus path as the first command.
     */
    @Override
    protected List<String> createFinalCommandArray(Database database) {
        List<String> commandArray = super.createFinalCommandArray(database);

        commandArray.add("-nw");
        commandArray.add(buildConnectionString(database));

        File clpplusExec = getClpplusExec();
        try {
            commandArray.add("@" + outFile().getCanonicalPath());
            // Overwrites the first element of the superclass array; getClpplusExec throws rather
            // than fall back to the search path as getExecutable does.
            commandArray.set(0, clpplusExec.getCanonicalPath());
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }

        return commandArray;
    }

    private File getClpplusExec() {
        File clientDir = getClpplusDir();

        // Each check throws with a message naming the missing or unusable item, so a misconfigured
        // client is reported before any process starts.
        if (!clientDir.exists()) {
            throw new UnexpectedLiquibaseException("Could not locate the directory '" + clientDir.getAbsolutePath()
                + "' where the clpplus client should be located.");
        }

        File clpplusExec = new File(clientDir, SystemUtils.IS_OS_WINDOWS ? CLPPLUS_WIN_CMD : CLPPLUS_CMD);
        if (!clpplusExec.exists()) {
            throw new UnexpectedLiquibaseException("Could not locate the executable '" + clpplusExec.getName()
                + "' in the directory '" + clientDir.getAbsolutePath() + "'.");
        }


        if (!clpplusExec.canExecute()) {
            throw new UnexpectedLiquibaseException("The file '" + clpplusExec.getName()
                + "' in the directory '" + clientDir.getAbsolutePath()
                + "' is not executable.");
        }

        return clpplusExec;
    }

    private File outFile() {
        // Created once per change instance; with a configured temp path every run writes to that
        // same fixed file, otherwise a uniquely named file is created in the system temp
        // directory.
        if (outFile == null) {

            String tempFilePath = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getClpplusTempPath();
            if (tempFilePath == null) {
                try {
                    outFile = File.createTempFile("liquibase-clpplus-", ".sql");
                } catch (IOException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
            } else {
                outFile = new File(tempFilePath);
            }
            File parentDir = outFile.getParentFile();
            // mkdirs makes any missing parent directories of a configured temp path; a bare file
            // name has no parent and is skipped.
            if (parentDir != null) {
                parentDir.mkdirs();
            }
        }

        return outFile;
    }

    /**
     * The spool file is placed in the configured spool directory and named after
     * the script file with a ".log" suffix.
     */
    private File spoolFile() {
        if (spoolFile == null) {
            String spoolDir = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getClpplusSpool();

            lbLog.debug("AppDBAConfiguration dradedex.liquibase.appdba.clpplus.spool is set to "
                + spoolDir);

            // Keeps only the last path component of the script, e.g. "scripts/db2/my.sql" or
            // "scripts\db2\my.sql" gives "my.sql.log" in the spool directory.
            spoolFile = new File(spoolDir,
                getPath().replaceFirst(".*/", "").replaceFirst(".*\\\\", "") + ".log");
        }

        return spoolFile;
    }

    private String buildConnectionString(Database database) {
        if (database == null) {
            return null;
        }

        DatabaseConnection connection = database.getConnection();

        String userName = connection.getConnectionUserName();
        String password = getPassword(database);
        String hostPortDatabase = extractHostPortDatabase(connection);

        // Example result outside Windows: "user/'pw'@host:50000/DB"; on Windows the password stays
        // unquoted.
        if (!SystemUtils.IS_OS_WINDOWS) {
            // outside of Windows, enclose the password in single quotes
            password = String.format("'%s'", password);
        }

        String connectionString = String.format("%s/%s@%s", userName, password,
            hostPortDatabase);
        return connectionString;

    }

    private String getPassword(Database database) {
        // the password is read from an attribute set on the database object by the calling program
        String password = (String) ((AbstractJdbcDatabase) database).get(DATABASE_PASSWORD_KEY);
        if (StringUtil.isEmpty(password)) {
            throw new UnexpectedLiquibaseException("Password for CLPPlus client was not " +
                "set by the calling program, and could not determine password from connection.");
        }

        return password;
    }

    private String extractHostPortDatabase(DatabaseConnection connection) {
        String url = connection.getURL();
        String driverSep = "://";
        int i = url.indexOf(driverSep);
        if (i < 0) {
            throw new UnexpectedLiquibaseException("Failed to parse DB2 connection string: " +
                url);
        }

        return url.substring(i + driverSep.length());
    }

    @Override
    public String getCommandOutput() {
        // Null until createProcessBuilder has assigned the spool file, i.e. before the command is
        // prepared.
        if (spoolFile == null) {
            return null;
        }
        return CommandOutputUtil.readCommandOutput(spoolFile);
    }

    /**
     * @see com.dradedex.liquibase.ext.appdba.CommandOutputGenerator#getCommandOutputFilename()
     */
    @Override
    public String getCommandOutputFilename() {
        return spoolFile != null ? spoolFile.getName() : null;
    }

    /**
     * @see com.dradedex.liquibase.ext.appdba.CommandOutputGenerator#getNumberOfLines()
     */
    @Override
    public long getNumberOfLines() {
        return CommandOutputUtil.countNumberOfLines(spoolFile);
    }

    /**
     * @see com.dradedex.liquibase.ext.appdba.CommandOutputGenerator#getCommandOutputFile()
     */
    @Override
    public File getCommandOutputFile() {
        return spoolFile;
    }

    @Override
    protected void executeCommand(Database database) throws Exception {
        try {
            super.executeCommand(database);
        } finally {
            // Runs in finally, so the generated script is removed whether CLPPlus succeeds or
            // fails, unless the keep setting is enabled.
            if (outFile != null && !LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getClpplusTempKeep()) {
                if (!outFile.delete()) {
                    lbLog.debug("Could not delete the file " + outFile.getPath());
                }
            }
        }
    }

    @Override
    protected void nonExecutedCleanup() {
        super.nonExecutedCleanup();

        if (!LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getClpplusTempKeep()) {
            // Uses outFile() rather than the field, so this never dereferences a null reference;
            // if no file was made yet, one is created here and then deleted.
            if (!outFile().delete()) {
                lbLog.debug("Could not delete the file " + outFile.getPath());
            }
        }
    }


    @DatabaseChangeProperty
    public String getRemoveSpools() {
        return removeSpools;
    }

    public void setRemoveSpools(String removeSpools) {
        this.removeSpools = removeSpools;
    }

    @DatabaseChangeProperty
    public Boolean getEnableRollbackOnError() {
        return enableRollbackOnError;
    }

    public void setEnableRollbackOnError(Boolean enableRollbackOnError) {
        this.enableRollbackOnError = enableRollbackOnError;
    }


}
