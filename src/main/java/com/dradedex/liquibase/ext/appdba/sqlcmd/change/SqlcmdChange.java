/*
 * Runs a SQL script against SQL Server through the sqlcmd command-line client as a changelog
 * change. createFinalCommandArray picks or creates a temporary input file and builds the sqlcmd
 * arguments from the connection. createProcessBuilder then copies the script into that file,
 * prefixing an :OUT redirect to the resolved log file and a USE of the catalog, and filtering :out
 * lines. After the run, processResult fails on a non-zero exit code or an error message in the
 * output, and the temporary file is deleted unless configured to be kept.
 */
package com.dradedex.liquibase.ext.appdba.sqlcmd.change;

import com.dradedex.liquibase.ext.appdba.CommandOutputGenerator;
import com.dradedex.liquibase.ext.appdba.command.ExecuteShellCommandChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.mssql.util.MsSqlUtil;
import com.dradedex.liquibase.ext.appdba.util.CommandOutputUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.configuration.GlobalConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.Scope;
import liquibase.logging.Logger;
import liquibase.statement.SqlStatement;
import org.apache.commons.io.IOUtils;
import liquibase.util.StringUtil;

@DatabaseChange(name = "sqlcmd",
  description = "Executes sqlcmd",
  priority = 101)

public class SqlcmdChange extends ExecuteShellCommandChangeAppDBA implements CommandOutputGenerator {

  public static final String MULTI_SUBNET_FAILOVER_PROPERTY_KEY = "multiSubnetFailover";

  private Logger lbLog = Scope.getCurrentScope().getLog(SqlcmdChange.class);

  private Integer codepage;
  /**
   * Controls :out lines already in the script: 'none' keeps them, 'all' (the default when null)
   * blanks every one, and any other value blanks only the first.
   */
  private String removeOuts;
  private String logFile;
  /**
   * Set in createProcessBuilder once the log path is resolved; until then the output accessors
   * return null or zero.
   */
  private String canonicalLogFilePath;
  private String catalogName;
  /**
   * Temporary copy of the script that sqlcmd reads with -i; created on the first
   * createFinalCommandArray call and reused afterwards.
   */
  private File outFile;

  public SqlcmdChange() {
    super();

    this.maxStreamGobblerOutput = 5_000;
  }

  @Override
  public ValidationErrors validate(Database database) {
    // Adds to the inherited errors rather than replacing them; the client path is required because
    // getMSSQLDir builds the client directory from it.
    ValidationErrors errors = super.validate(database);

    if (LiquibaseConfiguration.getInstance()
            .getConfiguration(AppDBAConfiguration.class).getMSSQLClientPath() == null) {
      errors.addError("dradedex.liquibase.appdba.mssql.client is not set, cannot run <sqlcmd> change type.");
    }

    if (getPath() == null) {
      errors.addError("path is required");
    }

    return errors;
  }

  public boolean supports(Database database) {
    // Restricts the change to SQL Server; createProcessBuilder and createFinalCommandArray cast
    // the database to MSSQLDatabase.
    return database instanceof MSSQLDatabase;
  }

  @DatabaseChangeProperty
  public Integer getCodepage() {
    return codepage;
  }

  public void setCodepage(Integer codepage) {
    this.codepage = codepage;
  }

  @DatabaseChangeProperty
  public String getRemoveOuts() {
    return removeOuts;
  }

  public void setRemoveOuts(String removeOuts) {
    this.removeOuts = removeOuts;
  }

  @DatabaseChangeProperty
  public String getLogFile() {
    return logFile;
  }

  public void setLogFile(String logFile) {
    this.logFile = logFile;
  }

  @DatabaseChangeProperty
  public String getCatalogName() {
    return catalogName;
  }

  public SqlcmdChange setCatalogName(String catalogName) {
    this.catalogName = catalogName;
    return this;
  }

  private String getCanonicalLogFilePath() {
    return canonicalLogFilePath;
  }

  public File getCommandOutputFile(){
    if (this.canonicalLogFilePath != null){
      return new File(this.canonicalLogFilePath);
    }
    return null;
  }

