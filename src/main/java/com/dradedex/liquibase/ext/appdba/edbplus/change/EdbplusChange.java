/*
 * Runs a changelog SQL script through the edbplus client against a Postgres database, as a
 * Liquibase change. createFinalCommandArray checks the client directory and wrapper executable,
 * picks the temporary script file and builds the logon and a /NOLOG command line.
 * createProcessBuilder relies on the script file and logon it set, and writes the script with a
 * preamble of error handling, CONNECT, echo, spool and search path, the filtered script body, and
 * a closing SPOOL OFF and EXIT. After the run, processResult moves the temporary spool into the
 * configured spool directory, and the command-output methods read it from there; the generated
 * script is deleted afterwards unless the keep option is set.
 */
package com.dradedex.liquibase.ext.appdba.edbplus.change;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.configuration.GlobalConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.Scope;
import liquibase.logging.Logger;
import org.apache.commons.io.IOUtils;
import liquibase.util.StringUtil;

@DatabaseChange(name = "edbplus",
        description = "Executes edbplus", priority = 101)
public class EdbplusChange extends ExecuteShellCommandChangeAppDBA implements CommandOutputGenerator {

    /**
     * Both configurations are looked up once, when the change object is created.
     */
    private GlobalConfiguration globalConfig = LiquibaseConfiguration.getInstance().getConfiguration(GlobalConfiguration.class);
    private AppDBAConfiguration appdbaConfig = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
    public static final String DATABASE_PASSWORD_KEY = "databasePassword";
    private Logger lbLog = Scope.getCurrentScope().getLog(EdbplusChange.class);
    /**
     * Accepted values are "first" (the default when null), "all" and "none", compared in lower
     * case.
     */
    private String removeSpools;
    /**
     * Generated script handed to edbplus; created on the first createFinalCommandArray call and
     * reused afterwards.
     */
    private File outFile;
    /**
     * Holds "user/password@host:port/rest" and is set by createFinalCommandArray before the script
     * is written.
     */
    private String logon;
    private Boolean enableRollbackOnError;
    /**
     * Final spool location in the configured spool directory; null until createProcessBuilder has
     * run.
     */
    private File spoolFile;
	/**
	 * Same file name as spoolFile but under java.io.tmpdir; edbplus writes here during the run.
	 */
	private File tmpSpoolFile;

    public EdbplusChange() {
        super();
        this.maxStreamGobblerOutput = 5000;
    }

    @Override
    public ValidationErrors validate(Database database) {
        // Every check runs, so several missing settings are reported together rather than one at a
        // time.
        ValidationErrors errors = super.validate(database);

        if (appdbaConfig.getEdbplusClientPath() == null) {
            errors.addError("dradedex.liquibase.appdba.postgres.client is not set, cannot run <edbplus> change type.");
        }
        if (appdbaConfig.getEdbplusSpool() == null) {
            errors.addError("dradedex.liquibase.appdba.edbplus.spool is not set, cannot run <edbplus> change type.");
        }
        if (getPath() == null) {
            errors.addError("path is required");
        }
        return errors;
    }

    public boolean supports(Database database) {
        return (database instanceof PostgresDatabase);
    }

    @DatabaseChangeProperty
    public String getRemoveSpools() {
        return removeSpools;
    }

    public void setRemoveSpools(String removeSpools) {
        this.removeSpools = removeSpools;
    }

    /**
     * Uses the canonical path of edbplus.sh in the client directory, and falls back to the bare
     * name "edbplus" when the directory or that file does not exist.
     */
    public String getExecutable() {
        File postgresDir = getPostgresDir();
        if ((postgresDir == null) || (!postgresDir.exists())) {
            return "edbplus";
        }
        try {
            File f = new File(postgresDir.getCanonicalPath(), "edbplus.sh");
            if (!f.exists()) {
                return "edbplus";
            }
            return f.getCanonicalPath();
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }
    }

    @DatabaseChangeProperty
    public Boolean getEnableRollbackOnError() {
        return enableRollbackOnError;
    }

    public void setEnableRollbackOnError(Boolean enableRollbackOnError) {
        this.enableRollbackOnError = enableRollbackOnError;
    }

