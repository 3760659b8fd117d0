/*
 * Runs a SQL script through the Oracle sqlplus client as a Liquibase change and turns the errors
 * it reports into exceptions. createFinalCommandArray picks the client executable, the logon
 * argument and a temporary script path. createProcessBuilder then writes that script: a fixed
 * header of sqlplus settings, the user's file with some spool lines removed, and EXIT.
 * executeCommand makes sure an error-log table exists in the tracking schema before the run.
 * processResult moves the spool file into place, fails on rows logged under this instance's
 * identifier or on SP2 messages, then drops the table unless it existed before; the spool file
 * also serves as the command output.
 */
package com.dradedex.liquibase.ext.appdba.sqlplus.change;

import com.dradedex.liquibase.ext.appdba.CommandOutputGenerator;
import com.dradedex.liquibase.ext.appdba.command.ExecuteShellCommandChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.sqlplus.change.exception.DradedexSpErrorLogException;
import com.dradedex.liquibase.ext.appdba.util.CommandOutputUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.configuration.GlobalConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.logging.Logger;
import liquibase.statement.core.RawSqlStatement;
import org.apache.commons.io.IOUtils;
import liquibase.util.StringUtil;

import oracle.jdbc.OracleConnection;

/**
 * Priority 101 lifts this class above lower-priority changes registered under the name sqlplus,
 * and supports limits it to Oracle databases.
 */
@DatabaseChange(name="sqlplus", description="Executes sqlplus",
		priority = 101)
public class SqlplusChange extends ExecuteShellCommandChangeAppDBA  implements CommandOutputGenerator {
    /**
     * In multiline mode this matches a line that starts with optional whitespace and an SP2- code
     * of digits and a colon. Group 1 holds the code and the rest of that line; when the colon is
     * followed by whitespace and a line break, it also holds the text of the next line.
     */
    private static final Pattern SP2_ERROR_PATTERN = Pattern.compile("^\\s*(SP2-\\d+:(\\s\n.+(?=\n)|[^\n\r]*))$", Pattern.MULTILINE);
    private static final String EXECUTE_BUFFER_COMMAND = "/";
    public static final String NLS_LANG = "NLS_LANG";

    /**
     * These are keys of database attributes read through AbstractJdbcDatabase.get. A non-empty
     * connection-string attribute replaces the whole logon argument that would otherwise be built
     * from user, password and service.
     */
    public final static String DATABASE_PASSWORD_KEY = "databasePassword";
    public final static String SQLPLUS_SERVICE_KEY = "sqlplusService";
    public final static String SQLPLUS_CONNECTION_STRING_KEY = "sqlplusConnectionString";
    public final static String NLS_LANG_KEY = "nlsLang";

    /**
     * The table name is used in the ERRORLOGGING setting and in the create, query and drop
     * statements, each time qualified by the Liquibase catalog name.
     */
    public static final String DRADEDEX_SPERRORLOG = "DRADEDEX_SPERRORLOG";
    private Logger lbLog;
	private String serviceName;
    private String removeSpools;
    /**
     * A random value tags the rows this instance's runs write to the error-log table, so the query
     * after the run reads only those rows.
     */
    private String errorLoggingIdentifier;

    private File outFile;
    private Boolean enableRollbackOnError;
    /**
     * spoolFile is the final location under the configured spool directory. tmpSpoolFile, in
     * java.io.tmpdir, is where sqlplus actually spools, and processResult moves it to spoolFile.
     */
    private File spoolFile;
    private File tmpSpoolFile;

    private boolean isSpErrorTableExistsPriorToDeployment;

	/**
	 * The identifier is fixed at construction, so all runs of one change instance log under the
	 * same value; maxStreamGobblerOutput is a base-class limit raised here to 5,000,000.
	 */
	public SqlplusChange() {
		lbLog = Scope.getCurrentScope().getLog(SqlplusChange.class);
        errorLoggingIdentifier = UUID.randomUUID().toString();
		maxStreamGobblerOutput=5000000;
	}
	