  public long getNumberOfLines(){
    // Counts the lines of the sqlcmd log file; 0 when no log path has been resolved yet.
    if (getCommandOutputFile() != null){
      return CommandOutputUtil.countNumberOfLines(getCommandOutputFile());
    }
    return 0;
  }

  public String getExecutable() {
    File mssql = getMSSQLDir();

    // Falls back to the bare name 'sqlcmd' when the client directory or the executable in it is
    // missing; createFinalCommandArray later replaces this entry with a checked path.
    if (mssql == null || !mssql.exists()) return "sqlcmd";

    try {
      File f = new File(mssql.getCanonicalPath(), "sqlcmd");
      if (!f.exists()) return "sqlcmd";
      return f.getCanonicalPath();
    } catch (IOException ioe) {
      throw new UnexpectedLiquibaseException(ioe);
    }
  }

  /**
   * Deletes the temporary sqlcmd input file after execution, unless it is configured to be kept.
   */
  @Override
  protected void executeCommand(Database database) throws Exception {
    try {
      super.executeCommand(database);
    } finally {
      // Runs in finally so the temporary script is removed whether sqlcmd succeeded or threw,
      // unless the keep-temp setting is on.
      if (outFile != null && !LiquibaseConfiguration.getInstance()
              .getConfiguration(AppDBAConfiguration.class).getSqlcmdTempKeep()) {
        if (!outFile.delete()){
          lbLog.debug("Could not delete the file " + outFile.getPath());
        }
      }
    }
  }

  @Override
  protected void nonExecutedCleanup() {
    super.nonExecutedCleanup();
    // When the command is not run, the temporary script is removed under the same keep-temp rule
    // as after execution.
    if (!LiquibaseConfiguration.getInstance()
            .getConfiguration(AppDBAConfiguration.class).getSqlcmdTempKeep()) {
      if (!outFile.delete()){
        lbLog.debug("Could not delete the file " + outFile.getPath());
      }
    }
  }