	@Override
	protected ProcessBuilder createProcessBuilder(Database database) {
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		OutputStreamWriter fileWriter = null;
		try
		{
			inputStream = openSqlStream();
			String encoding = getEncoding();
			// Without a change-level encoding, the global output encoding is used for both reading
			// the source and writing the script.
			if (encoding == null) {
				encoding = globalConfig.getOutputEncoding();
			}
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			fileWriter = new OutputStreamWriter(new FileOutputStream(this.outFile), Charset.forName(encoding).newEncoder());
			// The script holds the logon, so only its owner may read it.
			this.outFile.setReadable(false, false);
			this.outFile.setReadable(true, true);
			String spoolDir = appdbaConfig.getEdbplusSpool();
			lbLog.debug("AppDBAConfiguration dradedex.liquibase.appdba.edbplus.spool is set to " + spoolDir);
			// Keeps only the last path segment for both separators, e.g. "db/scripts/a.sql"
			// becomes "a.sql" and the spool file "a.sql.log" in the spool directory.
			this.spoolFile = new File(spoolDir, getPath().replaceFirst(".*/","").replaceFirst(".*\\\\","") + ".log");
			lbLog.debug("  edbplus change will spool to " + this.spoolFile.getAbsolutePath());
			// A null flag counts as false, so the plain EXIT FAILURE form is written.
			if ((this.enableRollbackOnError != null) && (this.enableRollbackOnError)) {
				fileWriter.write("WHENEVER SQLERROR EXIT FAILURE ROLLBACK;\n");
			} else {
				fileWriter.write("WHENEVER SQLERROR EXIT FAILURE;\n");
			}
			// The script's own SET DEFINE lines are skipped in the loop, so this setting stays in
			// force.
			fileWriter.write("SET DEFINE OFF;\n");
			// The logon goes in as a CONNECT ahead of SET ECHO ON, so the password is neither a process
			// argument nor echoed.
			fileWriter.write("CONNECT " + this.logon + "\n");
			fileWriter.write("SET ECHO ON;\n");
			
			// Spool to a temp location first; the file is moved to the spool directory after edbplus exits.
			this.tmpSpoolFile = new File(System.getProperty("java.io.tmpdir"), this.spoolFile.getName());
			fileWriter.write("SPOOL " + this.tmpSpoolFile.getAbsolutePath() + "\n");
			
			// Sets the search path only for a non-empty schema name; otherwise the session default
			// applies.
			String defaultSchemaName = determineDefaultSchemaName(database);
			if ((defaultSchemaName != null) && (!defaultSchemaName.isEmpty())) {
				fileWriter.write("ALTER SESSION SET SEARCH_PATH='" + defaultSchemaName + "';\n");
				fileWriter.write("\n\n");
			}
			String removeSpools = getRemoveSpools();
			if (removeSpools == null) {
				removeSpools = "first";
			}
			removeSpools = removeSpools.toLowerCase();
			boolean alreadyFoundSpool = false;
			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				String upperCaseLine = line.toUpperCase();
				// Compared in upper case, so "set define on" and "spool off" are dropped as well;
				// a SPOOL OFF line with leading blanks gets past this check and is handled by the
				// regex below.
				if ((upperCaseLine.startsWith("SET DEFINE ")) || (upperCaseLine.startsWith("SPOOL OFF")))
				{
					continue;
				}
				
				// Strip spool commands from the script, so the tmp spool stays open until edbplus has completed
				if (line.matches("(?im)^\\s*spool .*")&&!removeSpools.equals("none"))
				{
					// With "first" only the first spool line is considered; only a target ending
					// in .log or a spool off is blanked, e.g. "spool out.log;" becomes empty while
					// "spool out.txt" stays.
					if ((removeSpools.equals("all")) || (!alreadyFoundSpool))
					{
						line = line.replaceAll("(?im)^\\s*spool.*\\.log\\s*[;]*\\s*$", "");
						line = line.replaceAll("(?im)^\\s*spool off\\s*[;]*\\s*$", "");
					}
					alreadyFoundSpool = true;
				}

				// Removes carriage returns so CRLF scripts are written with plain LF line ends.
				line = line.replace("\r", "");
				fileWriter.write(line);
				fileWriter.write("\n");
			}
			// Closes the temporary spool and ends the session even if the script has no EXIT of
			// its own.
			fileWriter.write("\nSPOOL OFF;\n");
			fileWriter.write("\nEXIT;\n");
		} catch (IOException e) {
			throw new UnexpectedLiquibaseException(e);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(bufferedReader);
			IOUtils.closeQuietly(fileWriter);
		}
		lbLog.debug("edbplus command: " + getCommandString());
		ProcessBuilder processBuilder = super.createProcessBuilder(database);
		// The working directory is set after the superclass builds the process, so
		// calcWorkingDirectory decides it.
		processBuilder.directory(calcWorkingDirectory());
		return processBuilder;
	}

    @Override
    protected String determineDefaultSchemaName(Database database) {
        // An explicit schema name wins; otherwise the connection's default schema is used.
        String schemaName = getSchemaName();
        if (schemaName != null && !schemaName.isEmpty()) {
            return schemaName;
        } else {
            PostgresDatabase postgresDatabase = (PostgresDatabase) database;
            return postgresDatabase.getDefaultSchemaName();
        }
    }

    private String getConnectionPassword(Database database) {
        try {
            // The password comes first from the database object's "databasePassword" attribute,
            // then from the edbplus configuration; if neither is set the change fails.
            String password = (String) ((AbstractJdbcDatabase) database).get(DATABASE_PASSWORD_KEY);
            if (password == null) {
                password = appdbaConfig.getEdbplusDatabasePassword();
            }
            if (password == null) {
                throw new UnexpectedLiquibaseException("Password for edbplus was not set by the calling program, or could not determine password from connection.");
            }
            return password;
        } catch (NoClassDefFoundError e) {
            throw new UnexpectedLiquibaseException("Required class was not found.\n" +
                "Please ensure that your drivers have been properly installed.", e);
        }
    }

    protected String getCommandString() {
        // If a "name/secret@" token follows the dradedex_edbplus executable and a later " @"
        // argument follows it, the secret is shown as asterisks.
        return StringUtil.join(finalCommandArray, " ")
            .replaceFirst("dradedex_edbplus(.*?) (.*?)/.*@(?=\\S* @)", "dradedex_edbplus$1 $2/*****@");
    }

    protected List<String> createFinalCommandArray(Database database) {
        File clientDir = getPostgresDir();
        // The client directory must exist before any script file is chosen or created.
        if (!clientDir.exists()) {
            throw new UnexpectedLiquibaseException("Could not locate the directory '" + clientDir.getAbsolutePath() +
                "' where the edbplus client should be located.");
        }
        List<String> commandArray = super.createFinalCommandArray(database);
        if (this.outFile == null) {
            String tempFilePath = appdbaConfig.getEdbplusTempPath();
            // Without a configured temp path a uniquely named temp file is created; with one, that
            // fixed path is used for every run.
            if (tempFilePath == null) {
                try {
                    this.outFile = File.createTempFile("liquibase-edbplus-", ".sql");
                } catch (IOException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
            } else {
                this.outFile = new File(tempFilePath);
            }

            // Creates missing parent directories, which matters for a configured path.
            outFile.getAbsoluteFile().getParentFile().mkdirs();
        }
        String clientName = getExecutableName();
        File edbplusExec = new File(clientDir, clientName);
        // The platform-specific wrapper must exist and be executable in the client directory, or
        // the change fails before running.
        if (!edbplusExec.exists()) {
            throw new UnexpectedLiquibaseException("Could not locate the executable '" + edbplusExec.getName() +
                "' in the directory '" + clientDir.getAbsolutePath() + "'.");
        }
        if (!edbplusExec.canExecute()) {
            throw new UnexpectedLiquibaseException("The file '" + edbplusExec.getName() + "' in the directory '" +
                clientDir.getAbsolutePath() + "' is not executable.");
        }
        String connectionPassword = getConnectionPassword(database);
        String connectionUsername = database.getConnection().getConnectionUserName();
        String credentials = connectionUsername + "/" + connectionPassword;
        String connectionString = getConnectionString(database);
        // The logon "user/password@host:port/rest" is written into the script as a CONNECT
        // command, so edbplus starts with /NOLOG.
        this.logon = credentials + "@" + connectionString;
        // /NOLOG starts edbplus without a logon, and "@file" runs the generated script, whose
        // CONNECT line logs on.
        commandArray.add("/NOLOG");
        commandArray.add("@" + this.outFile.getAbsolutePath());
        try {
            String canonicalPathToSqlPlus = edbplusExec.getCanonicalPath();
            // Element 0 is replaced with the resolved path of the dradedex_edbplus wrapper in the
            // client directory.
            commandArray.set(0, canonicalPathToSqlPlus);
            return commandArray;
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }
    }

    private String getConnectionString(Database database) {
        String url = database.getConnection().getURL();
        Pattern pattern = Pattern.compile(".*?//(.*?):(\\d+)(.*)");
        Matcher matcher = pattern.matcher(url);
        String hostname;
        String port;
        String rest;
        if (matcher.matches()) {
            hostname = matcher.group(1);
            port = matcher.group(2);
            rest = matcher.group(3);
        } else {
            hostname = url.replaceFirst(".*?//", "")
                .replaceFirst(":.*", "")
                .replaceFirst(";.*", "")
                .replaceFirst("/.*", "");
            port = "5432";
            rest = url.replaceFirst(".*?//[^/]*", "");
        }
        return hostname + ":" + port + rest;
    }

    private String getExecutableName() {
        String clientName;
        // A missing os.name is treated as empty, so the .sh wrapper is chosen.
        if (StringUtil.trimToEmpty(System.getProperties().getProperty("os.name")).toLowerCase().startsWith("windows")) {
            clientName = "dradedex_edbplus.bat";
        } else {
            clientName = "dradedex_edbplus.sh";
        }
        return clientName;
    }

    @Override
    protected File calcWorkingDirectory() {
        // A working directory from the superclass wins; otherwise edbplus runs in the client
        // directory.
        File workingDirectory = super.calcWorkingDirectory();
        if (workingDirectory != null) {
            return workingDirectory;
        }
        return getPostgresDir();
    }

    private File getPostgresDir() {
        return new File(this.appdbaConfig.getEdbplusClientPath());
    }

    public File getSpoolFile() {
        return this.spoolFile;
    }

    @Override
    public File getCommandOutputFile() {
        return this.spoolFile;
    }

    @Override
    public long getNumberOfLines() {
        // Counts lines of the final spool file, so it reflects output only after processResult has
        // moved it.
        return CommandOutputUtil.countNumberOfLines(this.spoolFile);
    }

    protected void executeCommand(Database database) throws Exception {
        // Deletion happens in finally, so a failed run also removes the script; a failed delete is
        // only logged.
        try {
            super.executeCommand(database);
        } finally {
            // The generated script is deleted unless the keep option is set, also when the run
            // fails; a failed delete is only logged.
            if ((this.outFile != null) && (!appdbaConfig.getEdbplusTempKeep()) && (!this.outFile.delete())) {
                lbLog.debug("Could not delete the file " + this.outFile.getPath());
            }
        }
    }
    
	@Override
	protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
		// Always move the spool file after execution of shell command, whether there was an error or not
		if (this.tmpSpoolFile.exists()) {
			Path source = Paths.get(this.tmpSpoolFile.getAbsolutePath());
			Path dest = Paths.get(this.spoolFile.getAbsolutePath());
			try {
				Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				lbLog.severe("Failed to copy spool file!", e);
			}
		}
		super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
	}

    /**
     * Applies the same delete-unless-kept rule when the command was not run.
     */
    protected void nonExecutedCleanup() {
        super.nonExecutedCleanup();

        if ((!appdbaConfig.getEdbplusTempKeep()) && (!this.outFile.delete())) {
            lbLog.debug("Could not delete the file " + this.outFile.getPath());
        }
    }

    private Connection getPostgresConnection(JdbcConnection connection) {
        // Returns the raw JDBC connection wrapped by the Liquibase connection.
        Connection underlyingConnection = connection.getUnderlyingConnection();
        return underlyingConnection;
    }

    public String toString() {
        return "external process '" + getCommandString() + "'";
    }

    @Override
    public String getCommandOutput() {
        // Returns null before createProcessBuilder has chosen a spool file.
        if (spoolFile == null) {
            return null;
        }
        return CommandOutputUtil.readCommandOutput(spoolFile);
    }
    
    public String getCommandOutputFilename() {
        // Gives only the spool file's name without its directory, or null when no spool file has
        // been chosen.
        return this.spoolFile != null ? this.spoolFile.getName() : null;
    }

}
