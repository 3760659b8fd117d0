/*
 * Runs Python scripts in a GraalVM polyglot context for Liquibase, and getPriority accepts them
 * only with a valid Pro license. The caller supplies Bindings through setBindings. eval creates or
 * reuses a context, adds a DBUtil and a LiquibaseConfigurationAccessor to those bindings, copies
 * every entry into the polyglot bindings, then evaluates the whole script text. The context uses
 * the local executable when executablePath is set and names an existing file, and an embedded
 * virtual file system otherwise. The context stays on the instance across eval calls until close
 * releases it.
 */
package com.ralvizo.executor;

import com.dradedex.liquibase.ext.scripts.ScriptExecutor;
import com.ralvizo.config.PythonScriptConfiguration;
import com.ralvizo.util.DBUtil;
import com.ralvizo.util.LiquibaseConfigurationAccessor;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.security.CodeSource;

import javax.script.Bindings;

import liquibase.Scope;
import liquibase.exception.LiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.util.SystemUtil;

import org.apache.commons.lang3.StringUtils;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.io.IOAccess;
import org.graalvm.polyglot.management.ExecutionListener;
import org.graalvm.python.embedding.utils.VirtualFileSystem;

public class PythonScriptExecutor implements ScriptExecutor {

    /**
     * Environment variable that turns on Python verbose mode
     */
    public static final String PYTHONVERBOSE = "PYTHONVERBOSE";

    /**
     * Environment variable passed to Python as its warning options
     */
    public static final String PYTHONWARNINGS = "PYTHONWARNINGS";

    /**
     * Set by setBindings before eval. eval also writes its own two entries into this same map, so
     * the caller's object is changed.
     */
    private Bindings bindings;

    /**
     * Kept between eval calls so createContext can return it again. close clears it.
     */
    private Context context;

    private static final String PYTHON = "python";

    private static final String PY = "py";

    /**
     * Key for the DBUtil instance that eval adds to the bindings and so passes on to the guest.
     */
    private static final String DBUTIL_BINDING = "dbutil_binding";

    private static final String LIQUIBASE_CONFIG_BINDING = "liquibase_config_binding";

    /**
     * Without a valid Pro license, the user is told how to add one and -1 is returned for any
     * type. With a license, the result is 10 for py or python and -1 otherwise.
     */
    public int getPriority(String scriptType) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            Scope.getCurrentScope().getUI().sendMessage(String.format(
                    "Executing Python scripts requires a valid Liquibase Pro license. Get a free license key at https://ralvizo.com/trial.%n" +
                            "Add liquibase.licenseKey=<yourKey> into your defaults file or " +
                            "use --license-key=<yourKey> before your command in the CLI."));