  @Override
  protected ProcessBuilder createProcessBuilder(Database database) {

    InputStream stream = null;
    BufferedReader sqlStream = null;
    OutputStreamWriter fileWriter = null;
    File workingDir = calcWorkingDirectory();
    final MSSQLDatabase mssql = ((MSSQLDatabase) database);
    String os = System.getProperty("os.name").toLowerCase();

    String crlf="";
    // The generated script's line separator follows the host OS: CRLF when os.name contains 'win',
    // LF otherwise.
    if(os.contains("win")){
      crlf="\r\n";
    }else{
      crlf="\n";
    }

    try {
      stream = openSqlStream();
      // One encoding is used both to read the script and to write the temporary copy; without a
      // change-level encoding the global output encoding applies.
      String encoding = getEncoding();
      if (encoding == null) {
        encoding = LiquibaseConfiguration.getInstance().getConfiguration(GlobalConfiguration.class).getOutputEncoding();
      }

      sqlStream = new BufferedReader(new InputStreamReader(stream, encoding));
      // outFile must already be set here; createFinalCommandArray assigns it.
      fileWriter = new OutputStreamWriter(new FileOutputStream(outFile), Charset.forName(encoding).newEncoder());

      if (logFile == null) {
        String logdir = LiquibaseConfiguration.getInstance()
                .getConfiguration(AppDBAConfiguration.class).getSqlCmdLogFileDir();
        lbLog.debug("AppDBAConfiguration dradedex.liquibase.appdba.sqlcmd.logfile.dir is set to " + logdir);

        // The default log name is the script's file name with '/' and '\' directories stripped
        // plus '.log', e.g. path 'db/proc/p1.sql' gives 'p1.sql.log' inside the configured log
        // directory.
        File f = new File(
          logdir,
          getPath()
            .replaceFirst(".*/", "")
            .replaceFirst(".*\\\\", "") + ".log");
        logFile = f.getAbsolutePath();
      }else{
        // Check whether it has a parent folder
        Path _path = Paths.get(logFile);
        // A bare file name such as 'run.log' is placed in the configured log directory when one is
        // set; a name with any parent folder is left as given.
        if(_path.getParent()==null){
          // Has no parent folder, let's try to find the config
          String logdir = LiquibaseConfiguration.getInstance()
                  .getConfiguration(AppDBAConfiguration.class).getSqlCmdLogFileDir();
          if(logdir != null) {
            lbLog.debug("AppDBAConfiguration dradedex.liquibase.appdba.sqlcmd.logfile.dir is set to " + logdir);
            File f = new File(logdir, logFile);
            logFile = f.getAbsolutePath();
          }
        }
      }
      // Resolve the path of the logging destination
      String logging = calcWorkingFilePath(workingDir, logFile);
      this.canonicalLogFilePath=calcCanonicalPath(logging, logFile);
      lbLog.debug("  sqlcmd change will log to " + logFile);
      lbLog.debug("  the canonical path is " + canonicalLogFilePath);

      if (getLogFile() != null) {
        // logFile is non-null after the resolution above, so the script begins with an :OUT
        // redirect to it followed by GO.
        fileWriter.write(":OUT \"" + logFile + "\"" + crlf + "GO" + crlf);
      }

      String catalogName = (getCatalogName() != null ? getCatalogName() : database.getDefaultCatalogName());
      // Azure databases get no USE statement; createFinalCommandArray selects their catalog with
      // -d instead.
      if (catalogName != null &&
          !mssql.isAzureDb())  {
        fileWriter.write("USE [" + catalogName + "]" + crlf + "GO" + crlf);
      }

      String removeOuts = getRemoveOuts();
      if (removeOuts == null) removeOuts = "all";
      removeOuts = removeOuts.toLowerCase();

      boolean removedOut = false;
      String l;
      while ((l = sqlStream.readLine()) != null) {
        // Trace with removeOuts 'first' and two ':OUT x' lines: the first is blanked and
        // removedOut set, the second is kept. Blanked lines still get a line separator, so line
        // numbering in the copy matches the script.
        if (l.matches("(?im)^\\s*:out .*") && !removeOuts.equals("none")) {
          if (removeOuts.equals("all") ||
            !removedOut) {
            l = l.replaceAll("(?im)^\\s*:out.*$", "");
          }
          removedOut = true;
        }
        // Strip carriage returns; the line separator is written explicitly
        l = l.replace("\r", "");
        fileWriter.write(l);
        fileWriter.write(crlf);
      }

    } catch (IOException e) {
      throw new UnexpectedLiquibaseException(e);
    } finally {
      // Each stream is closed quietly, so a close failure never hides an exception thrown above.
      IOUtils.closeQuietly(stream);
      IOUtils.closeQuietly(sqlStream);
      IOUtils.closeQuietly(fileWriter);
    }

    lbLog.debug("sqlcmd command: " + getCommandString());

    ProcessBuilder bld = super.createProcessBuilder(database);
    // Runs sqlcmd in the change's working directory, or in the client directory when none is
    // given.
    bld.directory(calcWorkingDirectory());

    return bld;
  }

  /**
   * Absolute log paths are simply canonicalized. Otherwise, with current directory /work and
   * fullLogFile /work/logs/a.log, the relative form 'logs/a.log' is canonicalized back against
   * /work.
   */
  private String calcCanonicalPath(String fullLogFile, String logFile) throws IOException {
    // If it's an absolute path then return it
    if(new File(logFile).isAbsolute()){
      return new File(logFile).getCanonicalPath();
    }
    // Let's get the relative path of logFile against cwd
    Path pathAbsolute = Paths.get(fullLogFile);
    // The current working directory
    String cwd = new File(".").getCanonicalPath();
    Path pathBase = Paths.get(cwd);
    Path pathRelative = pathBase.relativize(pathAbsolute);
    return new File(pathRelative.toString()).getCanonicalPath();
  }
  /**
   * Constructs the path. Requires the parent folder (working directory) and <code>logFile</code>
   */
  private String calcWorkingFilePath(File parent, String logFile) throws IOException {
    // If it's an absolute path then return it
    File f = new File(logFile);
    if(f.isAbsolute()) return f.getCanonicalPath();
    // Otherwise create a relative path to a resource
    f = new File(parent, logFile);
    return f.getCanonicalPath();
  }

