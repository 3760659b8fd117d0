/*
 * Holds one check's parameter values as public fields, such as operators, search patterns, script
 * settings, messages and limits, for formatted output. Fields use wrapper types, so an unset value
 * stays null. It implements CustomMdcObject so the whole object can be attached to Liquibase's
 * logging MDC.
 */
package com.dradedex.liquibase.ext.checks.output;

import liquibase.logging.mdc.CustomMdcObject;

public class FormattedCheckParameter extends AbstractFormattedChecksParameterSerializable implements CustomMdcObject {

    public String operator;

    public String constraintOperator;

    public String tableName;

    public String columnName;

    public String constraint;

    public String searchString;

    public String scriptPath;

    public String scriptArgs;

    public String scriptType;

    public String scriptScope;

    public String scriptMessage;

    public String scriptDescription;

    public Boolean requiresSnapshot;

    public Boolean runInTransactionValue;

    public String primarySearchString;

    public String lookaheadSearchString;

    public String lookbehindSearchString;

    public String privilegeList;

    public String objectTypes;

    public Boolean caseSensitive;

    public String message;

    public String lookaheadMessage;

    public String negativeLookaheadMessage;

    public String lookbehindMessage;

    public String negativeLookbehindMessage;

    public Integer maxColumns;

    public Integer maxRows;

    public Boolean stripComments;

    public String allowedList;

    public String exceptionsList;

    public String changeTypeList;

    public String pathFilterRegex;

    public String logicConditional;

    public Boolean splitStatements;

    public String patternA;

    public String patternB;

    public String attribute;


    /**
     * No serialized object name is given; the name comes back as null.
     */
    @Override
    public String getSerializedObjectName() {
        return null;
    }

    /**
     * The namespace likewise comes back as null.
     */
    public String getSerializedObjectNamespace() {
        return null;
    }

}
