package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.rules.api.StageEnum;

/**
 * A configurable check that looks at changes before they are deployed.
 */
public abstract class AbstractLiquibaseDynamicForecastRule extends AbstractLiquibaseDynamicRule {

    @Override
    public StageEnum getStage() {
        return StageEnum.FORECAST;
    }
}
