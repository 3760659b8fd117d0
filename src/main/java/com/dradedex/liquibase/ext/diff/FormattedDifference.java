/*
 * An immutable value copied field by field from a Liquibase difference, with its getters and
 * all-arguments constructor generated by Lombok.
 */
package com.dradedex.liquibase.ext.diff;

import liquibase.diff.Difference;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One difference of a changed object: the field, both values and the message.
 */
@Getter
@AllArgsConstructor
public class FormattedDifference {
    private final String serializedObjectName;
    private final Object comparedValue;
    private final Object referenceValue;
    private final String field;
    private final String message;

    public static FormattedDifference fromDifference(Difference difference) {
        // The argument order must match the field declaration order, because Lombok builds the
        // constructor from that order.
        return new FormattedDifference(difference.getSerializedObjectName(), difference.getComparedValue(),
                difference.getReferenceValue(), difference.getField(), difference.getMessage());
    }
}
