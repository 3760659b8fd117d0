package com.dradedex.liquibase.ext.flow.provider;

import java.util.Map;

/**
 * The globalArgs of the running stage. They override the command line and the defaults file.
 */
public class StageGlobalArgsValueProvider extends AbstractFlowGlobalArgsValueProvider {

    public StageGlobalArgsValueProvider(Map<String, Object> globalArgs) {
        super(globalArgs);
    }

    @Override
    public int getPrecedence() {
        return 300;
    }

    @Override
    protected String getSourceDescription() {
        return "Stage globalArgs in flow file";
    }
}
