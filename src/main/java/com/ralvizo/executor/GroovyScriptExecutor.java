/*
 * Runs Groovy scripts through the standard JSR-223 engine lookup. The caller hands over a Bindings
 * object with setBindings first. eval then builds a fresh engine manager that uses those bindings
 * as its global scope. It adds each comma-separated entry of the Liquibase search path to the
 * Groovy class loader, then compiles the reader's script and evaluates it. Script errors are
 * rethrown as LiquibaseException, naming the value bound under script_path_binding.
 */
package com.ralvizo.executor;

import com.dradedex.liquibase.ext.scripts.ScriptExecutor;

import java.io.Reader;
import java.util.Arrays;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import liquibase.GlobalConfiguration;
import liquibase.exception.LiquibaseException;
import liquibase.util.StringUtil;

import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;

public class GroovyScriptExecutor implements ScriptExecutor {

    private Bindings bindings;

    public boolean supports(String scriptType) {
        // Matching ignores case, so Groovy and GROOVY are both accepted.
        return scriptType.equalsIgnoreCase("groovy");
    }

    public int getPriority(String scriptType) {
        // Returns -1 for every type, including the ones supports accepts.
        return -1;
    }

    @Override
    public void setBindings(Bindings bindings) {
        this.bindings = bindings;
    }

    @Override
    public Object eval(Reader reader) throws LiquibaseException {
        // A new manager and engine are built on each call, so no engine state carries over between
        // scripts.
        ScriptEngine scriptEngine = determineScriptEngine("groovy", bindings);
        if (scriptEngine == null) {
            throw new LiquibaseException("Unable to locate script engine for 'groovy'");
        }
        // Runs before compile so that classes on the search path can be resolved while the script
        // is compiled.
        configureGroovyClasspath(scriptEngine);
        try {
            CompiledScript compiledScript = ((Compilable) scriptEngine).compile(reader);
            return compiledScript.eval();
        } catch (ScriptException se) {
            // Needs setBindings to have been called, because the binding is read to name the
            // script in the message.
            throw new LiquibaseException("Error occurred while executing script '" + bindings.get("script_path_binding") + "'", se);
        }
    }

    /**
     * Looks up a {@link ScriptEngine} by name, using the given bindings as the global scope.
     *
     * @param scriptType engine name
     * @param bindings what to bind to the context
     * @return the discovered script engine or null if not found
     */
    private static ScriptEngine determineScriptEngine(String scriptType, Bindings bindings) {
        ScriptEngineManager manager = new ScriptEngineManager();
        manager.setBindings(bindings);
        return manager.getEngineByName(scriptType);
    }


    private static void configureGroovyClasspath(ScriptEngine scriptEngine) {
        if(scriptEngine == null) {
            return;
        }
        if (scriptEngine instanceof GroovyScriptEngineImpl) {
            String searchPath = GlobalConfiguration.SEARCH_PATH.getCurrentValue();

            // An unset or empty search path falls back to the current directory, so the class
            // loader always gets at least one entry.
            if(StringUtil.isEmpty(searchPath)) {
                searchPath = ".";
            }
            GroovyScriptEngineImpl impl = (GroovyScriptEngineImpl) scriptEngine;
            String[] parts = searchPath.split(",");
            // Each entry is trimmed, so a search path of "a, b" adds "a" and "b".
            Arrays.stream(parts).forEach(part -> impl.getClassLoader().addClasspath(part.trim()));
        }
    }
}
