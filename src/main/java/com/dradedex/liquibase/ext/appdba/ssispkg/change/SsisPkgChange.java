/*
 * Copies an SSIS package file to a SQL Server by running the dtutil command-line tool, targeting
 * either SQL Server package storage under ssisPkgName or a file at ssisDestPath. The inherited
 * shell-command flow drives the run: executeCommand first copies any listed support files with
 * robocopy from the package's folder to ssisSupportFileDestPath. The parent then builds the
 * process through createProcessBuilder and createFinalCommandArray and passes the exit code and
 * streams to processResult, which keeps stdout and stderr. Those stored streams are the change's
 * only reported output, and no output file is exposed. Support-file entries come from nested
 * ssisSupportFile nodes read in load.
 */
package com.dradedex.liquibase.ext.appdba.ssispkg.change;

import com.dradedex.liquibase.ext.appdba.CommandOutputGenerator;
import com.dradedex.liquibase.ext.appdba.command.ExecuteShellCommandChangeAppDBA;
import com.dradedex.liquibase.ext.appdba.config.AppDBAConfiguration;
import com.dradedex.liquibase.ext.appdba.mssql.util.MsSqlUtil;
import com.dradedex.liquibase.ext.appdba.util.CommandOutputUtil;
import com.dradedex.liquibase.ext.appdba.util.ExecutableProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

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
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StringUtil;

/**
 * Copies Microsoft SSIS Packages to the Microsoft SQL Server database
 *
 */
@DatabaseChange(name = "ssisPkg", description = "Copies Microsoft SSIS Packages to the database server", priority = 101)
public class SsisPkgChange extends ExecuteShellCommandChangeAppDBA implements CommandOutputGenerator {

    private GlobalConfiguration globalConfig = LiquibaseConfiguration.getInstance().getConfiguration(GlobalConfiguration.class);
    private AppDBAConfiguration appdbaConfig = LiquibaseConfiguration.getInstance().getConfiguration(AppDBAConfiguration.class);
    private Logger lbLog = Scope.getCurrentScope().getLog(SsisPkgChange.class);

    private String ssisPkgName;
    private SsisDestType ssisDestType;
    private String ssisDestPath;
    private String ssisSupportFileDestPath;
    private List<SsisSupportFile> ssisSupportFiles;
    /**
     * Set only in processResult; before the command runs, getCommandOutput and getNumberOfLines
     * see both as null, which string concatenation renders as the text null.
     */
    private String stdout;
    private String stderr;

    /**
     * Only FILE is tested when building the -Copy argument, so SQL and an unset value both copy
     * into server storage under ssisPkgName.
     */
    public static enum SsisDestType {
        FILE, SQL
    }

    @DatabaseChangeProperty
    public String getSsisPkgName() {
        return ssisPkgName;
    }

    public void setSsisPkgName(String packageName) {
        this.ssisPkgName = packageName;
    }

    @DatabaseChangeProperty
    public SsisDestType getSsisDestType() {
        return ssisDestType;
    }

    public void setSsisDestType(SsisDestType ssisDestType) {
        this.ssisDestType = ssisDestType;
    }

    @DatabaseChangeProperty
    public String getSsisDestPath() {
        return ssisDestPath;
    }

    public void setSsisDestPath(String ssisDestPath) {
        this.ssisDestPath = ssisDestPath;
    }

    @DatabaseChangeProperty
    public String getSsisSupportFileDestPath() {
        return ssisSupportFileDestPath;
    }

    public void setSsisSupportFileDestPath(String ssisSupportFileDestPath) {
        this.ssisSupportFileDestPath = ssisSupportFileDestPath;
    }

    @DatabaseChangeProperty
    public List<SsisSupportFile> getSsisSupportFiles() {
        // Created lazily so validate, load and deploySupportFiles can call isEmpty and add without
        // null checks, even after setSsisSupportFiles(null).
        if (ssisSupportFiles==null) {
            ssisSupportFiles = new ArrayList<>();
        }
        return ssisSupportFiles;
    }

