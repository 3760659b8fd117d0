/*
 * Runs a user-supplied check script against either a changeset (changelog scope) or a single
 * database object (database scope), and records a rule failure when the script reports one. Each
 * evaluation resolves the script resource and fills a fresh Bindings set: the status DTO,
 * database, JSON snapshot, message, shared cache, and the changeset/changes or the object. It then
 * gets an executor from createScriptExecutor and runs the script through a CommandScope built by
 * initCommandScope. The instance keeps state across calls: a serialized snapshot, one executor,
 * one resource, the paths of scripts that threw, and a map scripts can use as a cache.
 * resetRuleCaches drops the snapshot and closes the executor.
 */
package com.dradedex.liquibase.ext.checks.dynamic;

import com.dradedex.liquibase.ext.checks.MissingScriptResource;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.cli.StringEnumListGetter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.command.ScriptCommandStep;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.ScopeEnum;
import com.dradedex.liquibase.ext.rules.api.ScriptTypeEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseDynamicForecastRule;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.scripts.ScriptExecutor;
import com.dradedex.liquibase.ext.scripts.ScriptExecutorFactory;
import com.dradedex.liquibase.ext.scripts.ScriptReturnDTO;
import com.dradedex.liquibase.ext.util.CustomScriptUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.ServiceNotFoundException;
import liquibase.logging.Logger;
import liquibase.resource.Resource;
import liquibase.serializer.SnapshotSerializerFactory;
import liquibase.servicelocator.StandardServiceLocator;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;

import lombok.Getter;
import lombok.Setter;

public class CustomCheck extends AbstractLiquibaseDynamicForecastRule {

    /**
     * Keys under which values are placed in the Bindings handed to the script; STATUS_BINDING
     * carries the ScriptReturnDTO whose fired and message fields are read back after the run.
     */
    public static final String STATUS_BINDING = "status_binding";
    public static final String DATABASE_BINDING = "database_binding";
    public static final String CHECKS_SCOPE_BINDING = "checksScope_binding";
    public static final String SCRIPT_MESSAGE_BINDING = "scriptMessage_binding";
    public static final String CHANGE_SET_BINDING = "changeSet_binding";
    public static final String CHANGES_BINDING = "changes_binding";
    public static final String DATABASE_OBJECT_BINDING = "databaseObject_binding";
    public static final String DATABASE_SNAPSHOT_BINDING = "databaseSnapshot_binding";
    public static final String CACHE_BINDING = "cache_binding";

    /**
     * JSON form of the database snapshot, serialized once on the first evaluation that has a
     * snapshot and reused by every later run until resetRuleCaches sets it back to null.
     */
    private String snapshotStringCache;
    /**
     * Script resource path mapped to the exception its run threw; once a path is here, both
     * evaluate methods return false for it without running it again, and resetRuleCaches does not
     * clear it.
     */
    private Map<String, Throwable> scriptsWithErrors = new LinkedHashMap<>();

    /**
     * Single executor shared by all runs on this instance; createScriptExecutor only swaps its
     * bindings on reuse, so the script type seen on the first creation decides which executor is
     * used.
     */
    private ScriptExecutor scriptExecutorCache;
    /**
     * The same map instance is bound under CACHE_BINDING for every run, so a script can leave
     * values here that later evaluations on this instance will see.
     */
    public final Map<String, Object> checkScriptsCache = new HashMap<>();

    /**
     * Filled by the static initializer below and returned as-is by getParameters.
     */
    public static List<RuleParameter<?>> PARAMETERS = null;

    /**
     * Used as the service locator while the executor factory looks up implementations, so loading
     * errors are collected in its map instead of being thrown.
     */
    ScriptServiceLocator scriptServiceLocator = new ScriptServiceLocator();

    /**
     * First resource resolved by getResource, whether found or a MissingScriptResource; every
     * later call returns it regardless of the path passed.
     */
    @Getter
    @Setter
    private Resource scriptResourceCache;

    @Override
    public String getName() {
        return "Custom Check Template";
    }

    @Override
    public List<ScopeEnum> getScope() {
        return Arrays.asList(ScopeEnum.CHANGELOG, ScopeEnum.DATABASE);
    }

    @Override
    public List<String> getTags() {
        return Collections.emptyList();
    }

    @Override
    public String getMinLiquibaseVersion() {
        return null;
    }

    @Override
    public String getMaxLiquibaseVersion() {
        return null;
    }

    @Override
    public String getShortName() {
        return "CustomCheckTemplate";
    }

