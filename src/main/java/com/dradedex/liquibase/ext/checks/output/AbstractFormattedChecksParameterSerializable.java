/*
 * Gives subclasses a fixed, ordered list of the names to serialize, in place of the base class's
 * own choice of fields. The list holds thirty-seven names, and every subclass that doesn't
 * override this method again writes its keys in exactly this order.
 */
package com.dradedex.liquibase.ext.checks.output;

import java.util.LinkedHashSet;
import java.util.Set;

import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * Key order of one check's customizations: the order of the public fields of
 * FormattedCheckParameter, which FormattedChecksOutputSerializer applies.
 */
public abstract class AbstractFormattedChecksParameterSerializable extends AbstractLiquibaseSerializable {

    @Override
    public Set<String> getSerializableFields() {
        // A LinkedHashSet keeps insertion order, so the order of the add calls below is the order
        // of the keys. A plain HashSet would lose that order. A name added twice would stay at its
        // first place.
        Set<String> fieldNames = new LinkedHashSet<>();
        fieldNames.add("operator");
        fieldNames.add("constraintOperator");
        fieldNames.add("tableName");
        fieldNames.add("columnName");
        fieldNames.add("constraint");
        fieldNames.add("searchString");
        fieldNames.add("scriptPath");
        fieldNames.add("scriptArgs");
        fieldNames.add("scriptType");
        fieldNames.add("scriptScope");
        fieldNames.add("scriptMessage");
        fieldNames.add("scriptDescription");
        fieldNames.add("requiresSnapshot");
        fieldNames.add("runInTransactionValue");
        fieldNames.add("primarySearchString");
        fieldNames.add("lookaheadSearchString");
        fieldNames.add("lookbehindSearchString");
        fieldNames.add("privilegeList");
        fieldNames.add("objectTypes");
        fieldNames.add("caseSensitive");
        fieldNames.add("message");
        fieldNames.add("lookaheadMessage");
        fieldNames.add("negativeLookaheadMessage");
        fieldNames.add("lookbehindMessage");
        fieldNames.add("negativeLookbehindMessage");
        fieldNames.add("maxColumns");
        fieldNames.add("maxRows");
        fieldNames.add("stripComments");
        fieldNames.add("allowedList");
        fieldNames.add("exceptionsList");
        fieldNames.add("changeTypeList");
        fieldNames.add("pathFilterRegex");
        fieldNames.add("logicConditional");
        fieldNames.add("splitStatements");
        fieldNames.add("patternA");
        fieldNames.add("patternB");
        fieldNames.add("attribute");
        // A new set is built on each call, so a caller that changes the returned set changes only
        // its own copy.
        return fieldNames;
    }
}
