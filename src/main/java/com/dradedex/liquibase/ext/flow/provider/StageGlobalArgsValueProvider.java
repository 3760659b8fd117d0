package com.dradedex.liquibase.ext.flow.provider;

import java.util.Map;

/**
 * The globalArgs of the running stage. They override the command line and the defaults file.
 */
public class StageGlobalArgsValueProvider extends AbstractFlowGlobalArgsValueProvider {

    private final int precedence;

    public StageGlobalArgsValueProvider(Map<String, Object> globalArgs) {
        super(globalArgs);
        this.precedence = 300 + countRegistered(StageGlobalArgsValueProvider.class);
    }

    @Override
    public int getPrecedence() {
        return precedence;
    }

    @Override
    protected String getSourceDescription() {
        return "Stage globalArgs in flow file";
    }
}