  /**
   * Returns the command string in the same manner as ExecuteCommandChange
   * but with the argument following "-P" replaced by "*****"
   * to hide the password from being output.
   */
  @Override
  protected String getCommandString() {
    // Works on a copy, so the real password stays in the array passed to the process. E.g.
    // [sqlcmd, -U, u, -P, pw] prints as 'sqlcmd -U u -P *****'; a trailing '-P' with nothing after
    // it is left as is.
    List<String> maskedCommand = new ArrayList<>(finalCommandArray);
    int passwordIndex = maskedCommand.indexOf("-P");
    if (passwordIndex >= 0 && passwordIndex + 1 < maskedCommand.size()) {
      maskedCommand.set(passwordIndex + 1, "*****");
    }
    return StringUtil.join(maskedCommand, " ");
  }

  @Override
  protected List<String> createFinalCommandArray(Database database) {

    File clientDir = getMSSQLDir();
    // Fails early when the configured client directory does not exist, before any temporary file
    // is created.
    if (!clientDir.exists()) throw new UnexpectedLiquibaseException(
      "Could not locate the directory '" + clientDir.getAbsolutePath()
        + "' where the sqlcmd client should be located.");

    final MSSQLDatabase mssql = ((MSSQLDatabase) database);
    List<String> commandArray = new ArrayList<>();

    commandArray.add(getExecutable());

    // The temp file is made only once per change instance; with a configured temp path that exact
    // file is used, and its missing parent folders are created.
    if (outFile == null) {
      String sqlcmdTempPath = LiquibaseConfiguration.getInstance()
          .getConfiguration(AppDBAConfiguration.class).getSqlcmdTempPath();
      if (sqlcmdTempPath == null) {
        try {
          outFile = File.createTempFile("liquibase-sqlcmd-", ".sql");
        } catch (IOException e) {
          throw new UnexpectedLiquibaseException(e);
        }
      } else {
        outFile = new File(sqlcmdTempPath);
      }
      File parentFile = outFile.getAbsoluteFile().getParentFile();
      // Create the parent folder
      parentFile.mkdirs();
    }

    String file;

    String os = System.getProperties().getProperty("os.name");
    os = StringUtil.trimToEmpty(os).toLowerCase();
    if (os.startsWith("windows")) {
      file = "sqlcmd.exe";
    } else {
      file = "sqlcmd";
    }

    File exec = new File(clientDir, file);
    if (!exec.exists()) throw new UnexpectedLiquibaseException(
      "Could not locate the executable '" + exec.getName() + "' in the directory '"
        + clientDir.getAbsolutePath() + "'.");
    if (!exec.canExecute()) throw new UnexpectedLiquibaseException(
      "The file '" + exec.getName() + "' in the directory '"
        + clientDir.getAbsolutePath() + "' is not executable.");
    // Replaces the getExecutable entry with the verified sqlcmd or sqlcmd.exe path, chosen by
    // whether os.name starts with 'windows'.
    commandArray.set(0, exec.getAbsolutePath());

    // Codepage 65001 (UTF-8) is passed with -f when the change sets none.
    if (getCodepage() != null) {
      commandArray.add("-f");
      commandArray.add(getCodepage().toString());
    } else {
      commandArray.add("-f");
      commandArray.add("65001");
    }

    commandArray.add("-S");
    commandArray.add(
      getDatabaseHostname(mssql));

    String pwd = MsSqlUtil.getConnectionPassword(database);
    String user = database.getConnection().getConnectionUserName();
    // A missing user name or password switches to integrated security with -E instead of -U/-P.
    if (StringUtil.isEmpty(user) || StringUtil.isEmpty(pwd)) {
      lbLog.debug("database connection is missing username and/or password. Assuming integratedSecurity.");
      commandArray.add("-E");
    } else {
      lbLog.debug("database connection has both username and password. Adding -U and -P to commandArray.");
      commandArray.add("-U");
      commandArray.add(user);

      commandArray.add("-P");
      commandArray.add(pwd);
    }

    String catalogName = (getCatalogName() != null ? getCatalogName() : database.getDefaultCatalogName());
    // On Azure the database is selected with -d, since the script copy carries no USE statement
    // there.
    if (mssql.isAzureDb()) {
      lbLog.debug("database connection is Active Directory");
      commandArray.add("-d");
      commandArray.add(catalogName);
    }

    // Active Directory authentication adds -G and -C on top of whichever credential options were
    // chosen above.
    if (MsSqlUtil.isActiveDirectoryAuthentication(database)) {
      commandArray.add("-G");
      commandArray.add("-C");
    }

    commandArray.add("-i");
    commandArray.add(outFile.getAbsolutePath());

    // -b makes sqlcmd exit with an error code on SQL errors, which processResult checks; -e echoes
    // the input.
    commandArray.add("-b");
    commandArray.add("-e");

    addMultiSubnetFailoverToFinalCommandArrayIfNeeded(commandArray, database);

    // User-supplied args come last, after all generated options.
    commandArray.addAll(getArgs());

    return commandArray;
  }