            return -1;
        }

        if (supports(scriptType)) {
            return 10;
        }

        return -1;
    }

    public boolean supports(String scriptType) {
        // Case is ignored, so PY, Py and Python all match.
        return scriptType.equalsIgnoreCase(PY) || scriptType.equalsIgnoreCase(PYTHON);
    }

    @Override
    public void setBindings(Bindings bindings) {
        this.bindings = bindings;
    }

    @Override
    public Object eval(Reader reader) throws LiquibaseException {
        Object returnValue;
        try {
            // createContext returns the existing context if there is one. It does not store a new
            // one, so the assignment here is what keeps the context for reuse and for close.
            this.context = createContext();
            // Must come before the copy below so that the two added entries reach the guest as
            // well.
            addAdditionalBindings();
            // Each entry, including the two just added, is put into the context's polyglot
            // bindings under its own key.
            bindings.forEach((k, v) -> context.getPolyglotBindings().putMember(k, v));
            returnValue = context.eval(PYTHON, readScript(reader));
        } catch (PolyglotException pe) {
            int exitStatus = pe.getExitStatus();
            if (!pe.isExit()) {
                // A detailed message with line and text is preferred. When getErrorDetailsMessage
                // returns null, the generic text naming the script is used instead.
                String message = getErrorDetailsMessage(pe, this.context);
                if (StringUtils.isNotEmpty(message)) {
                    throw new LiquibaseException(message);
                }
                throw new LiquibaseException("Error while executing script '" + bindings.get("script_path_binding") + "'");
            }
            // A guest exit, such as sys.exit, is not treated as an error. The result is true for a
            // non-zero status and false for zero, so sys.exit(3) gives true and sys.exit(0) gives
            // false.
            returnValue = exitStatus != 0;
        } catch (Exception e) {
            // Any other failure is wrapped with the script path and the original cause. This
            // includes an IOException from reading the script and a LiquibaseException from
            // createContext.
            throw new LiquibaseException("Error while executing script '" + bindings.get("script_path_binding") + "'",
                    e);
        }
        // Guest booleans and numbers become Java Boolean or Integer. An integer that does not fit an
        // int comes back as Long, and another number, such as 2.5, comes back as Float. Anything
        // else is returned as a polyglot Value.
        if (returnValue instanceof Value) {
            Value v = (Value) returnValue;
            if (v.isBoolean()) {
                return v.asBoolean();
            } else if (v.isNumber()) {
                try {
                    // A failure of asInt is what leads to the long and float branches. For
                    // example, 3000000000 fails asInt, fits a long, and comes back as Long.
                    return v.asInt();
                } catch (Exception e) {
                    if (v.fitsInLong()) {
                        return v.asLong();
                    }
                    return v.asFloat();
                }
            }
        }
        // Values that are neither boolean nor number, and the Boolean from an exit, are returned
        // unchanged.
        return returnValue;
    }

    private void addAdditionalBindings() {
        // New instances are created on every eval and replace any earlier entries under these
        // keys.
        bindings.put(DBUTIL_BINDING, new DBUtil());
        bindings.put(LIQUIBASE_CONFIG_BINDING, new LiquibaseConfigurationAccessor());
    }

    /**
     * Builds "message line: N text: T", leaving out the text part when the traceback path found a
     * line and no text member exists. It returns null only when the exception has no message.
     */
    private static String getErrorDetailsMessage(PolyglotException pe, Context context) {
        if (pe.getMessage() == null) {
            return null;
        }
        // Both stay UNKNOWN when the exception carries no guest object.
        String lineno = "UNKNOWN";
        String text = "UNKNOWN";
        Value valueObject = pe.getGuestObject();
        if (valueObject != null) {
            Value linenoValue = valueObject.getMember("lineno");
            if (linenoValue == null) {
                // With no lineno member, the traceback comes from the helper module. The first
                // line containing "line " is taken, and its second comma field becomes the line
                // number. For "File x, line 5, in f" that is "5".
                String traceInfo = context.eval(PYTHON, "import liquibase_exception; liquibase_exception.retrieve_exception").execute(pe.getGuestObject()).toString();
                String[] lines = traceInfo.split("\n");
                for (String line : lines) {
                    if (line.contains("line ")) {
                        String[] parts = line.split(",");
                        String part = parts[1];
                        lineno = part.replace("line ", "").trim();
                        // A null text makes the result leave out " text: ", unless a text member
                        // is found below.
                        text = null;
                        break;
                    }
                }
            }
            else{
                // A guest exception with a lineno member gives the line number directly, with no
                // traceback parsing.
                lineno = Integer.toString(linenoValue.asInt());
            }

            // Checked on both paths, so a text member replaces either UNKNOWN or the null set
            // above.
            Value textValue = valueObject.getMember("text");
            if (textValue != null) {
                text = textValue.asString();
            }
        }

        if (text != null) {
            return pe.getMessage() + " line: " + lineno + " text: " + text;
        } else {
            return pe.getMessage() + " line: " + lineno;
        }
    }

    @Override
    public void close() {
        if (context != null) {
            // Because the field is then cleared, a second close does nothing, and a later eval
            // builds a fresh context.
            context.close();
            context = null;
        }
    }

    /**
     * Returns the cached context if there is one. Otherwise it builds a local-executable context
     * when the setting names an existing file, and the embedded one when the setting is unset.
     */
    protected Context createContext() throws LiquibaseException {
        if (this.context != null) {
            return this.context;
        }
        if (isValidVirtualEnvironment()) {
            return createLocalContext(PythonScriptConfiguration.EXECUTABLE_PATH.getCurrentValue());
        }
        return createResourceContext();
    }

    private static boolean isValidVirtualEnvironment() throws LiquibaseException {
        // Unset means false. A path that is missing, or that is a directory, logs a severe message
        // and throws, so a bad path stops the run instead of falling back to the embedded
        // interpreter.
        String currentValue = PythonScriptConfiguration.EXECUTABLE_PATH.getCurrentValue();
        if (currentValue == null) {
            return false;
        }
        File f = new File(currentValue);
        if (!f.exists()) {
            String message = String.format("The Python virtual environment associated with '%s' does not exist", currentValue);
            Scope.getCurrentScope().getLog(PythonScriptExecutor.class).severe(message);
            throw new LiquibaseException(message);
        }
        if (f.isDirectory()) {
            String message = String.format("The Python virtual environment specified by '%s' is a directory", currentValue);
            Scope.getCurrentScope().getLog(PythonScriptExecutor.class).severe(message);
            throw new LiquibaseException(message);
        }
        return true;
    }

    private static Context createResourceContext() {
        // Marks only paths ending in .ttf for extraction to the real file system, then hands the
        // file system to createBuilder.
        VirtualFileSystem vfs = VirtualFileSystem.newBuilder()
                .extractFilter(p -> {
                    String s = p.toString();
                    return s.endsWith(".ttf");
                })
                .build();
        return createBuilder(vfs)
                .build();
    }

    private static Context.Builder createBuilder(VirtualFileSystem vfs) {
        // Every interpreter path sits under the virtual file system's mount point: the venv
        // executable, home, the standard library under home, and proj on the Python path. On
        // Windows the executable is venv\Scripts\python.exe, and elsewhere it is venv/bin/python.
        // Setting PYTHONVERBOSE to any value turns on verbose mode and FINE logging.
        // PYTHONWARNINGS is passed through, or an empty string when it is unset.
        return Context.newBuilder()
                .allowExperimentalOptions(true)
                .allowAllAccess(true)
                .allowHostClassLookup(className -> true)
                .allowIO(IOAccess.newBuilder()
                        .allowHostSocketAccess(true)
                        .fileSystem(vfs)
                        .build())
                .option("python.PosixModuleBackend", "java")
                .option("python.DontWriteBytecodeFlag", "true")
                .option("python.VerboseFlag", System.getenv(PYTHONVERBOSE) != null ? Boolean.TRUE.toString() : Boolean.FALSE.toString())
                .option("log.python.level", System.getenv(PYTHONVERBOSE) != null ? "FINE" : "SEVERE")
                .option("python.WarnOptions", System.getenv(PYTHONWARNINGS) == null ? "" : System.getenv(PYTHONWARNINGS))
                .option("python.ForceImportSite", "true")
                .option("python.Executable", Paths.get(vfs.getMountPoint(), "venv", SystemUtil.isWindows() ? "\\Scripts\\python.exe" : "/bin/python").toString())
                .option("python.PythonHome", Paths.get(vfs.getMountPoint(), "home").toString())
                .option("python.StdLibHome", Paths.get(vfs.getMountPoint(), "home", "/lib-python/3").toString())
                .option("python.WithJavaStacktrace", "3")
                .option("engine.WarnInterpreterOnly", Boolean.FALSE.toString())
                .option("python.PythonPath", Paths.get(vfs.getMountPoint(), "proj").toString());
    }

    private static Context createLocalContext(String executablePath) throws LiquibaseException {
        try{
            // Puts the location this class was loaded from on the Python path, next to the
            // configured executable. Unlike the embedded builder, it sets no custom file system or
            // host class lookup.
            String jarLocation = findJarLocation();
            Context context = Context.newBuilder()
                    .allowExperimentalOptions(true)
                    .allowAllAccess(true)
                    .option("python.PosixModuleBackend", "java")
                    .option("python.DontWriteBytecodeFlag", "true")
                    .option("python.VerboseFlag", System.getenv(PYTHONVERBOSE) != null ? "true" : "false")
                    .option("log.python.level", System.getenv(PYTHONVERBOSE) != null ? "FINE" : "SEVERE")
                    .option("python.WarnOptions", System.getenv(PYTHONWARNINGS) == null ? "" : System.getenv(PYTHONWARNINGS))
                    .option("python.ForceImportSite", "true")
                    .option("python.Executable", executablePath)
                    .option("engine.WarnInterpreterOnly", "false")
                    .option("python.PythonPath", jarLocation)
                    .build();
            return context;
        }catch (Exception exception){
            // Any failure, whether resolving the location or building the context, is reported
            // with this same message and the cause attached.
            throw new LiquibaseException("Could not find liquibase checks extension jar!", exception);
        }
    }

    private static void attachListener(Context context) {
        ExecutionListener.newBuilder()
                .onEnter((e) -> {
                    final String characters = (String) e.getLocation()
                            .getCharacters();
                })
                .statements(true)
                .attach(context.getEngine());
    }

    /**
     * Reads one char at a time until the end of the stream, then closes the reader, so the caller
     * cannot read it again.
     */
    private static String readScript(Reader reader) throws IOException {
        int intValueOfChar;
        StringBuilder targetString = new StringBuilder();
        while ((intValueOfChar = reader.read()) != -1) {
            targetString.append((char) intValueOfChar);
        }
        reader.close();
        return targetString.toString();
    }

    private static String findJarLocation() throws URISyntaxException {
        CodeSource codeSource = PythonScriptExecutor.class.getProtectionDomain().getCodeSource();
        // Converting through the URI decodes escapes in the location, so %20 becomes a space. The
        // path is of the jar or class directory this class came from.
        File jarFile = new File(codeSource.getLocation().toURI().getPath());
        String jarDir = jarFile.getPath();
        return jarDir;
    }
}