	@Override
	public ValidationErrors validate(Database database) {
		// Errors are added to those from the base validation, so every missing setting is reported
		// at once. getOracleDir and createProcessBuilder rely on these values being present.
		ValidationErrors errors = super.validate(database);
		if ( LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getOracleClientPath() == null) {
			errors.addError("dradedex.liquibase.appdba.oracle.client is not set, cannot run <sqlplus> change type.");
		}
		if ( LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getSqlplusSpool() == null) {
			errors.addError("dradedex.liquibase.appdba.sqlplus.spool is not set, cannot run <sqlplus> change type.");
		}
		
		if (getPath() == null) {
			errors.addError("path is required");
		}
		return errors;
	}

	@Override
	public boolean supports(Database database) {
		return database instanceof OracleDatabase;
	}

	/**
	 * This is an explicit sqlplus service name; when it is null, buildConnectionString falls back
	 * to the service attribute or the driver's database property.
	 */
	@DatabaseChangeProperty
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

    /**
     * Values are compared lower-cased: none keeps every spool line, all strips every matching one,
     * and anything else strips only the first. An unset value counts as first.
     */
    @DatabaseChangeProperty
    public String getRemoveSpools() {
        return removeSpools;
    }

    public void setRemoveSpools(String removeSpools) {
        this.removeSpools = removeSpools;
    }

	/**
	 * Returns the canonical path of sqlplus in the client directory when that file exists,
	 * otherwise the bare name, which is looked up on the system path. createFinalCommandArray
	 * later overwrites element 0 of the command with the checked client path.
	 */
	@Override
	public String getExecutable() {
		File oracleDir = getOracleDir();
		if (oracleDir != null && oracleDir.exists()) {
			try {
				File f = new File(oracleDir.getCanonicalPath(),"sqlplus");
				if (!f.exists()) {
					return "sqlplus";
				} else {
					return f.getCanonicalPath();
				}
			} catch (IOException ioe) {
				throw new UnexpectedLiquibaseException(ioe);
			}
		}
		return "sqlplus";
	}

    @DatabaseChangeProperty
    public Boolean getEnableRollbackOnError() {
        return enableRollbackOnError;
    }

    public void setEnableRollbackOnError(Boolean enableRollbackOnError) {
        this.enableRollbackOnError = enableRollbackOnError;
    }