    public void setSsisSupportFiles(List<SsisSupportFile> ssisSupportFiles) {
        this.ssisSupportFiles = ssisSupportFiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValidationErrors validate(Database database) {
        // Parent errors come first; the checks below only add to the same collection.
        ValidationErrors errors = super.validate(database);

        if (getPath() == null) {
            errors.addError("path is required");
        }

        // The support-file copy needs a destination folder whenever support files are listed.
        if (!getSsisSupportFiles().isEmpty() && getSsisSupportFileDestPath() == null) {
            errors.addError("ssisSupportFileDestPath is required when ssisSupportFile entries are listed");
        }

        return errors;
    }

    @Override
    public boolean supports(Database database) {
        // Limited to SQL Server because the destination server and credentials are read from its
        // JDBC connection.
        return database instanceof MSSQLDatabase;
    }

    @Override
    public String getExecutable() {
        return "dtutil";
    }

    @Override
    protected InputStream openSqlStream() throws IOException {
        return openSqlStream(false);
    }

    @Override
    protected ProcessBuilder createProcessBuilder(Database database) {
        lbLog.debug("ssisPkg command: " + getCommandString());

        // The parent's builder is reused and only its working directory is replaced.
        File workingDirectory = calcWorkingDirectory();
        lbLog.debug("ssisPkg working directory: " + workingDirectory.getAbsolutePath());
        ProcessBuilder processBuilder = super.createProcessBuilder(database);
        processBuilder.directory(workingDirectory);
        return processBuilder;
    }

    @Override
    protected List<String> createFinalCommandArray(Database database) {
        String resourcesDir = LiquibaseConfiguration.getInstance().
                getConfiguration(AppDBAConfiguration.class).getResourcesDirectory();
        // Plain concatenation, not normalization: resources directory C:\res and path
        // pkgs/Load.dtsx give C:\res\pkgs/Load.dtsx on Windows; deploySupportFiles builds the same
        // path to find the package folder.
        String ssisPkgAbsolutePath = resourcesDir + File.separator + getPath();

        // The dtutil flags are appended after whatever the parent's list already holds.
        List<String> commandArray = super.createFinalCommandArray(database);
        commandArray.add("-quiet");
        commandArray.add("-File");
        commandArray.add(ssisPkgAbsolutePath);
        commandArray.add("-Copy");
        // Copies to SQL Server storage under the package name, or with ssisDestType FILE to the file
        // ssisDestPath, quoted so that names with spaces stay one argument.
        commandArray.add(getSsisDestType() == SsisDestType.FILE ? "FILE;\"" + getSsisDestPath() + "\"" : "SQL;\"" + getSsisPkgName() + "\"");
        commandArray.add("-DestServer");
        // Sent as host,port, the form SQL Server server names use for an explicit port.
        commandArray.add(getDatabaseServerString(database));

        // Both values must be non-empty for either flag to be added; with just one present,
        // neither is sent.
        String  connectionPassword = MsSqlUtil.getConnectionPassword(database);
        String connectionUsername =  database.getConnection().getConnectionUserName();
        if (StringUtil.isEmpty(connectionUsername) || StringUtil.isEmpty(connectionPassword)) {
            lbLog.debug("database connection is missing username and/or password. Assuming integratedSecurity.");
        } else {
            lbLog.debug("database connection has both username and password. Adding -DestUser and -DestPassword to commandArray.");
            commandArray.add("-DestUser");
            commandArray.add(connectionUsername);
            commandArray.add("-DestPassword");
            commandArray.add(connectionPassword);
        }
        // Only this masked copy is logged; the returned list still holds the real password.
        List<String> printableCommands = getPrintableCommands(commandArray);
        lbLog.debug("SsisPkgChange command is " + printableCommands);
        return commandArray;
    }

    @Override
    public String toString() {
        return "external process '" + getCommandString() + "'";
    }

    @Override
    public String getCommandOutputFilename() {
        // For the SSIS changetype, we generate stdout and stderr and don't leave just
        // one (single) file lying around. So return null here and instead rely on
        // getCommandOutput() to return both stdout and stderr.
        return null;
    }

    @Override
    public String getCommandOutput() {
        // With stdout "ok" and stderr "" this yields "stdout:\nok\nstderr:\n", and
        // getNumberOfLines counts the lines of that combined text.
        return "stdout:\n" + stdout + "\nstderr:\n" + stderr;
    }

    // SSIS doesn't have its own native log file (all output is sent to
    // stdout/stderr), so there is no output file to return.
    @Override
    public File getCommandOutputFile() {
        return null;
    }

    @Override
    public long getNumberOfLines() {
        // Count the lines of the combined stdout/stderr output
        return CommandOutputUtil.countNumberOfLines(getCommandOutput());
    }

    // Builds the command string from finalCommandArray with the password redacted.
    @Override
    protected String getCommandString() {
        // Reads the parent's finalCommandArray, so it reflects the most recently built argument
        // list, with the password masked.
        return StringUtil.join(getPrintableCommands(finalCommandArray), " ");
    }

    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        // The parent handles the result first; if it throws, stdout and stderr keep their earlier
        // values.
        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
        this.stderr = errorStreamOut;
        this.stdout = infoStreamOut;
    }

    @Override
    public String getRawSql() {
        return "SSIS Packages do not contain SQL";
    }

    private String getDatabaseServerString(Database database) {
        String url = database.getConnection().getURL();
        String hostname;
        String port;

        // Typical Microsoft jdbc urls look like this:
        //   jdbc:sqlserver://db.example:1433;databaseName=sample_db;integratedSecurity=true
        //
        // DATABASE_URL_PATTERN matches urls of this style; group(1) is the hostname/IP address
        // and group(2) is the port number. Otherwise fall back to stripping the url down to
        // the hostname and using the default port.
        Matcher matcher = DATABASE_URL_PATTERN.matcher(url);
        if (matcher.matches()) {
            hostname = matcher.group(1);
            port = matcher.group(2);
        } else {
            hostname = url.replaceFirst(".*?//", "").replaceFirst(":.*", "").replaceFirst(";.*", "");
            port = "1433"; // default port for MSSQL
        }

        return hostname + "," + port;
    }