    /**
     * Changelog-scope evaluation shared by the forward and rollback entry points; changes is
     * passed separately so rollback can supply its own list. Outside changelog scope it goes
     * straight to returnAtEndOfRule; a script that already threw yields false.
     */
    private boolean doEvaluate(List<Change> changes, ChangeSet changeSet, final DynamicRule instance) {
        if (isCorrectChecksScope(instance, ScopeEnum.CHANGELOG)) {
            // When custom scripts are switched off, the rule is marked non-applicable for this
            // changeset instead of running anything.
            if (!isEnabled()) {
                addNonApplicableRuleIteration(changeSet, "Custom checks are disabled", RuleIteration.FailureReason.CUSTOM_CHECKS_DISABLED, instance);
                return returnAtEndOfRule(changeSet, instance, false);
            }
            String scriptPath = (String) instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_PATH);
            Resource scriptResource = getResource(scriptPath);
            if (!scriptResource.exists()) {
                addNonApplicableRuleIteration(changeSet, "Could not find script", RuleIteration.FailureReason.SCRIPT_NOT_FOUND, instance);
                return returnAtEndOfRule(changeSet, instance, false);
            }
            // A script that failed before is skipped so the same error is not reported on every
            // changeset.
            if (scriptsWithErrors.containsKey(scriptResource.getPath())) {
                return false;
            }
            String scriptArgs = (String) instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_ARGS);
            String scriptType = instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_TYPE).toString();

            ScriptReturnDTO returnDTO = new ScriptReturnDTO();
            Bindings bindings = new SimpleBindings();
            bindings.put(STATUS_BINDING, returnDTO);
            Database database = Scope.getCurrentScope().getDatabase();
            DatabaseSnapshot snapshot = Scope.getCurrentScope().get(FactEnum.DATABASE_SNAPSHOT.toString(), DatabaseSnapshot.class);
            // Serialization happens only when a snapshot is present; with none, the snapshot
            // binding carries null (or an earlier cached string).
            if (snapshotStringCache == null && snapshot != null) {
                snapshotStringCache = SnapshotSerializerFactory.getInstance().getSerializer("json").serialize(snapshot, true);
            }
            bindings.put(DATABASE_SNAPSHOT_BINDING, snapshotStringCache);
            bindings.put(DATABASE_BINDING, database);
            bindings.put(CHECKS_SCOPE_BINDING, ScopeEnum.CHANGELOG.toString());
            bindings.put(SCRIPT_MESSAGE_BINDING, instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_MESSAGE));
            bindings.put(CHANGE_SET_BINDING, changeSet);
            bindings.put(CHANGES_BINDING, changes);
            bindings.put(CACHE_BINDING, checkScriptsCache);

            try {
                //execute Script
                CommandScope commandScope = initCommandScope(scriptPath, scriptArgs, scriptType, scriptResource, bindings);
                // The command runs in a child scope with DO_NOT_SEND_EXCEPTION_TO_UI set to true.
                Scope.child("DO_NOT_SEND_EXCEPTION_TO_UI", true, () -> {
// Command result
                    CommandResults results = commandScope.execute();
                    Boolean returnValue = (Boolean) results.getResult("returnValue");

                    // A failure is recorded only when the command's returnValue is exactly TRUE
                    // and the script set fired; a null or false returnValue records nothing.
                    if (Boolean.TRUE.equals(returnValue) && returnDTO.fired) {
                        // the script reported a failure, record it
                        addFailureRuleIteration(changeSet, returnDTO.message, instance, false);
                    }
                });
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, then strips the
                // wrapper prefix, e.g. "liquibase.exception.LiquibaseException: bad syntax"
                // becomes "bad syntax".
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                message = message.replace("liquibase.exception.LiquibaseException:", "").trim();
                putResultUnsuccessful(changeSet, message, instance, RuleIteration.FailureReason.SCRIPT_HAS_ERROR);
                // Remembering the path here makes the early return above skip this script on later
                // calls.
                scriptsWithErrors.put(scriptResource.getPath(), e);
            }
        }
        return returnAtEndOfRule(changeSet, instance, false);
    }

    /**
     * The database argument is not used; evaluation goes through the changeset-only overload.
     */
    @Override
    public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule dynamicRule) {
        return internalEvaluate(changeSet, dynamicRule);
    }

    @Override
    public boolean internalEvaluate(ChangeSet changeSet, DynamicRule instance) {
        return doEvaluate(changeSet.getChanges(), changeSet, instance);
    }

    /**
     * Rollback runs the same changelog-scope logic but with the caller's change list instead of
     * changeSet.getChanges().
     */
    @Override
    public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database, DynamicRule dr) {
        return doEvaluate(changes, changeSet, dr);
    }

    /**
     * Database-scope counterpart of doEvaluate: binds the database object instead of the changeset
     * and changes, and takes the database from the scope attribute keyed by FactEnum.DATABASE
     * rather than from getDatabase().
     */
    @Override
    public boolean internalEvaluate(DatabaseObject databaseObject, DynamicRule instance) {

        if (isCorrectChecksScope(instance, ScopeEnum.DATABASE)) {
            if (!isEnabled()) {
                addNonApplicableRuleIteration(databaseObject, "Custom checks are disabled", RuleIteration.FailureReason.CUSTOM_CHECKS_DISABLED, instance);
                return returnAtEndOfRule(databaseObject, instance);
            }
            String scriptPath = (String) instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_PATH);
            Resource scriptResource = getResource(scriptPath);
            if (!scriptResource.exists()) {
                addNonApplicableRuleIteration(databaseObject, "Could not find script", RuleIteration.FailureReason.SCRIPT_NOT_FOUND, instance);
                return returnAtEndOfRule(databaseObject, instance);
            }
            // Same skip as in the changelog path: a path that threw once is not run again.
            if (scriptsWithErrors.containsKey(scriptResource.getPath())) {
                return false;
            }
            String scriptType = instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_TYPE).toString();

            ScriptReturnDTO returnDTO = new ScriptReturnDTO();
            Bindings bindings = new SimpleBindings();
            bindings.put(STATUS_BINDING, returnDTO);
            bindings.put(DATABASE_OBJECT_BINDING, databaseObject);

            Database database = Scope.getCurrentScope().get(FactEnum.DATABASE.toString(), Database.class);
            bindings.put(DATABASE_BINDING, database);
            bindings.put(CHECKS_SCOPE_BINDING, ScopeEnum.DATABASE.toString());
            bindings.put(SCRIPT_MESSAGE_BINDING, instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_MESSAGE));
            bindings.put(CACHE_BINDING, checkScriptsCache);

            DatabaseSnapshot snapshot = Scope.getCurrentScope().get(FactEnum.DATABASE_SNAPSHOT.toString(), DatabaseSnapshot.class);

            // Serialized once and shared with the changelog path through the same field.
            if (snapshotStringCache == null) {
                snapshotStringCache = SnapshotSerializerFactory.getInstance().getSerializer("json").serialize(snapshot, true);
            }

            bindings.put(DATABASE_SNAPSHOT_BINDING, snapshotStringCache);

            String scriptArgs = (String) instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_ARGS);
            try {
                //execute Script
                CommandScope commandScope = initCommandScope(scriptPath, scriptArgs, scriptType, scriptResource, bindings);
                Scope.child("DO_NOT_SEND_EXCEPTION_TO_UI", true, () -> {
// Command result
                    CommandResults results = commandScope.execute();
                    Boolean returnValue = (Boolean) results.getResult("returnValue");

                    // Same rule as the changelog path: both a TRUE returnValue and fired are
                    // required to record a failure.
                    if (Boolean.TRUE.equals(returnValue) && returnDTO.fired) {
                        // the script reported a failure, record it
                        addFailureRuleIteration(databaseObject, returnDTO.message, instance);
                    }
                });
            } catch (Exception e) {
                // Same message cleanup as the changelog path before recording an unsuccessful
                // result with SCRIPT_HAS_ERROR.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                message = message.replace("liquibase.exception.LiquibaseException:", "").trim();
                putResultUnsuccessful(databaseObject, message, instance, RuleIteration.FailureReason.SCRIPT_HAS_ERROR);
                scriptsWithErrors.put(scriptResource.getPath(), e);
            }
        }

        return returnAtEndOfRule(databaseObject, instance);
    }

    @Override
    public String getDescription() {
        return "Executes a custom check script.";
    }

    @Override
    public int getPriority() {
        return 81;
    }

    @Override
    public List<RuleParameter<?>> getParameters() {
        return PARAMETERS;
    }

    static {
        // Parameter definitions for this rule; SCRIPT_TYPE overrides getDefaultValue to derive its
        // default from the values being entered in the current scope.
        PARAMETERS = Arrays.asList(
                new RuleParameter<>(DynamicRuleParameterEnum.SCRIPT_DESCRIPTION, null, null, "Custom check",true),
                new RuleParameter<>(DynamicRuleParameterEnum.SCRIPT_SCOPE, null, null, null, false),
                new RuleParameter<>(DynamicRuleParameterEnum.SCRIPT_MESSAGE, null, null, null, true),
                new RuleParameter<DynamicRuleParameterEnum>(DynamicRuleParameterEnum.SCRIPT_TYPE, null, null, null, true) {
                    @Override
                    public Object getDefaultValue() {
                        // Reads the list stored under "newParameterValues" in the current scope; a
                        // missing list is treated as empty.
                        List<DynamicRuleParameter> newParameterValues = Scope.getCurrentScope().get("newParameterValues", List.class);
                        if (newParameterValues == null) {
                            newParameterValues = new ArrayList<>();
                        }
                        for (DynamicRuleParameter param : newParameterValues) {
                            // Only the SCRIPT_PATH entry is inspected, matched by the enum
                            // constant's name.
                            if (param.getParameter().equals(DynamicRuleParameterEnum.SCRIPT_PATH.name())) {
                                String scriptPath = (String) param.getValue();
                                // Lowercased so a path such as "Check.PY" still matches the suffix
                                // test.
                                scriptPath = scriptPath.toLowerCase();
                                if (scriptPath.endsWith(".py") || scriptPath.endsWith(".python")) {
                                    return ScriptTypeEnum.PYTHON;
                                }
                            }
                        }
                        // Reached when no entry matched, so the default is PYTHON whether or not
                        // the path has a .py or .python suffix.
                        return ScriptTypeEnum.PYTHON;
                    }
                },
                new RuleParameter<>(DynamicRuleParameterEnum.SCRIPT_PATH),
                new RuleParameter<>(DynamicRuleParameterEnum.SCRIPT_ARGS, null, null, null, true),
                new RuleParameter<>(DynamicRuleParameterEnum.REQUIRES_SNAPSHOT, null, null, null, false)
        );
    }

    @Override
    public void resetRuleCaches() {
        // Clearing the snapshot string forces the next evaluation to serialize the current
        // snapshot again.
        snapshotStringCache = null;
        if (scriptExecutorCache != null) {
            // close the cached script executor
            try {
                // A close failure is only logged as a warning; the cache is dropped in either case
                // so the next run creates a fresh executor.
                scriptExecutorCache.close();
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(CustomCheck.class).warning("Problem occurred while closing context: " + e.getMessage());
            }
            scriptExecutorCache = null;
        }
    }

    /**
     * On reuse, only the bindings are replaced so this run's values take the place of the previous
     * run's. On first use, it resolves the actual script type from the declared type and the path,
     * then asks the factory for an executor under scriptServiceLocator so that provider-loading
     * errors can be inspected afterwards.
     */
    private ScriptExecutor createScriptExecutor(String scriptPath, String scriptType, Bindings bindings) throws Exception {
        if (scriptExecutorCache != null) {
            scriptExecutorCache.setBindings(bindings);
            return scriptExecutorCache;
        }

        String actualScriptType = ScriptCommandStep.determineScriptType(scriptType, scriptPath);

        ScriptExecutorFactory scriptExecutorFactory = Scope.getCurrentScope().getSingleton(ScriptExecutorFactory.class);
        Scope.child(Scope.Attr.serviceLocator, scriptServiceLocator, () -> {
            ScriptExecutor ret = scriptExecutorFactory.getScriptExecutor(actualScriptType, bindings);
            scriptExecutorCache = ret;
        });

        // The locator keys errors by interface name, so only a failure while loading
        // ScriptExecutor providers is checked here.
        if (scriptServiceLocator.getServiceLoaderErrors().containsKey(ScriptExecutor.class.getName())) {
            Throwable t = scriptServiceLocator.getServiceLoaderErrors().get(ScriptExecutor.class.getName());
            // A cause whose message says a class was compiled by a more recent Java runtime is
            // reported as a Java 17 requirement; any other loading error is wrapped with the
            // original throwable.
            if ((t.getCause() != null) &&
                    (t.getCause().getMessage() != null) &&
                    t.getCause().getMessage().contains("has been compiled by a more recent version of the Java Runtime")) {
                throw new RuntimeException("Custom Policy Checks require Java 17 or higher");
            } else {
                throw new RuntimeException("Error loading script executor", t);
            }
        }

        return scriptExecutorCache;
    }

    /**
     * Service locator that loads providers with java.util.ServiceLoader but catches per-provider
     * failures, so one provider that cannot load does not stop the others from being returned.
     */
    public static class ScriptServiceLocator extends StandardServiceLocator {

        @Getter
        private final Map<String, Throwable> serviceLoaderErrors = new HashMap<>();

        /**
         * Find all instances of the passed interface.
         * Errors while loading a service are recorded per interface instead of being thrown.
         */
        @Override
        public <T> List<T> findInstances(final Class<T> interfaceType) throws ServiceNotFoundException {
            final List<T> allInstances = new ArrayList<>();
            Logger log = Scope.getCurrentScope().getLog(getClass());

            // Providers are loaded through the current scope's class loader.
            java.util.ServiceLoader<T> services = java.util.ServiceLoader.load(interfaceType, Scope.getCurrentScope().getClassLoader(true));

            Iterator<T> iterator = services.iterator();
            while (iterator.hasNext()) {
                // Each next() call is guarded on its own; a failure is stored under the interface
                // name, and a later failure for the same interface overwrites it.
                try {
                    T service = iterator.next();
                    log.fine("Loaded " + interfaceType.getName() + " instance " + service.getClass().getName());
                    allInstances.add(service);
                } catch (Throwable e) {
                    serviceLoaderErrors.put(interfaceType.getName(), e);
                }
            }

            // Only the providers that loaded successfully are returned, in a list callers cannot
            // modify.
            return Collections.unmodifiableList(allInstances);
        }
    }

    /**
     * Splits the SCRIPT_SCOPE value into ScopeEnum entries and returns true only when the
     * requested scope is among them, so a script can be enabled for changelog, database, or both.
     */
    public static boolean isCorrectChecksScope(DynamicRule instance, ScopeEnum currentScope) {
        //check scope
        String scriptScope = (String) instance.getParameterValue(DynamicRuleParameterEnum.SCRIPT_SCOPE);

        // For example, a value listing both CHANGELOG and DATABASE makes the script run in both
        // evaluate paths.
        List<ScopeEnum> scopes = StringEnumListGetter.split(scriptScope, ScopeEnum.class, true);
        return scopes.contains(currentScope);
    }

    /**
     * Builds the script command invocation: the executor is obtained first so a missing one fails
     * before any command is set up, then path, args, type, resource, bindings, executor and the
     * running-in-checks flag are passed as command arguments.
     */
    private CommandScope initCommandScope(String scriptPath, String scriptArgs,
                                          String scriptType, Resource scriptResource, Bindings bindings) throws Exception {
        //initialize Command Scope
        ScriptExecutor scriptExecutor =
                createScriptExecutor(scriptPath, scriptType, bindings);
        // A null executor is turned into an exception, which the evaluate methods catch and record
        // as a script error.
        if (scriptExecutor == null) {
            throw new RuntimeException("No script executor found for script type '" + scriptType + "'");
        }

        CommandScope commandScope =
                new CommandScope(ScriptCommandStep.COMMAND_NAME);
        commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_PATH_ARG, scriptPath);
        commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_ARGS, scriptArgs);
        commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_TYPE_ARG, scriptType);
        commandScope.addArgumentValue(ScriptCommandStep.RESOURCE_ARG, scriptResource);
        // Bindings are added by the argument's name rather than by the argument object.
        commandScope.addArgumentValue(ScriptCommandStep.BINDINGS_ARG.getName(), bindings);
        commandScope.addArgumentValue(ScriptCommandStep.SCRIPT_EXECUTOR_ARG, scriptExecutor);
        commandScope.addArgumentValue(ScriptCommandStep.RUNNING_IN_CHECKS_COMMAND, true);

        return commandScope;
    }

    /**
     * Returns the cached resource when there is one; otherwise resolves the path once and caches
     * the result. A resolution failure is cached as a MissingScriptResource, and callers then test
     * exists() on whatever comes back.
     */
    private Resource getResource(String scriptPath) {
        if (getScriptResourceCache() != null) {
            return getScriptResourceCache();
        }
        try {
            Resource scriptResource = CustomScriptUtil.getScriptResource(scriptPath, null);
            setScriptResourceCache(scriptResource);
            return scriptResource;
        } catch (Exception ignored) {
            Resource missingScriptResource = new MissingScriptResource(scriptPath);
            setScriptResourceCache(missingScriptResource);
            return missingScriptResource;
        }
    }

    /**
     * Reads the enabled flag from the custom script arguments each time it is called, so both
     * evaluate paths check it before every run.
     */
    private static boolean isEnabled() {
        return CustomScriptUtil.getCustomScriptArguments(null).getEnabled();
    }

}