    /**
     * Writes the wrapper script into outFile, so createFinalCommandArray must already have set
     * that field. It then builds the process, adding the client directory as library path.
     */
    @Override
    protected ProcessBuilder createProcessBuilder(Database database) {
        String liquibaseCatalogName = database.getLiquibaseCatalogName();

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        OutputStreamWriter fileWriter = null;
        String nlsLang = determineNlsLangValue(database);
        try {
            inputStream = openSqlStream();
            // With no change encoding, the global output encoding is used. The reader and writer
            // share this one charset, so the copied body keeps its characters.
            String encoding = getEncoding();
            if (encoding == null) {
                encoding = LiquibaseConfiguration.getInstance().getConfiguration(GlobalConfiguration.class).getOutputEncoding();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            fileWriter = new OutputStreamWriter(new FileOutputStream(outFile),
                    Charset.forName(encoding).newEncoder());
            String spoolDir = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getSqlplusSpool();
            lbLog.debug("AppDBAConfiguration dradedex.liquibase.appdba.sqlplus.spool is set to " + spoolDir);

            String fileName = Optional.ofNullable(getPath())
                    .orElseThrow(() -> new RuntimeException("Property 'path' cannot be null for sql change"));
            //trim path and name for spool
            fileName = fileName.replace(" ", "_").replaceFirst(".*/","").replaceFirst(".*\\\\","");

            // For a path of sql/my dir/load data.sql, the steps above give load_data.sql, so the
            // spool file is load_data.sql.log in the spool directory. Two changes with the same
            // base name therefore share one spool file.
            spoolFile = new File(spoolDir, fileName + ".log");

            lbLog.debug("  sqlplus change will spool to " + spoolFile.getAbsolutePath());

            // ECHO ON puts each statement into the spool, and DEFINE OFF stops an & in the body
            // from being read as a substitution variable.
            fileWriter.write("SET ECHO ON\n");
            fileWriter.write("SET DEFINE OFF\n");
            // With commit-on-exit suppressed, no error logging is set up. The create, query and
            // drop methods check the same setting and skip the table in that mode.
            if (suppressCommitOnExit()) {
                fileWriter.write("SET EXITCOMMIT OFF\n");
            } else {
                // The identifier ties the logged rows to this instance, and TRUNCATE clears
                // earlier rows when logging starts.
                fileWriter.write(String.format("SET ERRORLOGGING ON TABLE %s.%s TRUNCATE IDENTIFIER '%s' \n", liquibaseCatalogName,
                        DRADEDEX_SPERRORLOG, errorLoggingIdentifier));
            }
            // Any SQL error ends sqlplus with a failure code. ROLLBACK is added only when
            // enableRollbackOnError is TRUE; null counts as off.
            fileWriter.write("WHENEVER SQLERROR EXIT FAILURE");
            if (enableRollbackOnError != null && enableRollbackOnError) {
                fileWriter.write(" ROLLBACK");
            }
            fileWriter.write(";\n");
            fileWriter.write(String.format("exec DBMS_APPLICATION_INFO.SET_CLIENT_INFO ('%s');\n", "Dradedex Client"));
            String defaultSchemaName = determineDefaultSchemaName(database);
            // Statements in the body that carry no schema prefix resolve against the change's
            // default schema.
            fileWriter.write("ALTER SESSION SET CURRENT_SCHEMA="+defaultSchemaName+";\n");
            // sqlplus spools to a file with the spool file's name in java.io.tmpdir, and
            // processResult moves it to spoolFile afterwards.
            tmpSpoolFile = new File(System.getProperty("java.io.tmpdir"), spoolFile.getName());
            String absolutePath = tmpSpoolFile.getAbsolutePath();
            //quote the spool path so whitespace in it is kept
            absolutePath = "\"" + absolutePath + "\"";
            // The SPOOL argument is quoted above, so sqlplus spools to the same path that
            // moveTmpSpoolFile looks for.
            fileWriter.write("SPOOL " + absolutePath + "\n");

            fileWriter.write("\n\n");
            fileWriter.write("SET SQLBLANKLINES ON");
            fileWriter.write("\n\n");

            // With the default first, only the first body line that matches spool is examined. A
            // line such as spool out.log or spool off becomes empty, and later spool lines stay. A
            // matching line not ending in .log, such as spool out.txt, is kept but still counts as
            // that first line.
            String removeSpools = getRemoveSpools();
            if (removeSpools == null) {
                removeSpools = "first";
            }
            removeSpools = removeSpools.toLowerCase();
            boolean removedSpool = false;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.matches("(?im)^\\s*spool .*")
                        && !removeSpools.equals("none")) {
                    if (removeSpools.equals("all") || !removedSpool) {
                        line = line.replaceAll("(?im)^\\s*spool.*\\.log\\s*[;]*\\s*$", "");
                        line = line.replaceAll("(?im)^\\s*spool off\\s*[;]*\\s*$", "");
                    }
                    removedSpool = true;
                }
                // Carriage returns are dropped, so every copied line ends with a bare newline.
                line = line.replace("\r", "");
                fileWriter.write(line);
                fileWriter.write("\n");
            }

            // The closing EXIT makes sqlplus leave once the script ends instead of waiting for
            // more input.
            fileWriter.write("\nEXIT;\n");
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        } finally {
            // The streams are closed quietly in the finally block, so a close error can't hide an
            // exception from the write loop.
            IOUtils.closeQuietly( inputStream );
            IOUtils.closeQuietly( bufferedReader );
            IOUtils.closeQuietly( fileWriter );
        }

        lbLog.debug("sqlplus command: "+getCommandString());

        ProcessBuilder processBuilder = super.createProcessBuilder(database);
        processBuilder.directory(calcWorkingDirectory());
        // LD_LIBRARY_PATH is replaced, not extended, with the client directory. NLS_LANG is set
        // only when the nlsLang database attribute is not empty; otherwise the inherited value
        // stays.
        processBuilder.environment().put("LD_LIBRARY_PATH",getOracleDir().getAbsolutePath());

