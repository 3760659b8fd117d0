package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.rules.api.StageEnum;

/**
 * A check without parameters that looks at changes before they are deployed.
 */
public abstract class AbstractLiquibaseBasicForecastRule extends AbstractLiquibaseBasicRule {

    @Override
    public StageEnum getStage() {
        return StageEnum.FORECAST;
    }
}
