/*
 * Applies one state change, defined by the subclass, to each check named in a comma-separated
 * list, and persists it to the checks settings file. doWork reads the settings into csc, then
 * resolves each name first against installed rules and then against dynamic rules defined in the
 * file. It calls validateStateModification, then doStateModification, then writes the settings. A
 * single-name run stops at the first problem, while a bulk run skips that name and continues.
 * modifyChecksInChain reads csc, so it depends on doWork having loaded it.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigHelper;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.exception.CommandExecutionException;
import liquibase.util.StringUtil;

public abstract class AbstractChecksStateModificationCommand extends AbstractChecksCommandStep {
    /**
     * Null until doWork reads the settings file, and stays null if the helper returns nothing.
     */
    protected CheckSettingsConfig csc = null;

    public final boolean doWork(CommandResultsBuilder resultsBuilder, String checksSettingsFile, String checkNames, Boolean autoUpdate, Boolean autoEnableNewChecks) throws Exception {

        final List<AbstractLiquibaseRule> instances = AbstractChecksCommandStep.listAllRules();
        final CheckSettingsConfigHelper helper = new CheckSettingsConfigHelper(checksSettingsFile, autoUpdate, autoEnableNewChecks);
        csc = helper.read(instances);
        throwExceptionIfPackageFile(csc);

        // With no settings there is nothing to modify, so the run reports status 0 and returns
        // false.
        if (csc == null) {
            resultsBuilder.addResult("statusCode", 0);
            return false;
        }

        AbstractLiquibaseRule installedRule = null;
        final List<AbstractLiquibaseRule> rules = AbstractChecksCommandStep.listAllRules();

        final List<String> checkNameList = StringUtil.splitAndTrim(checkNames, ",");
        // This flag decides whether a problem ends the run or only skips that name; "a, b" splits
        // into two names, so it is a bulk run.
        final boolean singleCheck = checkNameList != null && checkNameList.size() == 1;

        for (String checkName : checkNameList) {
            // The reset keeps a rule found in an earlier iteration from surviving into the catch
            // branch below.
            installedRule = null;
            AbstractConfigurableRule rule;
            try {
                // An unknown name raises CommandExecutionException, and the catch falls back to a
                // dynamic rule from the settings file, with installedRule left null.
                installedRule = findRuleByShortName(rules, checkName);
                rule = csc.getRuleById(installedRule.getId());
            }
            catch (CommandExecutionException cee) {
                // try to load the rule from the checks settings file
                rule = csc.getDynamicConfigurableRuleByShortName(checkName, "does not exist. Run 'liquibase checks show' to see a list of available checks.\n");
            }

            // Only enabling is blocked, and only for installed rules whose parameters lack
            // defaults; those names go to the copy workflow instead.
            if ((installedRule != null) && (installedRule.hasDefaultParameterValues() == false) && (this instanceof ChecksEnableCommandStep)) {
                Scope.getCurrentScope().getUI().sendMessage(System.lineSeparator() + "This check can not be enabled directly because one" +
                        " or more fields does not have a default value.  Create a copy of this check and initiate the customization workflow.");

                ChecksCopyCommandStep.doCopy(csc, checkName, rules, resultsBuilder, helper, singleCheck);

                if (singleCheck) {
                    return false;  //when we are running just one check then we know we're doing either an enable or disable
                    // if we're doing a bulk, then we continue on so the operation covers all the requested rules
                    // instead of stopping at the very first issue
                }
                continue;
            }

            // A rejected name prints warnings; a single run also prints the table, reports status
            // 0 and returns false.
            if (!validateStateModification(rule, checkName)) {
                if (singleCheck) {
                    ChecksShowCommandStep.writeTableToOutput(resultsBuilder, csc, false);
                }
                csc.outputWarningMessage();
                if (singleCheck) {                                      // make sure we are not in a bulk operation
                    resultsBuilder.addResult("statusCode", 0);
                    return false;
                }
                continue;
            }

            doStateModification(rule);
            // Writing after each change keeps earlier names saved even if a later name ends the
            // run.
            helper.write(csc);

            Scope.getCurrentScope().getUI().sendMessage(String.format("%n%nCheck '%s' has been %s.%n", checkName, describeStateModification()));
        }

        ChecksShowCommandStep.writeTableToOutput(resultsBuilder, csc, false);
        csc.outputWarningMessage();

        return true;
    }

    public abstract boolean validateStateModification(AbstractConfigurableRule rule, String checkName);

    public abstract void doStateModification(AbstractConfigurableRule rule);

    protected void modifyChecksInChain(AbstractConfigurableRule configurableRule, boolean state) {
        // Only chained dynamic rules pass state on to other checks.
        if (! (configurableRule instanceof DynamicRule)) {
            return;
        }

        DynamicRule dr = (DynamicRule) configurableRule;
        if (! dr.isChained())   {
            return;
        }

        // An uncustomized chain changes none of its linked checks.
        if (dr.getParameter(DynamicRuleParameterEnum.LOGIC_CONDITIONAL).getValue() == null) {
            Scope.getCurrentScope().getUI().sendMessage(String.format("%n%s", "This chained check can not be enabled directly because it has not been " +
                    "customized.  Create a copy of this check and initiate the customization workflow."));
            return;
        }

        List<String> checks = dr.listChecksInChain();

        checks.forEach(c -> {
            AbstractConfigurableRule rule = csc.getRuleByShortName(c);
            // Only linked checks that are currently disabled receive the new state.
            if (! rule.isEnabled()) {
                rule.setEnabled(state);
                Scope.getCurrentScope().getUI().sendMessage(String.format("%n%nCheck '%s' has been %s.%n", rule.getShortName(), describeStateModification()));
            }
        });
    }

    public abstract String describeStateModification();
}
