package com.dradedex.liquibase.ext.rules.api;

import java.util.List;

/**
 * Given background in Liquibase data structures, rules must implement this interface.
 */
public interface LiquibaseRule extends Rule {

    /**
     * @return The lifecycle stage to which the rule belongs to.
     */
    StageEnum getStage();

    /**
     * @return Represents the severity of the rule.
     */
    SeverityEnum getSeverity();

    /**
     *
     * @return changeset formats that are supported by the rule
     */
    List<String> getSupportedChangesetFormats();

    /**
     *
     * @return List of strings that can be used to categorize/tag rules.
     */
    List<String> getTags();

    /**
     * @return The lowest Liquibase version that the rule is applicable to.
     */
    String getMinLiquibaseVersion();

    /**
     * @return The highest liquibase version that the rule is applicable to.
     */
    String getMaxLiquibaseVersion();


}