    /**
     * Masks only the single argument right after -DestPassword, so [-DestUser, sa, -DestPassword,
     * pw] logs as [-DestUser, sa, -DestPassword, ***redacted***]; the flag is cleared after every
     * other argument.
     */
    private List<String> getPrintableCommands(List<String> commandArray) {
        List<String> printableCommands = new ArrayList<String>();
        boolean nextArgIsPassword = false;
        for (String argument : commandArray) {
            if (nextArgIsPassword) {
                printableCommands.add("***redacted***");
                nextArgIsPassword = false;
            } else {
                printableCommands.add(argument);
                if (argument.equals("-DestPassword")) {
                    nextArgIsPassword = true;
                } else {
                    nextArgIsPassword = false;
                }
            }
        }
        return printableCommands;
    }

    @Override
    protected void executeCommand(Database database) throws Exception
    {
        // Support files are copied before dtutil runs, and a copy failure propagates so the
        // package is never deployed.
        deploySupportFiles();
        super.executeCommand(database);
    }

    private void deploySupportFiles() throws Exception
    {
        // With no support files listed, robocopy is not started.
        if (!getSsisSupportFiles().isEmpty())
        {
            try
            {
                String commandExecutable = "robocopy.exe";
                int numberOfRetries = 4;
                int waitTimeBetweenRetries = 30; // seconds
                String resourcesDir = LiquibaseConfiguration.getInstance().
                        getConfiguration(AppDBAConfiguration.class).getResourcesDirectory();
                File ssisPackageFile = new File(resourcesDir + File.separator + getPath());
                // robocopy copies from the folder that contains the package file, so support files
                // are expected beside the package.
                String packageDirectory = ssisPackageFile.getParentFile().getAbsolutePath();
                List<String> commandArray = new ArrayList<>();
                commandArray.add(commandExecutable);
                commandArray.add("\"" + packageDirectory + "\""); // copy support files from folder containing the Package file
                commandArray.add("\"" + ssisSupportFileDestPath + "\""); // Destination folder
                for (SsisSupportFile supportFile: getSsisSupportFiles())
                {
                    // Only the file name is passed and any folder part of the listed path is
                    // dropped, since robocopy takes the source folder and the file names as
                    // separate arguments.
                    File sf = new File(supportFile.path);
                    commandArray.add("\"" + sf.getName() + "\"");
                }
                // robocopy retries each failed copy up to 4 times, waiting 30 seconds between
                // tries.
                commandArray.add("/r:" + numberOfRetries);
                commandArray.add("/w:" + waitTimeBetweenRetries);
                commandArray.add("/is"); // Overwrite files even if unchanged.
                List<String> printableCommands = getPrintableCommands(commandArray);
                lbLog.debug("Command for copying SSIS support files is: " + printableCommands);
                ExecutableProcess process = new ExecutableProcess(commandArray);
                int rc = process.run();
                String msg = commandExecutable + " returned exit code " + rc + "\nSystemOut: " +
                        process.getSystemOut() +  "\nSystemErr: " + process.getSystemErr() + "\n";
                lbLog.debug(msg);
                // robocopy exit codes of 0,1,2 or 3 are considered "success" or at least warnings
                if (rc>3){
                    throw new UnexpectedLiquibaseException(msg);
                }
            }
            catch (Exception e)
            {
                // The exit-code exception above is also caught here, so any exception from the
                // copy is logged as severe before being rethrown unchanged.
                lbLog.severe("Error while copying SSIS support files! " + e.getMessage(), e);
                throw e;
            }
        }
    }

    @Override
    public void load(ParsedNode parsedNode, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        // The parent loads the standard attributes first; support files are then gathered from
        // child nodes.
        super.load(parsedNode, resourceAccessor);

        List<ParsedNode> supportFileNodes = parsedNode.getChildren(null, "ssisSupportFile");
         for (ParsedNode node : supportFileNodes) {
            // Each path attribute may list several files: path="a.csv, b.xml" adds two entries,
            // a.csv and b.xml.
            for (String path : StringUtil.splitAndTrim((String) node.getChildValue(null, "path", ""),",")) {
                SsisSupportFile supportFile = new SsisSupportFile();
                supportFile.path = path;
                getSsisSupportFiles().add(supportFile) ;
            }
        }
    }

    /**
     * Holds one support-file path; equality and hash use only path, so two entries with equal
     * paths compare equal, though the list still keeps both.
     */
    protected static class SsisSupportFile implements Cloneable {

        protected String path;

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        public String toString()
        {
            return "[SsisSupportFile path=\"" + path + "\"]";
        }

        @Override
        public SsisSupportFile clone()
        {
            try
            {
                SsisSupportFile clone = (SsisSupportFile) super.clone();
                clone.setPath(String.valueOf(this.getPath()));
                return clone;
            }
            catch (CloneNotSupportedException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof SsisSupportFile))
            {
                return false;
            }

            SsisSupportFile other = (SsisSupportFile) o;

            return Objects.equals(path, other.path);
        }

        @Override
        public int hashCode()
        {
            // A null path hashes to 0, matching equals, which treats two null paths as equal.
            return path != null ? path.hashCode() : 0;
        }
    }
}
