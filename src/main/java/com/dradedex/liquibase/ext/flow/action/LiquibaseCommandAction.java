/*
 * Turns one "liquibase" action from a flow file into a Liquibase CommandScope, then validates and
 * runs it. fromAction expands the flow variables into the command name, cmdArgs and globalArgs.
 * validate and execute both resolve the command name and build the command scope through
 * createActionCommandScope. While the command validates or runs, globalArgs and an optional
 * defaults file are exposed to the global LiquibaseConfiguration as extra value providers. execute
 * registers these providers before it picks the output stream, and its finally block always
 * unregisters them and restores the log level. Output files named in globalArgs are opened once
 * and shared through a static map, keyed by file name.
 */
package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.command.FlowCommandStep;
import com.dradedex.liquibase.ext.config.LiquibaseFlowConfiguration;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;
import com.dradedex.liquibase.ext.flow.provider.AbstractFlowGlobalArgsValueProvider;
import com.dradedex.liquibase.ext.flow.provider.ActionDefaultsFileValueProvider;
import com.dradedex.liquibase.ext.flow.provider.ActionGlobalArgsValueProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.FastCheckService;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFactory;
import liquibase.command.CommandResults;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.ProvidedValue;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.resource.OpenOptions;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.util.LogUtil;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class LiquibaseCommandAction extends Action {
    /**
     * A cmdArgs value that is exactly this string leaves the argument off the command scope, so
     * the command's own default applies.
     */
    public static final String NULL_STRING_VALUE = "null";
    
    @Getter
	@Setter
    private String command;

    @Getter
	@Setter
    private Map<String, Object> cmdArgs = new HashMap<>();

    /**
     * Raw global settings for this action, served to the configuration through
     * ActionGlobalArgsValueProvider while the command validates or runs.
     */
    @Getter
	@Setter
	private Map<String, Object> globalArgs = new HashMap<>();

    /**
     * Variables inherited from an enclosing flow file, handed to commands in a child scope as
     * "flowFileInheritedVariables".
     */
    @Getter
    private Map<String, Object> parentVariables = new HashMap<>();

    /**
     * Each value is expanded against the same map, so a variable can refer to another variable in
     * the same map.
     */
    public void setParentVariables(Map<String, Object> parentVariables) {
        this.parentVariables = FlowVariableExpander.expandVariables(parentVariables, parentVariables);
    }
	private static final String CMD_ARGS = "cmdArgs";
	private static final String GLOBAL_ARGS = "globalArgs";
	public static final String FLOW_CURRENT_COMMAND_NAME = "flowCurrentCommandName";

	private static final Set<String[]> forbiddenCommandNames = Collections.emptySet();
	
	/**
	 * Shared by every action in the process, so later actions that name the same output file write
	 * to the stream the first one opened.
	 */
	public static final Map<String, OutputStream> OPENED_OUTPUT_STREAMS = new HashMap<>();

	//
	// The following are valid public properties for commands on the command line, but they must NOT be set in a flow file
	//
	private static final String[] forbiddenGlobalArgs = new String[] {
		"CLASSPATH",
		"SEARCHPATH",
		"PROMPT_FOR_NON_LOCAL_DATABASE",
		"INCLUDE_SYSTEM_CLASSPATH",
		"LOG_LEVEL",
		"LOG_CHANNELS",
		"LOG_FILE",
		"SHOULD_RUN",
		"ARGUMENT_CONVERTER",
		"MONITOR_PERFORMANCE",
		"SHOW_BANNER"
	};

	@Override
	public String getType() {
		return "liquibase";
	}

	@Override
	public Action fromAction(Map<String, Object> actionMap, Map<String, Object> variables) {
		LiquibaseCommandAction liquibaseCommandAction = new LiquibaseCommandAction();

		// The flow variables are expanded against themselves first, so cmdArgs, userMetadata and
		// globalArgs see values that are already resolved.
		Map<String, Object> expandedVariables = FlowVariableExpander.expandVariables(variables, variables, true);
		liquibaseCommandAction.setCommand((String) actionMap.get("command"));
		liquibaseCommandAction.setCmdArgs(FlowVariableExpander.expandVariables((Map<String, Object>) actionMap.get(CMD_ARGS), expandedVariables, true));
		Map<String, Object> expandedUserMetadata = FlowVariableExpander.expandVariables((Map<String, Object>) actionMap.get("userMetadata"), expandedVariables);
		addUserMetadata(expandedUserMetadata, liquibaseCommandAction);

		// From here expandedVariables holds the expanded globalArgs, not the flow variables, and
		// that map is what becomes the action's globalArgs.
		expandedVariables = FlowVariableExpander.expandVariables((Map<String, Object>) actionMap.get(GLOBAL_ARGS), expandedVariables);

		//
		// Handle `shell` commands in the globalArgs
		//
		expandedVariables = FlowVariableExpander.execShellCommandsToExpand(expandedVariables);

		liquibaseCommandAction.setGlobalArgs(expandedVariables);
		// The unexpanded variables are passed in, and the setter resolves them.
		liquibaseCommandAction.setParentVariables(variables);
		
		return liquibaseCommandAction;
	}

	@Override
	public void execute(CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
		Scope.getCurrentScope().getLog(LiquibaseCommandAction.class).info("Executing command '"+command+"'");
		CommandScope actionCommandScope = createActionCommandScope(resultsBuilder);
		LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
		Logger liquibaseLogger = Logger.getLogger("liquibase"); 
		Level originalLogLevel = liquibaseLogger.getLevel();
		ActionGlobalArgsValueProvider flowValueProvider = new ActionGlobalArgsValueProvider(globalArgs);
		ActionDefaultsFileValueProvider actionDefaultsFileValueProvider = getActionDefaultsFileValueProvider(flowValueProvider);
		try {
			// Clears FastCheckService's cache so an earlier command in the same flow cannot make
			// this one skip work on stale state.
			Scope.getCurrentScope().getSingleton(FastCheckService.class).clearCache();
			liquibaseConfiguration.registerProvider(flowValueProvider);
			if (actionDefaultsFileValueProvider != null) {
				liquibaseConfiguration.registerProvider(actionDefaultsFileValueProvider);
			}
			// Must run after the providers are registered: getOutputStream reads OUTPUT_FILE and
			// uses a file only when the flow provider supplied that value.
			handleOutputStream(resultsBuilder, actionCommandScope);
			HashMap<String, Object> scopedValues = new HashMap<String, Object>();

			// Get the inherited variables from the parent file (this handles flow inside a flow)
			scopedValues.put("flowFileInheritedVariables", getParentVariables());

			String commandName = StringUtil.join(actionCommandScope.getCommand().getName(), " ");
			scopedValues.put(FLOW_CURRENT_COMMAND_NAME, commandName);

			// The command runs in a child scope so the inherited variables and the current command
			// name are visible to it and vanish afterwards.
			Scope.child(scopedValues, (Scope.ScopedRunner) () -> {
				CommandResults results = actionCommandScope.execute();
				if (resultsBuilder != null && results.getResult("statusCode") != null) {
					// Keyed per command, e.g. command "update" gives "statusCode:update", so
					// status codes from several actions sit side by side in one result set.
					resultsBuilder.addResult("statusCode:"+getCommand().toLowerCase(), results.getResult("statusCode"));
				}
				if (resultsBuilder != null) {
					// The full results are stored under the upper-cased command text, e.g.
					// "UPDATE", so running the same command twice overwrites the first entry.
					resultsBuilder.addResult(getCommand().toUpperCase(), results);
				}
			});
			Scope.getCurrentScope().getUI().sendMessage(
				String.format("Liquibase command '%s' was executed successfully.", commandName));
		} catch (Exception e) {
			throw new CommandExecutionException(e);
		} finally {
			flowValueProvider.removeHandler();
			liquibaseConfiguration.unregisterProvider(flowValueProvider);
			if (actionDefaultsFileValueProvider != null) {
				liquibaseConfiguration.unregisterProvider(actionDefaultsFileValueProvider);
			}
			liquibaseLogger.setLevel(originalLogLevel);
			// Resets the persisted MDC keys so logging context from this command does not carry
			// over to the next action.
			LogUtil.setPersistedMdcKeysToEmptyString();
		}
	}

	/**
	 * Returns null when globalArgs sets no defaults file. Otherwise it reads the file named under
	 * the standard defaults-file key into a provider of its own. An I/O failure while opening it
	 * becomes CommandExecutionException.
	 */
	private ActionDefaultsFileValueProvider getActionDefaultsFileValueProvider(
			ActionGlobalArgsValueProvider flowValueProvider) throws CommandExecutionException {
		ProvidedValue defaultsFileProvidedValue = flowValueProvider.getProvidedValue(LiquibaseCommandLineConfiguration.DEFAULTS_FILE.getKey());
		if (defaultsFileProvidedValue == null) {
			return null;
		}
		Object defaultsFile = defaultsFileProvidedValue.getValue();

		try {
			if (defaultsFile == null) {
				return null;
			}
			PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
			Resource resource = pathHandlerFactory.getResource((String) defaultsFile);
			return new ActionDefaultsFileValueProvider(resource.openInputStream(), "Defaults file specified in flow file");
		} catch (IOException e) {
			throw new CommandExecutionException(e);
		}
	}

	@Override
	public void validate(String flowFileArg) throws CommandExecutionException {
		LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
		ActionDefaultsFileValueProvider actionDefaultsFileValueProvider = null;
		ActionGlobalArgsValueProvider flowValueProvider = null;
		try {
			if (StringUtil.isEmpty(getCommand())) {
				throw new CommandValidationException("Command cannot be empty.");
			}
			StringBuilder builder = new StringBuilder();
			if (globalArgs != null) {
				// Resolves the single-variable form of globalArgs first, so the checks below and
				// the provider see the real key/value pairs.
				globalArgs = expandListOfParameters(globalArgs);
				checkForForbiddenGlobals(builder);
				flowValueProvider = new ActionGlobalArgsValueProvider(globalArgs);
				actionDefaultsFileValueProvider = getActionDefaultsFileValueProvider(flowValueProvider);
				if (actionDefaultsFileValueProvider != null) {
					// Registered so that the command's validation can see values from the defaults
					// file. The finally block unregisters it even if validation fails.
					liquibaseConfiguration.registerProvider(actionDefaultsFileValueProvider);
				}
			}
			if (cmdArgs != null) {
				checkForUnexpandedVariables(cmdArgs, "command", builder);
			}
			if (globalArgs != null) {
				checkForUnexpandedVariables(globalArgs, "global", builder);
			}
			if (builder.length() > 0) {
				throw new CommandValidationException(builder.toString());
			}
			CommandScope commandScope = createActionCommandScope(null);
			checkForForbiddenCommand(commandScope);
			checkForCircularReference(flowFileArg, commandScope);
			HashMap<String, Object> scopedValues = new HashMap<String, Object>();
			// Get the inherited variables from the parent file (this handles flow inside a flow)
			scopedValues.put("flowFileInheritedVariables", getParentVariables());
			try {
				Scope.child(scopedValues, (Scope.ScopedRunner) commandScope::validate);
			} catch (Exception e) {
				// Keeps the underlying message so the user sees the command's own validation
				// error, not a generic wrapper.
				throw new CommandValidationException(e.getMessage(), e);
			}
		} finally {
			if (flowValueProvider != null) {
				flowValueProvider.removeHandler();
			}
			if (actionDefaultsFileValueProvider != null) {
				liquibaseConfiguration.unregisterProvider(actionDefaultsFileValueProvider);
			}
		}

	}

	/**
	 * Catches only direct self-reference: a nested flow command whose flow-file argument is
	 * exactly the same string as the running flow file. Paths written differently, or a cycle
	 * through a third file, are not detected here.
	 */
	private void checkForCircularReference(String flowFileArg, CommandScope commandScope)
			throws CommandValidationException {
		if (flowFileArg == null) { // no flow file to compare against
			return;
		}
		if (Arrays.equals(commandScope.getCommand().getName(), FlowCommandStep.COMMAND_NAME)) {
			String actionFlowFileArg = (String) commandScope.getArgumentValue(FlowCommandStep.FLOW_FILE);
			if (flowFileArg.equals(actionFlowFileArg)) {
				throw new CommandValidationException("Circular references between flow files are not allowed.");
			}
		}
	}

	private void checkForForbiddenCommand(CommandScope commandScope) throws CommandValidationException {
		CommandDefinition forbiddenCommand = commandScope.getCommand();
 
		if (forbiddenCommandNames.contains(forbiddenCommand.getName())) {
			throw new CommandValidationException("Command "+ StringUtil.join(forbiddenCommand.getName(), " ") + " is not allowed in flow files.");
		}
	}

	@Override
	public String toString() {
			if (LiquibaseFlowConfiguration.FLOW_VERBOSE_TO_STRING.getCurrentValue()) {
				return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
			} else {
				return String.format("'%s' %s", getType(), command);
			}
	}

	/**
	 * A file from globalArgs replaces the results builder's stream that createActionCommandScope
	 * set. If no stream comes back and a results builder exists, output goes to the builder's
	 * stream instead.
	 */
	private void handleOutputStream(CommandResultsBuilder resultsBuilder, CommandScope actionCommandScope) {
		OutputStream outputStream = getOutputStream(resultsBuilder);
		if (outputStream != null) {
			actionCommandScope.setOutput(outputStream);
		} else if (resultsBuilder != null) {
			actionCommandScope.setOutput(resultsBuilder.getOutputStream());
		}
	}

	/**
	 * A value is flagged when its string form contains both "${" and "}", in any order. For
	 * example, url "${dbUrl}" left unexpanded is reported as "url : ${dbUrl}".
	 */
	private void checkForUnexpandedVariables(Map<String, Object> args, String type, StringBuilder builder) {
		Map<String, String> unexpandedVariables = new HashMap<>();
		args.forEach((k,v) -> {
			String value = String.valueOf(v);
			if (value.contains("${")
				&& value.contains("}")
			) {
				unexpandedVariables.put(k, value);
			}
		});
		if (!unexpandedVariables.isEmpty()) {
			builder.append(System.lineSeparator());
			builder.append(String.format("The following %s arguments for the command '%s' were not resolved:%n", type, getCommand()));
			unexpandedVariables.forEach((k,v) -> {
				builder.append(String.format("    %s : %s%n", k, v));
			});
		}
	}

	/**
	 * Keys match case-insensitively, e.g. a key "log_level" is reported as LOG_LEVEL. The text
	 * goes into the shared builder, so validate can throw it together with the other errors.
	 */
	private void checkForForbiddenGlobals(StringBuilder builder) {
		List<String> allThatMatched = new ArrayList<>();
		globalArgs.forEach((k,v) -> {
			List<String> matched = Arrays.stream(forbiddenGlobalArgs).filter(forbidden -> {
				return forbidden.equalsIgnoreCase(k);
			}).collect(Collectors.toList());
			allThatMatched.addAll(matched);
		});
		if (! allThatMatched.isEmpty()) {
			Scope.getCurrentScope().getUI().sendMessage("");
			String message = String.format(
				"%s%n%s",
				"The following global arguments cannot be set within the flow file.",
				"They must be set in the flow command, such as 'liquibase --the-global-arg=<somevalue> flow'.");
			builder.append(System.lineSeparator());
			builder.append(message);
			builder.append(System.lineSeparator());
			for (String s : allThatMatched) {
				builder.append(String.format("    %s%n", s));
			}
		}
	}

	/**
	 * Opens a file only when the current OUTPUT_FILE value came from a flow globalArgs provider. A
	 * value from anywhere else leaves output with the results builder's stream. The first request
	 * for a file name creates the file and caches its stream, and later requests reuse it.
	 */
	private OutputStream getOutputStream(CommandResultsBuilder resultsBuilder) {
		ConfiguredValue<String> currentConfiguredValue = LiquibaseCommandLineConfiguration.OUTPUT_FILE.getCurrentConfiguredValue();
		ProvidedValue providedValue = currentConfiguredValue.getProvidedValue();
		if (providedValue.getProvider() instanceof AbstractFlowGlobalArgsValueProvider) {
			String outputFile = String.valueOf(providedValue.getValue());
			OutputStream outputStream = null;
			try {
				if (outputFile == null) {
					return outputStream;
				} else {
					OutputStream cachedOutputStream = OPENED_OUTPUT_STREAMS.get(outputFile);
					if (cachedOutputStream == null) {
						PathHandlerFactory pathHandlerFactory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
						outputStream = pathHandlerFactory.openResourceOutputStream(outputFile, new OpenOptions().setCreateIfNeeded(true));
						OPENED_OUTPUT_STREAMS.put(outputFile, outputStream);
						return outputStream;
					} else {
						return cachedOutputStream;
					}
				}
			} catch (IOException e) {
				// Failing to open the file does not stop the command: it warns and returns null,
				// so handleOutputStream falls back to the results builder's stream.
				String message = "Unable to open output file '" + outputFile + "': " + e.getMessage();
				Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
				Scope.getCurrentScope().getLog(LiquibaseCommandAction.class).warning(message, e);
				return outputStream;
			}
		} else if (resultsBuilder != null) {
			return resultsBuilder.getOutputStream();
		} else {
			return null;
		}
	}

	/**
	 * Also replaces cmdArgs with its expanded form, so later calls see the resolved key/value
	 * pairs. A null resultsBuilder, as in validate, leaves the scope's output unset.
	 */
	private CommandScope createActionCommandScope(CommandResultsBuilder resultsBuilder) throws CommandExecutionException {
		String[] commandName = getActualCommandName(getCommand());
		CommandScope actionCommandScope = new CommandScope(commandName);
		if (cmdArgs != null) {
			cmdArgs = expandListOfParameters(cmdArgs);
			for (Map.Entry<String, Object> entry : cmdArgs.entrySet()) {
				Object argValue = getArgValue(actionCommandScope, entry);
				// A non-empty string is added unless it is the literal "null". Non-strings, null
				// and the empty string are all added as they are.
				if (argValue instanceof String
					&& StringUtils.isNotEmpty((String) argValue)
				) {
					if (! argValue.equals(NULL_STRING_VALUE)) {
						actionCommandScope.addArgumentValue(entry.getKey(), argValue);
					}
				} else {
					actionCommandScope.addArgumentValue(entry.getKey(), argValue);
				}
			}
		}
		if (resultsBuilder != null) {
			actionCommandScope.setOutput(resultsBuilder.getOutputStream());
		}
		return actionCommandScope;
	}

	/**
	 * Any shape other than exactly one entry with a null value is returned unchanged.
	 */
	private Map<String, Object> expandListOfParameters(Map<String, Object> args) throws CommandExecutionException {
		/*
		Cmd Arg could look something like this:

		liquibaseCommandActions:
		  - command: script
			cmdArgs:
			  ${missingAuthorParameters}

		Where `missingAuthorParameters` is a variable whose value holds the parameters.
		In the cmdArgs, this shows up
			"${missingAuthorParameters} : null"
		So, check that there is a single entry and that its value is null.
		Then, get the key, remove the ${ and }, and look up the variable value.
		Then convert that to a map of key/value pairs which replaces the args.
		 */
		if (args.isEmpty()) {
			return args;
		} else {
			Map.Entry<String, Object> firstEntry = args.entrySet().iterator().next();
			if (args.entrySet().size() == 1
				&& firstEntry.getValue() == null
			) {
				String key = firstEntry.getKey();
				key = key.replace("${", "").replace("}", "");
				// Flow variables take precedence. The global configuration is only consulted when
				// the parent variables lack the key.
				String fromParent = (String) getParentVariables().get(key);
				if (fromParent == null) {
					fromParent = (String) Scope.getCurrentScope()
							.getSingleton(LiquibaseConfiguration.class)
							.getCurrentConfiguredValue(null, null, key).getValue();
				}
				if (fromParent == null) {
					throw new CommandExecutionException("No value supplied for variable '"+key+"'.");
				}
				// For example, "${authorParams}" whose variable holds "author=me, schema=app"
				// becomes {author=me, schema=app}.
				args = convertStringToMap(key, fromParent);
			}
		}
		return args;

	}

	/**
	 * given an input looking like: 
	 * "param=value,nextParam=value"
	 * it returns 
	 * a hashmap containing "param" as the key and "value" as the value and "nextParam" is the key and "value" is the value
	 * @param key the parameter name, used in the error message
	 * @param data the string to break apart
	 * @return the parsed map
	 * @throws CommandExecutionException if a token has no '='
	 */
	private Map<String, Object> convertStringToMap(String key, String data) throws CommandExecutionException {
		Map<String, Object> map = new HashMap<>();
		StringTokenizer tokenizer = new StringTokenizer(data, ",");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// Splitting with a limit of 2 keeps any later '=' in the value: "url=a=b" gives key
			// "url" and value "a=b". Empty tokens between consecutive commas are skipped by the
			// tokenizer.
			String[] keyValue = token.split("=", 2);
			if (keyValue.length < 2) {
				throw new CommandExecutionException(String.format(
					"The value for parameter '%s' is not formed correctly: '%s'", key, data));
			}
			map.put(keyValue[0].trim(), keyValue[1].trim());
		}
		return map;
	}

	/**
	 * Resolves free text such as "init project" to a registered command name array, and throws
	 * when nothing matches.
	 */
	public static String[] getActualCommandName(final String command) throws CommandExecutionException {
		CommandFactory commandFactory = Scope.getCurrentScope().getSingleton(CommandFactory.class);

		// The text passes through StringUtil.toCamelCase before it is split on spaces, so each
		// part can be compared to one part of a definition's name.
		String[] pipelineName = StringUtil.toCamelCase(command).split(" ");

		SortedSet<CommandDefinition> commands = commandFactory.getCommands(true);
		// A definition matches when each of its name parts equals the text part at the same
		// position, ignoring case. Extra text parts are ignored, but a definition longer than the
		// text never matches. For example, "init project" matches both ["init"] and
		// ["init","project"].
		List<CommandDefinition> actualDef = commands.stream().filter(commandDefinition -> {
			String[] commandDefNames = commandDefinition.getName();
			boolean allNamePartsMatch = true;
			for (int i = 0; i < commandDefNames.length; i++) {
				String commandDefName = commandDefNames[i];
				if (pipelineName.length > i) {
					if (allNamePartsMatch) {
						allNamePartsMatch = commandDefName.equalsIgnoreCase(pipelineName[i]);
					}
				} else {
					allNamePartsMatch = false;
				}
			}
			return allNamePartsMatch;
		}).collect(Collectors.toList());

		if (actualDef.isEmpty()) {
			// Commands under the "checks" prefix get a dedicated message, because failing to find
			// them means the extension that provides them is missing or too old.
			if (command.startsWith("checks ")) {
				throw new CommandExecutionException(
					String.format("%n%s",
						"The Liquibase Checks Extension 2.0.0 or higher is required to execute checks commands."
							+ " Visit https://docs.ralvizo.com/pro-extensions to acquire the Checks Extension."));
			} else {
				throw new CommandExecutionException("Unable to locate command " + Arrays.toString(pipelineName));
			}
		}
		// The match with the most name parts wins. Ties go to the first in the factory's sorted order.
		return actualDef.stream()
			.max(Comparator.comparingInt(commandDefinition -> commandDefinition.getName().length))
			.get().getName();
	}

	/**
	 * Non-string values pass through unchanged. String values go through ObjectUtil.convert before
	 * the backtick check.
	 */
	private Object getArgValue(CommandScope actionCommandScope, Map.Entry<String, Object> entry) throws CommandExecutionException {
		if (entry.getValue() instanceof String) {
			String argValue = (String) ObjectUtil.convert(entry.getValue(), String.class);

			// A value wrapped in backticks is run as a shell command and replaced by its output
			if (argValue.startsWith("`") && argValue.endsWith("`")) {
				// The lambda cannot assign a local variable, so the AtomicReference carries the
				// shell output back out of the child scope.
				AtomicReference<String> reference = new AtomicReference<String>(argValue);
	
				HashMap<String, Object> scopedValues = new HashMap<String, Object>();
				// The shell interpreter is taken from this command's own arguments and exposed in
				// a child scope, where FlowVariableExpander.shellExec runs the command.
				scopedValues.put(FlowCommandStep.FLOW_SHELL_INTERPRETER.getName(), actionCommandScope.getArgumentValue(FlowCommandStep.FLOW_SHELL_INTERPRETER));
	
				try {
					Scope.child(scopedValues, (Scope.ScopedRunner) () -> reference.set(
							FlowVariableExpander.shellExec(reference.get().replace("`", ""))));
				} catch (Exception e) {
					throw new CommandExecutionException(e);
				}
				argValue = reference.get();
			}
			return argValue;	
		} else {
			return entry.getValue();
		}
	}	
}
