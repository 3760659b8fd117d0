package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfigFileInfo;
import com.dradedex.liquibase.ext.rules.api.FactEnum;
import com.dradedex.liquibase.ext.rules.api.Facts;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;
import com.dradedex.liquibase.ext.rules.core.RuleCombination;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;

/**
 * What the tests of 'checks run' share. The licence checks (the step's validate, the engine's
 * fire) refuse here, so the tests start behind them: they evaluate the checks the way fire does
 * and hand the results to the outputs.
 */
final class ChecksRunTestSupport {

    static final String SETTINGS_FILE = "checksrun-test.checks-settings.conf";

    private ChecksRunTestSupport() {
    }

    /**
     * A settings entry of the named check, enabled, with the given severity.
     */
    static AbstractConfigurableRule configure(String shortName, SeverityEnum severity) throws Exception {
        AbstractLiquibaseRule rule = AbstractChecksCommandStep.findRuleByShortName(shortName);
        AbstractConfigurableRule configurableRule = AbstractConfigurableRule.fromRuleImplementation(rule, new CheckSettingsConfigFileInfo(false, SETTINGS_FILE));
        configurableRule.setEnabled(true);
        configurableRule.setSeverity(severity);
        return configurableRule;
    }

    /**
     * Evaluates each configured check against the facts, as the engine's fire does past its
     * licence check, and gathers the results per changeset or database object.
     */
    static <T> EngineResults<T> evaluate(List<AbstractConfigurableRule> configured, Consumer<Facts> factsSetter,
                                         Function<AbstractLiquibaseRule, Map<T, LiquibaseRuleResult>> resultsOfRule) {
        Map<T, List<LiquibaseRuleResult>> results = new LinkedHashMap<>();
        List<RuleCombination> executed = new ArrayList<>();
        for (AbstractConfigurableRule configurableRule : configured) {
            AbstractLiquibaseRule rule = configurableRule.findParentRule(AbstractChecksCommandStep.listAllRules()).orElseThrow(IllegalStateException::new);
            Facts facts = new Facts();
            factsSetter.accept(facts);
            facts.put(FactEnum.INSTANCE_SETTINGS.toString(), configurableRule);
            rule.getResults().clear();
            rule.getDatabaseResults().clear();
            rule.evaluate(facts);
            executed.add(new RuleCombination(rule, configurableRule));
            resultsOfRule.apply(rule).forEach((key, result) -> results.computeIfAbsent(key, k -> new ArrayList<>()).add(result));
            rule.resetRuleCaches();
        }
        return new EngineResults<>(results, executed, Collections.emptyList(), Collections.emptyMap(), configured);
    }

    static CommandResultsBuilder resultsBuilder(CommandScope commandScope, OutputStream outputStream) throws Exception {
        Constructor<CommandResultsBuilder> constructor = CommandResultsBuilder.class.getDeclaredConstructor(CommandScope.class, OutputStream.class);
        constructor.setAccessible(true);
        return constructor.newInstance(commandScope, outputStream);
    }
}