        if (StringUtil.isNotEmpty(nlsLang)) {
            lbLog.debug("NLS_LANG value set: " + nlsLang);
            processBuilder.environment().put(NLS_LANG, nlsLang);
        }
        return processBuilder;
    }

    private boolean suppressCommitOnExit() {
        return LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).isSuppressCommitOnExit();
    }

    @Override
	protected String getCommandString() {
		//mask the quoted password in the connection argument
		return StringUtil.join(finalCommandArray," ").replaceFirst("(-L .*?)/\".*?\".*?@","$1/*****@");
	}

	/**
	 * outFile is set on the first call only, from the temp-path setting or as a new temp file, and
	 * its parent directories are created; later calls reuse it. The client directory and
	 * executable are checked before anything is added to the command.
	 */
	@Override
	protected List<String> createFinalCommandArray(Database database) {
		
		File clientDir = this.getOracleDir();
		
		if (!clientDir.exists()) {
			throw new UnexpectedLiquibaseException("Could not locate the directory '"+clientDir.getAbsolutePath()+"' where the sqlplus client should be located.");
		}
		
		List<String> commandArray = super.createFinalCommandArray(database);
		
		if (outFile == null ) {
			String tempFilePath = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getSqlplusTempPath();
			if ( tempFilePath == null ) {
				try {
					outFile = File.createTempFile("liquibase-sqlplus-", ".sql");
				} catch (IOException e) {
					throw new UnexpectedLiquibaseException(e);
				}
			} else {
				outFile = new File(tempFilePath);
			}
			
			outFile.getAbsoluteFile().getParentFile().mkdirs();
		}
		
		String clientName;
		// The executable name depends on the os.name property: sqlplus.exe on Windows, sqlplus
		// elsewhere.
		if (StringUtil.trimToEmpty(System.getProperties().getProperty("os.name")).toLowerCase().startsWith("windows")) {
				clientName = "sqlplus.exe";
		} else {
				clientName = "sqlplus";
		}
		
		File sqlPlusExec = new File(clientDir,clientName);
		
		if (! sqlPlusExec.exists() ) {
			throw new UnexpectedLiquibaseException("Could not locate the executable '"+sqlPlusExec.getName()+"' in the directory '"+clientDir.getAbsolutePath()+"'.");
		}
		
		if (! sqlPlusExec.canExecute() ) {
			throw new UnexpectedLiquibaseException("The file '"+sqlPlusExec.getName()+"' in the directory '"+clientDir.getAbsolutePath()+"' is not executable.");
		}
		
		// -L makes sqlplus try the logon only once instead of prompting again. It is added only
		// when the base command does not already contain it.
		if ( ! commandArray.contains("-L") ) {
			commandArray.add("-L");
		}
		commandArray.add(buildConnectionString(database));
		// The resulting command is, for example, /opt/client/sqlplus -L user/"pw"@svc
		// @/tmp/liquibase-sqlplus-42.sql.
		commandArray.add("@"+outFile.getAbsolutePath());
		
		
		String canonicalPathToSqlPlus;
		
		try {
			canonicalPathToSqlPlus = sqlPlusExec.getCanonicalPath();
			commandArray.set(0, canonicalPathToSqlPlus);
			return commandArray;
		} catch (IOException ioe) {
			throw new UnexpectedLiquibaseException(ioe);
		}
		
	}	

	/**
	 * The base working directory wins; only when it is null does sqlplus run in the client
	 * directory.
	 */
	@Override
	protected File calcWorkingDirectory() {
		File workingDirectory = super.calcWorkingDirectory();
		if (workingDirectory!=null) {
			return workingDirectory;
		}
		 return getOracleDir();
	}

	/**
	 * Builds a new File from the client-path setting on each call; validate reports when that
	 * setting is missing.
	 */
	private File getOracleDir() {
		return new File(LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getOracleClientPath());
	}

    public File getSpoolFile() {
        return spoolFile;
    }

    /**
     * Stays null until createProcessBuilder has chosen the spool file.
     */
    @Override
    public File getCommandOutputFile() {
		return spoolFile;
	}

	/**
	 * The table is ensured before the process starts because the script's ERRORLOGGING setting
	 * writes into it.
	 */
	@Override
	protected void executeCommand(Database database) throws Exception {
        createDradedexSpErrorLogIfNeeded(database);
		try {
			super.executeCommand(database);
		} finally {
			// The generated script is kept only when the keep setting is on, also when the run
			// fails. A failed delete is only logged.
			if (outFile != null && ! LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getSqlplusTempKeep()) {
				if (! outFile.delete() ) {
					lbLog.debug("Could not delete the file "+outFile.getPath());
				}
			}
		}
	}

    /**
     * Looks up the table in ALL_TABLES by owner and name, comparing both exactly as given. If it
     * is absent, the table is created with the columns that error logging fills. Both the check
     * and the create fail with DradedexSpErrorLogException.
     */
    private void createDradedexSpErrorLogIfNeeded(Database database) {
        if(suppressCommitOnExit()){
            return;
        }
        String liquibaseCatalogName = database.getLiquibaseCatalogName();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<?> dradedexSpErrorLogResultList;
        try {
            String sqlToCheckIfDradedexSpErrorLogExist = String.format("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='%s' AND TABLE_NAME='%s'", liquibaseCatalogName,DRADEDEX_SPERRORLOG);
            dradedexSpErrorLogResultList = executor.queryForList(new RawSqlStatement(sqlToCheckIfDradedexSpErrorLogExist), String.class);
        } catch (DatabaseException databaseException) {
            throw new DradedexSpErrorLogException(String.format("Can't check if  table: %s exist due to an error", DRADEDEX_SPERRORLOG), databaseException);
        }
        // A table that was already there is marked so dropDradedexSpErrorLog leaves it in place.
        if (dradedexSpErrorLogResultList != null && !dradedexSpErrorLogResultList.isEmpty()) {
            lbLog.info("DRADEDEX_SPERRORLOG table detected in tracking schema. This will be used to for sqlplus error logging.");
            isSpErrorTableExistsPriorToDeployment = true;
            return;
        }
        try {
            String sqlToCreateDradedexSpErrorLog = String.format("CREATE TABLE %s.%s (username VARCHAR(256), timestamp TIMESTAMP, script VARCHAR(256), identifier VARCHAR(256), message CLOB, statement CLOB)",
                    liquibaseCatalogName, DRADEDEX_SPERRORLOG);
            executor.execute(new RawSqlStatement(sqlToCreateDradedexSpErrorLog));
        } catch (DatabaseException databaseException) {
            throw new DradedexSpErrorLogException(String.format("Can't create table: %s.%s exist due to an error", liquibaseCatalogName, DRADEDEX_SPERRORLOG), databaseException);
        }
    }

    /**
     * The spool file is moved first so that checkSpoolFileForSP2Errors reads it at its final path.
     * The checks run in order: logged rows, then the base result check, then SP2 messages. The
     * first check that fails ends the method with its exception.
     */
    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
		moveTmpSpoolFile();
        RuntimeException failure = null;
        try {
            List<?> dradedexSpErrorLogResultList = processResultFromDradedexSpErrorLog(returnCode, database);
            if (dradedexSpErrorLogResultList != null && !dradedexSpErrorLogResultList.isEmpty()) {
                StringBuilder resultMessageBuilder = new StringBuilder();
                for (Object dradedexSpErrorLogResult : dradedexSpErrorLogResultList) {
                    resultMessageBuilder.append(dradedexSpErrorLogResult.toString().concat("\n"));
                }
                // Each logged row becomes one line of the exception message.
                throw new DradedexSpErrorLogException(resultMessageBuilder.toString());
            }
            super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
            // When the captured output holds the truncation marker, SP2 messages are read from the
            // whole spool file instead of from the cut output.
            String errorMessage = infoStreamOut.contains("...[TRUNCATED]...") ? checkSpoolFileForSP2Errors(spoolFile) : checkCommandOutputForSP2Errors(infoStreamOut);
            if (StringUtil.isNotEmpty(errorMessage)) {
                throw new DradedexSpErrorLogException(errorMessage);
            }
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        } finally {
            try {
                dropDradedexSpErrorLog(database);
            } catch (RuntimeException dropException) {
                if (failure == null) {
                    throw dropException;
                }
                failure.addSuppressed(dropException);
            }
        }
    }

    /**
     * Returns the matched texts joined by newlines, or an empty string when nothing matches, which
     * processResult treats as no error.
     */
    private String checkCommandOutputForSP2Errors(String commandOutput) {
        Matcher matcher = SP2_ERROR_PATTERN.matcher(commandOutput);
        List<String> errors = new ArrayList<>();
        while (matcher.find()) {
            String error = matcher.group(1);
            errors.add(error);
        }
        return errors.stream().collect(Collectors.joining("\n"));
    }

    /**
     * Reading line by line, the pattern can't see the next line, so a matching line that ends with
     * a colon is held. It is joined without a separator to the following line: SP2-0001: then text
     * gives SP2-0001:text. Returns an empty string for a null file; a read error is logged and
     * thrown.
     */
    private String checkSpoolFileForSP2Errors(File generatedSpoolFile) {
        if (generatedSpoolFile == null) {
            return "";
        }
        List<String> errors = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader reader = Files.newBufferedReader(generatedSpoolFile.toPath());) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = SP2_ERROR_PATTERN.matcher(line);
                if (matcher.find()) {
                    if (line.trim().endsWith(":")) {
                        stringBuilder.append(line);
                        continue;
                    } else {
                        errors.add(line);
                    }
                }
                if(stringBuilder.length() > 0) {
                    stringBuilder.append(line);
                    errors.add(stringBuilder.toString());
                    stringBuilder.setLength(0);
                }
            }
        } catch (IOException e) {
            lbLog.severe("Failed to read spool file!", e);
            throw new DradedexSpErrorLogException("Failed to read spool file!", e);
        }
        return errors.stream().collect(Collectors.joining("\n"));
    }

    /**
     * Leaves a table that existed before the run, and does nothing when commit-on-exit is
     * suppressed, since no table was created in that mode.
     */
    private void dropDradedexSpErrorLog(Database database) {
        if (isSpErrorTableExistsPriorToDeployment) {
            lbLog.info("DRADEDEX_SPERRORLOG table existed prior to deploy operation and will not be dropped.");
            return;
        } else if(suppressCommitOnExit()){
            return;
        }
        String liquibaseCatalogName = database.getLiquibaseCatalogName();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        try {
            executor.execute(new RawSqlStatement(String.format("DROP TABLE %s.%s", liquibaseCatalogName, DRADEDEX_SPERRORLOG)));
        } catch (DatabaseException databaseException) {
            throw new DradedexSpErrorLogException(String.format("Unable to drop table: %s.%s due to an error. Table is locked or it was accidentally dropped",
                    liquibaseCatalogName, DRADEDEX_SPERRORLOG), databaseException);
        }
    }

    /**
     * When the query fails after a non-zero return code, this returns null instead of throwing,
     * and processResult moves on to its later checks. With return code 0, the query error is
     * thrown.
     */
    private List<?> processResultFromDradedexSpErrorLog(int errorCode, Database database) {
        if(suppressCommitOnExit()){
            return Collections.emptyList();
        }
        String liquibaseCatalogName = database.getLiquibaseCatalogName();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<?> dradedexSpErrorLogResultList = null;
        try {
            // Each row reads as Query: <statement>>>> Has an error: <message>, and the identifier
            // filter keeps only this instance's rows.
            String sqlToFetchSpErrorLog = String.format("select CONCAT(CONCAT('Query: ', STATEMENT), CONCAT('>>> Has an error: ', MESSAGE)) as ERROR_MESSAGE from %s.%s WHERE IDENTIFIER='" + errorLoggingIdentifier + "'",
                    liquibaseCatalogName, DRADEDEX_SPERRORLOG);
            dradedexSpErrorLogResultList = executor.queryForList(new RawSqlStatement(sqlToFetchSpErrorLog), String.class);
        } catch (DatabaseException databaseException) {
            if (errorCode == 0) {
                throw new DradedexSpErrorLogException(String.format("Table: %s unacceptable due to an error. ",
                        DRADEDEX_SPERRORLOG), databaseException);
            }
        }
        return dradedexSpErrorLogResultList;
    }

	/**
	 * Moves the temporary spool file to the configured spool location.
	 * If the temporary file is not found under its own name, the path is reinterpreted
	 * with the platform encoding from sun.jnu.encoding.
     */
    private void moveTmpSpoolFile() {
        // A missing spool file and a failed move are only logged, so neither one fails the change.
        // An existing file at spoolFile is replaced.
        Optional<Path> sourceTmpSpoolFilePath = getSourceTmpSpoolFilePath();
        if (sourceTmpSpoolFilePath.isEmpty()) {
            lbLog.severe(String.format("Spool file [%s] is missing!", tmpSpoolFile.getAbsolutePath()));
            return;
        }
        try {
            Path source = sourceTmpSpoolFilePath.get();
            Path dest = Paths.get(spoolFile.getAbsolutePath()); //constructing dest from abs path to avoid relative paths
            Files.move(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            lbLog.severe("Failed to copy spool file!", e);
        }
    }

    /**
     * The fallback takes the path's bytes in the default charset and re-decodes them with the
     * charset named by sun.jnu.encoding. It returns that path without checking that it exists.
     * When the two charsets match, there is nothing to retry and the result is empty.
     */
    private Optional<Path> getSourceTmpSpoolFilePath() {
        if (tmpSpoolFile.exists()) {
            return Optional.of(Paths.get(tmpSpoolFile.getAbsolutePath()));
        }
        String platformEncoding = System.getProperty("sun.jnu.encoding");
        if (StringUtil.isEmpty(platformEncoding)) {
            lbLog.warning("No platform encoding from sun.jnu.encoding property");
            return Optional.empty();
        }
        Charset platformCharSet;
        try {
            platformCharSet = Charset.forName(platformEncoding);
        } catch (IllegalArgumentException ex) {
            lbLog.warning(String.format("No charset found for %s", platformEncoding), ex);
            return Optional.empty();
        }
        if (!platformCharSet.name().equals(Charset.defaultCharset().name())) {
            //decode the path bytes with the platform charset instead of the default one
            return Optional.of(Paths.get(new String(tmpSpoolFile.getAbsolutePath().getBytes(), platformCharSet)));
        }
        return Optional.empty();
    }

    /**
     * Runs the base cleanup first, then removes the generated script under the same keep rule as
     * executeCommand.
     */
    @Override
	protected void nonExecutedCleanup() {
		super.nonExecutedCleanup();
		if (! LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class).getSqlplusTempKeep()) {
			if (! outFile.delete() ) {
				lbLog.debug("Could not delete the file "+outFile.getPath());
			}
		}

	}

	private String buildConnectionString(Database database) {
        if (database == null) {
            return null;
        }

        // A non-empty connection-string attribute is returned as it stands, skipping the lookup of
        // password and service.
        String connectionString = (String) ((AbstractJdbcDatabase)database).get(SQLPLUS_CONNECTION_STRING_KEY);
        if(StringUtil.isNotEmpty(connectionString)){
            return connectionString;
        }

        DatabaseConnection connection = database.getConnection();
        String userName = connection.getConnectionUserName();
        String password;
		try {
            // The password comes first from the database attribute, then (on a JDBC connection) by reflection from the
            // driver connection's "password" field. A value whose text names OpaqueString is
            // unwrapped through its get() method.
            password = (String) ((AbstractJdbcDatabase) database).get(DATABASE_PASSWORD_KEY);
            if (password == null && connection instanceof JdbcConnection) {
                OracleConnection oracleConnection = getOracleConnection((JdbcConnection) connection);
                try {
                    Field passwordField = oracleConnection.getClass().getDeclaredField("password");
                    //ensure that it is accessible
                    passwordField.setAccessible(true);
                    //get the value of the password property
                    Object passwordObjValue = passwordField.get(oracleConnection);
                    if (passwordObjValue.toString().contains("jdbc.internal.OpaqueString")) {
                        password = (String) passwordObjValue.getClass().getMethod("get").invoke(passwordObjValue);
                    } else {
                        password = (String) passwordObjValue;
                    }
                } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                    throw new UnexpectedLiquibaseException("Password for sqlplus was not set by the calling program, and could not determine password from connection.");
                }
            }

            if (password == null) {
				throw new UnexpectedLiquibaseException("Password for sqlplus was not set by the calling program, or could not determine password from connection.");
			}
		} catch (NoClassDefFoundError e) {
			throw new UnexpectedLiquibaseException("Required class was not found.\nPlease ensure that your drivers have been properly installed.", e);
		}

		String serviceName = this.getServiceName();
		if (serviceName == null) {
            serviceName = buildServiceName(database);
            if(serviceName == null) {
                throw new UnexpectedLiquibaseException("Service name was not set by the calling program.");
            }
        }
		return userName+"/\""+password+"\"@"+serviceName;
	}

    /**
     * A database property in host:port:sid form, such as dbhost:1521:ORCL, becomes
     * dbhost:1521/ORCL, because only the last colon is replaced. A value with fewer than two
     * colons is used as it stands.
     */
    private String buildServiceName(Database database) {
        String serviceName = (String) ((AbstractJdbcDatabase) database).get(SQLPLUS_SERVICE_KEY);
        if (serviceName == null && database.getConnection() instanceof JdbcConnection) {
            try {
                JdbcConnection connection = (JdbcConnection) database.getConnection();
                OracleConnection oracleConnection = getOracleConnection(connection);
                Properties driverProperties = oracleConnection.getProperties();
                serviceName = (String) driverProperties.get("database");
                if (serviceName.matches(".*\\:.*\\:.*")) {
                    serviceName = serviceName.replaceFirst("\\:([^\\:]+)$", "/$1");
                }
            } catch (NoClassDefFoundError e) {
                throw new UnexpectedLiquibaseException("Required class was not found.\nPlease ensure that your drivers have been properly installed.", e);
            }
        }
        return serviceName;
    }

    /**
     * Can return null, in which case createProcessBuilder leaves NLS_LANG unchanged.
     */
    private String determineNlsLangValue(Database database) {
        String nlsLangValue = (String) ((AbstractJdbcDatabase) database).get(NLS_LANG_KEY);
        return nlsLangValue;
    }

    /**
     * Assumes the wrapped JDBC connection is the Oracle driver's connection; otherwise the cast
     * throws ClassCastException.
     */
    private OracleConnection getOracleConnection(JdbcConnection connection) {
        Connection underlyingConnection = connection.getUnderlyingConnection();
        return (OracleConnection) underlyingConnection;
    }

    /**
     * Uses the masked command string, so the password does not appear in this text.
     */
    public String toString() {
		return "external process '"+getCommandString()+"'";
	}

	@Override
	public String getCommandOutput() {
		// Returns null until createProcessBuilder has chosen the spool file; after that, the
		// file's content is read on each call.
		if (spoolFile==null) {
			return null;
		}		
		return CommandOutputUtil.readCommandOutput(spoolFile);
	}

	@Override
	public String getCommandOutputFilename() {
		return spoolFile != null ? spoolFile.getName() : null;
	}

	/**
	 * Counts the lines of the same spool file that getCommandOutput reads.
	 */
	@Override
	public long getNumberOfLines() {
		return CommandOutputUtil.countNumberOfLines(spoolFile);
	}

    private void transformSpErrorLogTableToTSpErrorLogTable(OutputStreamWriter fileWriter) throws IOException {
        fileWriter.write("\n");
        fileWriter.write("\n");
        fileWriter.write("ALTER TABLE sperrorlog RENAME TO t_sperrorlog;");
        fileWriter.write("\n");
        fileWriter.write("CREATE VIEW sperrorlog AS SELECT * FROM t_sperrorlog;");
        fileWriter.write("\n");
        fileWriter.write("CREATE OR REPLACE PROCEDURE sperrorlog_prc(");
        fileWriter.write("\n");
        fileWriter.write("username VARCHAR, timestamp TIMESTAMP, script VARCHAR,identifier VARCHAR, message CLOB, statement CLOB) IS");
        fileWriter.write("\n");
        fileWriter.write("PRAGMA AUTONOMOUS_TRANSACTION;");
        fileWriter.write("\n");
        fileWriter.write("BEGIN");
        fileWriter.write("\n");
        fileWriter.write("INSERT INTO t_sperrorlog");
        fileWriter.write("\n");
        fileWriter.write("VALUES (username, timestamp, script, identifier, message, statement);");
        fileWriter.write("\n");
        fileWriter.write("COMMIT;");
        fileWriter.write("\n");
        fileWriter.write("END;");
        fileWriter.write("\n");
        fileWriter.write("/");
        fileWriter.write("\n");
        fileWriter.write("CREATE OR REPLACE TRIGGER sperrorlog_trg INSTEAD OF INSERT ON sperrorlog FOR EACH ROW ");
        fileWriter.write("\n");
        fileWriter.write("CALL sperrorlog_prc(");
        fileWriter.write("\n");
        fileWriter.write(":NEW.username,:NEW.timestamp, :NEW.script,");
        fileWriter.write("\n");
        fileWriter.write(":NEW.identifier, :NEW.message, :NEW.statement)");
        fileWriter.write("\n");
        fileWriter.write("/");
        fileWriter.write("\n");
    }

}
