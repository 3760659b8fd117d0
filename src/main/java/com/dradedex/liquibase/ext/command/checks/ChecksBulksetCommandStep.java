/*
 * Implements the "checks bulkSet" command, which applies exactly one change (enable, disable or a
 * new severity) to every qualifying rule in a checks settings file and writes the file back only
 * when some rule qualified. The static initializer registers the arguments, and their value
 * handlers reject bad flag or severity input before run executes. run reads the arguments,
 * enforces that exactly one action was chosen, loads the config through CheckSettingsConfigHelper
 * using the two auto-update dependencies, asks for confirmation unless forced, then mutates the
 * filtered rules. The severity parsing helpers are shared by the severity argument handler and
 * run.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoEnableNewChecksArgument;
import com.dradedex.liquibase.ext.command.helpers.ChecksAutoUpdateArgument;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;

import org.apache.commons.io.FilenameUtils;

@CommandOverride(override = ChecksBulksetCommandStep.class)
public class ChecksBulksetCommandStep extends AbstractChecksCommandStep {

  /**
   * Used both to build the arguments and in defineCommandNames, so the registered command and its
   * arguments share the name "checks bulkSet".
   */
  public static final String[] COMMAND_NAME = {"checks", "bulkSet"};

  public static final CommandArgumentDefinition<String> CHECKS_SETTINGS_FILE_ARG;
  public static final CommandArgumentDefinition<Boolean> CHECKS_DISABLE_ARG;
  public static final CommandArgumentDefinition<Boolean> CHECKS_ENABLE_ARG;
  public static final CommandArgumentDefinition<String> CHECKS_SEVERITY_ARG;
  public static final CommandArgumentDefinition<String> CHECK_NAME;
  public static final CommandArgumentDefinition<Boolean> FORCE_ARG;

  /**
   * Shown whenever enable is chosen, whether or not anything changed, because enabling skips
   * dynamic rules whose parameters are not all set.
   */
  public static final String ENABLED_WARNING_MESSAGE =
      "INFO: Checks which require customization cannot be enabled via bulk-set. Run 'liquibase checks show' to confirm the status of all your checks.";

  static {
    CommandBuilder commandBuilder = new CommandBuilder(COMMAND_NAME);

    CHECKS_SETTINGS_FILE_ARG =
        commandBuilder
            .argument("checksSettingsFile", String.class)
            .description("Relative or fully qualified path to a configuration file for checks execution")
            .build();

    // The handler only lets a true value through, so run can treat any provided value as the flag
    // being set.
    CHECKS_DISABLE_ARG = commandBuilder
        .argument("disable", Boolean.class)
        .description("Disable all qualifying checks in the checks settings file")
        .setValueHandler(ChecksBulksetCommandStep::trueOrNullBoolean)
        .build();

    CHECKS_ENABLE_ARG = commandBuilder
        .argument("enable", Boolean.class)
        .description("Enable all qualifying checks in the checks settings file")
        .setValueHandler(ChecksBulksetCommandStep::trueOrNullBoolean)
        .build();

    CHECKS_SEVERITY_ARG = commandBuilder
        .argument("severity", String.class)
        .description("Set the severity of all checks to the value specified")
        .setValueHandler(input -> {
          if (null == input) { return null; }
          String severityValue = (String) input;
          if (null == convertToExitCode(severityValue) && null == convertToSeverityEnum(severityValue)) {
            String messageString;
            // Only chooses which options list goes into the error: an integer with no matching
            // exit value gets the exit codes, any other text gets the enum names.
            if (isInteger(severityValue)) {
              messageString = "\nWARNING:  Severity value '" + severityValue + "' is not valid.  Options: " + createExitCodeOptionsString();
            } else {
              messageString = "\nWARNING:  Severity value '" + severityValue + "' is not valid.  Options: " + createSeverityEnumOptionsString();
            }

            throw new IllegalArgumentException(messageString);
          }

          return severityValue;
        })
        .build();

    FORCE_ARG = commandBuilder
        .argument("force", Boolean.class)
        .description("Do not ask for confirmation when running this command")
        .setValueHandler(ChecksBulksetCommandStep::trueOrNullBoolean)
        .build();

    // Takes a comma-separated list of short-name patterns with wildcards; when it is absent, every
    // rule qualifies.
    CHECK_NAME = commandBuilder
            .argument("checkName", String.class)
            .description("Filter bulk set by check short name, only update checks with names found in the provided list")
            .optional()
            .build();
  }

  /**
   * Null passes through as "not provided"; "false" converts to Boolean.FALSE, fails the TRUE check
   * and falls through to the same error as unconvertible input.
   */
  private static Boolean trueOrNullBoolean(Object input) {
    if (input == null) {
      return null;
    }
    try {
      // only values converting to Boolean.TRUE are accepted
      Boolean enableInput = ObjectUtil.convert(input, Boolean.class);
      if (Boolean.TRUE.equals(enableInput)) {
        return enableInput;
      }
    }
    catch (IllegalArgumentException ignored) {}
    String messageString = "\nWARNING:  The input '" + input + "' is not valid.  Options: 'true'.";
    throw new IllegalArgumentException(messageString);
  }

  @Override
  public List<Class<?>> requiredDependencies() {
    // Declaring these lets run read the auto-update and auto-enable values with getDependency and
    // pass them to the helper.
    return Arrays.asList(ChecksAutoUpdateArgument.class, ChecksAutoEnableNewChecksArgument.class);
  }

  @Override
  public final void run(CommandResultsBuilder resultsBuilder) throws Exception {

    CommandScope commandScope = resultsBuilder.getCommandScope();

    // The flags depend on whether a value was provided at all, not on its content; the value
    // handlers already guarantee any provided value is true.
    boolean force = null != commandScope.getConfiguredValue(FORCE_ARG).getProvidedValue().getValue();
    boolean enable = null != commandScope.getConfiguredValue(CHECKS_ENABLE_ARG).getProvidedValue().getValue();
    boolean disable = null != commandScope.getConfiguredValue(CHECKS_DISABLE_ARG).getProvidedValue().getValue();
    String severityValue = commandScope.getConfiguredValue(CHECKS_SEVERITY_ARG).getValue();

    // verify enable, disable, severity flags
    if (moreThanOne(enable, disable, (severityValue != null)) || none(enable, disable, (severityValue != null))) {
      throw new IllegalArgumentException("Please specify one of the --enable, --disable, or --severity arguments");
    }

    final String checkNameList = commandScope.getConfiguredValue(CHECK_NAME).getValue();
    // An empty list is the marker for "no filter" in both the prompt text and the rule filter
    // below.
    List<String> checkNamesToFilter = checkNameList != null ? StringUtil.splitAndTrim(checkNameList, ",") : new ArrayList<>();

    String checksSettingsFile = commandScope.getConfiguredValue(CHECKS_SETTINGS_FILE_ARG).getValue();
    checkFileArgExistence(checksSettingsFile, "checks settings");

    Boolean autoUpdate = (Boolean) commandScope.getDependency(ChecksAutoUpdateArgument.class);
    Boolean autoEnableNewChecks = (Boolean) commandScope.getDependency(ChecksAutoEnableNewChecksArgument.class);
    CheckSettingsConfigHelper helper = new CheckSettingsConfigHelper(checksSettingsFile, autoUpdate, autoEnableNewChecks);
    // The known rule instances are handed to the helper so it can build the config from the
    // settings file.
    final List<AbstractLiquibaseRule> instances = listAllRules();
    CheckSettingsConfig config = helper.read(instances);
    throwExceptionIfPackageFile(config);

    // A null config ends the command silently, with no message and no result added.
    if (config == null) {
      return;
    }
    SeverityEnum severityEnum = null;
    if (severityValue != null) {
      // The severity handler has already validated the value, so this null check only guards calls
      // that bypass the handler.
      severityEnum = determineSeverityEnum(severityValue);
      if (severityEnum == null) {
        throw new IllegalArgumentException("Invalid severity argument '" + severityValue + ";");
      }
    }

    if (!force) {
      // check with user if yes/no
      String should;
      // Names the filter patterns in the prompt, or says "all" when there is no filter.
      String allOrSubsetOfChecksMessage = !checkNamesToFilter.isEmpty() ? StringUtil.join(checkNamesToFilter, ", ") : "all";
      if (enable) {
        should = String.format("IMPORTANT: Are you sure you want to enable %s checks? (Y/N)", allOrSubsetOfChecksMessage);
      } else if (disable) {
        should = String.format("IMPORTANT: Are you sure you want to disable %s checks? (Y/N)", allOrSubsetOfChecksMessage);
      } else if (severityEnum != null) {
        should = String.format("IMPORTANT: Are you sure you want to set %s checks to severity <'%s'> <(%s)>? (Y/N)", allOrSubsetOfChecksMessage, severityValue, severityEnum.getExitValue());
      } else {
        throw new IllegalArgumentException("Invalid severity argument '" + severityValue + ";");
      }

      // Defaults to "N", and the validator accepts only y, n, yes or no in any case and throws on
      // anything else.
      should = Scope.getCurrentScope().getUI().prompt(
          should,
          "N",
          (input, type) -> {
            if (input != null && (input.equalsIgnoreCase("y") || input.equalsIgnoreCase("n") || input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("no"))) {
              return input;
            }
            throw new IllegalArgumentException();
          },
          String.class
      );

      // Compares the first character with the code for 'n', so both "n" and "no" cancel, while "y"
      // and "yes" go on.
      int firstChar = should.toLowerCase().charAt(0);
      if (firstChar == 110) { //'n'
        String message = "No checks configuration changes were made";
        Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).severe(message);
        Scope.getCurrentScope().getUI().sendMessage(message);
        return;
      }
    }
    // The lambda below can only use effectively final variables, so the changed-state flag is held
    // in an AtomicBoolean and the severity in a final copy.
    AtomicBoolean modified = new AtomicBoolean();
    SeverityEnum finalSeverityEnum = severityEnum;
    List<String> modifiedChecks = new ArrayList<>();
    config.getRules().stream()
        .filter(rule -> {
          // Matching is case-insensitive on both sides; for example, the pattern "Table*" becomes
          // "table*" and matches a short name that lowercases to "tablecommentcheck".
          if (!checkNamesToFilter.isEmpty()) {
            return checkNamesToFilter.stream()
                    .anyMatch(checkNamePattern -> FilenameUtils
                        .wildcardMatch(rule.getShortName().toLowerCase(), checkNamePattern.toLowerCase()));
          } else {
            return true;
          }
        }).forEach(rule -> {
      // when enabling or disabling, skip dynamic rules that have unset parameters unless they are custom checks
      if (finalSeverityEnum == null && (rule instanceof DynamicRule)) {
        // allMatch is true for an empty parameter list, so a dynamic rule with no parameters is
        // still updated; severity changes skip this check and reach every dynamic rule.
        boolean b = ((DynamicRule) rule).getParameters().stream().allMatch(p -> p.getValue() != null);
        if (!b && !((DynamicRule) rule).isCustomCheck()) {
          return;
        }
      }
      // Set for each rule that gets this far, even when its enabled state or severity already had
      // the target value, so the file is rewritten in that case too.
      modified.set(true);
      if (enable) {
        rule.setEnabled(true);
      } else if (disable) {
        rule.setEnabled(false);
      } else if (finalSeverityEnum != null) {
        rule.setSeverity(finalSeverityEnum);
      }
      modifiedChecks.add(rule.getShortName());
    });

    // The file is written and the result recorded only when at least one rule qualified.
    if (modified.get()) {
      helper.write(config);

      if (enable) {
        Scope.getCurrentScope().getUI().sendMessage(ENABLED_WARNING_MESSAGE);
        Scope.getCurrentScope().getUI().sendMessage("\n\nAll qualifying checks have been enabled\n");
      } else if (disable) {
        Scope.getCurrentScope().getUI().sendMessage("\n\nAll qualifying checks have been disabled\n");
      } else if (severityEnum != null) {
        Scope.getCurrentScope().getUI().sendMessage("\n\nAll qualifying checks have been set to severity '" + severityEnum.name() + "'.\n");
      }

      // The table is limited to the short names collected above, so it shows only the rules this
      // run touched.
      showFilteredTable(resultsBuilder, modifiedChecks, config);
      config.outputWarningMessage();
      resultsBuilder.addResult("statusCode",0);
    } else {
      // When nothing qualified, the file is left as it was and no statusCode result is added.
      if (enable) {
        Scope.getCurrentScope().getUI().sendMessage(ENABLED_WARNING_MESSAGE);
      }
      String message = "No checks were modified";
      Scope.getCurrentScope().getLog(ChecksRunCommandStep.class).severe(message);
      Scope.getCurrentScope().getUI().sendMessage(message);
    }

  }

  @Override
  public String[][] defineCommandNames() {
    return new String[][]{COMMAND_NAME};
  }

  @Override
  public void adjustCommandDefinition(CommandDefinition commandDefinition) {
    super.adjustCommandDefinition(commandDefinition);
    commandDefinition.setShortDescription(ProStringUtil.markWithPro("Set the properties of all qualifying checks with one command"));
  }

  /**
   * The exit-code reading is tried first, so an integer string is never matched as an enum name.
   */
  private SeverityEnum determineSeverityEnum(String severityValue) {
    SeverityEnum severityEnum = convertToExitCode(severityValue);
    if (severityEnum == null) {
      severityEnum = convertToSeverityEnum(severityValue);
    }
    return severityEnum;
  }

  /**
   * Lists exit values in reverse declaration order, quoted and comma-separated, for the
   * invalid-severity message.
   */
  private static String createExitCodeOptionsString() {
    SeverityEnum[] enums = SeverityEnum.values();
    List<SeverityEnum> list = Arrays.asList(enums);
    Collections.reverse(list);
    StringBuilder builder = new StringBuilder();
    list.forEach(e -> {
      if (builder.length() > 0) {
        builder.append(", '").append(e.getExitValue()).append("'");
      } else {
        builder.append("'").append(e.getExitValue()).append("'");
      }
    });
    return builder.toString();
  }

  /**
   * Builds the same reversed, quoted list from the enum names.
   */
  private static String createSeverityEnumOptionsString() {
    SeverityEnum[] enums = SeverityEnum.values();
    List<SeverityEnum> list = Arrays.asList(enums);
    Collections.reverse(list);
    StringBuilder builder = new StringBuilder();
    list.forEach(e -> {
      if (builder.length() > 0) {
        builder.append(", '").append(e.name()).append("'");
      } else {
        builder.append("'").append(e.name()).append("'");
      }
    });
    return builder.toString();
  }

  /**
   * Any string Integer.parseInt rejects, including blanks and out-of-range numbers, counts as not
   * an integer.
   */
  private static boolean isInteger(String string) {
    try {
      Integer.parseInt(string);
    } catch (NumberFormatException nfe) {
      return false;
    }
    return true;
  }

  /**
   * Returns null for non-numeric input or when no constant has that exit value; if several
   * constants share an exit value, the first in declaration order wins.
   */
  private static SeverityEnum convertToExitCode(String severityValue) {
    int exitCode;

    try {
      exitCode = Integer.parseInt(severityValue);
    } catch (NumberFormatException nfe) {
      return null;
    }

    SeverityEnum[] enums = SeverityEnum.values();
    int finalExitCode = exitCode;
    List<SeverityEnum> matches = Arrays.stream(enums).filter(e -> finalExitCode == e.getExitValue()).collect(Collectors.toList());

    if (matches.isEmpty()) {
      return null;
    }

    return matches.get(0);
  }

  /**
   * Compares names with equalsIgnoreCase, so "warn" and "WARN" both resolve to a constant named
   * WARN, if the enum has one.
   */
  private static SeverityEnum convertToSeverityEnum(String severityValue) {
    SeverityEnum[] enums = SeverityEnum.values();
    List<SeverityEnum> matches = Arrays.stream(enums).filter(e -> severityValue.equalsIgnoreCase(e.name())).collect(Collectors.toList());

    if (matches.isEmpty()) {
      return null;
    }

    return matches.get(0);
  }

  /**
   * Counts the true arguments and reports more than one.
   */
  private boolean moreThanOne(boolean ... params) {
    int count = 0;
      for (boolean b : params) {
          count += b ? 1 : 0;
      }

      return count > 1;
  }

  /**
   * Counts the true arguments and reports when none is true.
   */
  private boolean none(boolean ... params) {
    int count = 0;
    for (boolean b : params) {
      count += b ? 1 : 0;
    }

    return count == 0;
  }
}