  /**
   * Create the datasource for sqlcmd.  sqlcmd likes that the datasource looks
   * like this: tcp:hostname,port
   */
  private String getDatabaseHostname(Database database) {
    String url = database.getConnection().getURL();

    // use MS recommended port by default
    String host = "";
    String port = "1433";

    String hostPortPattern = ".*?//(.*?):(\\d+)(;.*)?";

    Pattern pattern = Pattern.compile(hostPortPattern);
    Matcher matcher = pattern.matcher(url);

    if (matcher.matches()) {
      host = matcher.group(1);
      port = matcher.group(2);
    } else {
      host = url.replaceFirst(".*?//", "")
        .replaceFirst(":.*", "")
        .replaceFirst(";.*", "");
    }

    return "tcp:" + host + "," + port;
  }

  @Override
  protected File calcWorkingDirectory() {
    File workingDir = super.calcWorkingDirectory();

    // Uses the inherited working directory when set, otherwise the sqlcmd client directory.
    if (workingDir != null) return workingDir;
    return getMSSQLDir();
  }

  private File getMSSQLDir() {
    return new File(LiquibaseConfiguration.getInstance()
            .getConfiguration(AppDBAConfiguration.class).getMSSQLClientPath());
  }

  @Override
  public SqlStatement[] generateStatements(Database database) {
    return super.generateStatements(database);
  }

  @Override
  public String toString() {
    return "external process '" + getCommandString() + "'";
  }

  @Override
  public String getCommandOutput() {
    // Null until createProcessBuilder has resolved the log path.
    if (this.canonicalLogFilePath == null) {
      return null;
    }
    File file = new File(this.canonicalLogFilePath);
    return CommandOutputUtil.readCommandOutput(file);
  }

  @Override
  public String getCommandOutputFilename() {
    File cmdOutFile = getCommandOutputFile();
    return cmdOutFile != null ? cmdOutFile.getName() : null;
  }

  @Override
  protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
    // A non-zero exit code fails at once with sqlcmd's standard output attached.
    if (returnCode != 0) {
      throw new RuntimeException(getCommandString() + " returned a code of " + returnCode + ". "+infoStreamOut);
    }

    super.processResult(returnCode, errorStreamOut, infoStreamOut, database);

    // Output containing 'Msg <number>, ' fails the change even with exit code 0, reporting the
    // masked command and the indented output.
    Pattern sqlErrPattern = Pattern.compile("Msg \\d+, ", Pattern.DOTALL);
    Matcher m = sqlErrPattern.matcher(infoStreamOut);
    if (m.find()) {
      throw new RuntimeException("Error running " + getCommandString() + ":\n" + StringUtil.indent(infoStreamOut));
    }
  }

  private void addMultiSubnetFailoverToFinalCommandArrayIfNeeded(List<String> commandArray, Database database) {
    MSSQLDatabase mssqlDatabase = (MSSQLDatabase) database;
    
    Object multiSubnetFailoverValue = (Object) mssqlDatabase.get(MULTI_SUBNET_FAILOVER_PROPERTY_KEY);

    // Adds -M only when the database's multiSubnetFailover property is set and true.
    if (multiSubnetFailoverValue != null && (Boolean) multiSubnetFailoverValue) {
      commandArray.add("-M");
    }    
  }
}
