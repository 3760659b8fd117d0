package com.dradedex.liquibase.ext.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Extends {@link liquibase.util.ValueHandlerUtil ValueHandlerUtil} with the enum value handler
 * that liquibase-core 4.33.0 lacks.
 */
public class ValueHandlerUtil extends liquibase.util.ValueHandlerUtil {

    /**
     * An enum value is returned as is, a text is matched to a constant ignoring case, null stays
     * null; any other text throws, naming the valid values.
     */
    public static <T extends Enum<T>> T getEnum(Class<T> enumClass, Object value, String parameterName) {
        if (value == null || enumClass.isInstance(value)) {
            return enumClass.cast(value);
        }
        String text = value.toString().trim();
        for (T constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(text)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(String.format("WARNING: The %s value '%s' is not valid. Valid values include: '%s'",
                parameterName, text, Arrays.stream(enumClass.getEnumConstants()).map(Enum::name).collect(Collectors.joining("', '"))));
    }
}
