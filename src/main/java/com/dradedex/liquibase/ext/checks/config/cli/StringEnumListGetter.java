package com.dradedex.liquibase.ext.checks.config.cli;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class StringEnumListGetter<E extends Enum> extends AbstractCommandLineValueGetter<String> {

    private final Class<E> enumClass;
    private final boolean ignoreCase;

    public StringEnumListGetter(Class<E> enumClass, boolean ignoreCase) {
        super(String.class);
        this.enumClass = enumClass;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public boolean validate(String input) {
        // Parsing is the check, so an unknown name makes split throw and this method never returns
        // false.
        split(input, enumClass, ignoreCase);
        return true;
    }

    @Override
    public String convert(String input) {
        return input;
    }

    public static <T extends Enum<T>> List<T> split(String csv, Class<T> enumClass, boolean ignoreCase) {
        // Entries are trimmed, and in the exact-case branch an empty entry such as the middle of
        // 'A,,B' throws.
        return Arrays.stream(csv.split(","))
                .map(name -> {
                    if (ignoreCase) {
                        return EnumGetter.getEnumIgnoreCase(name.trim().toUpperCase(), enumClass);
                    }
                    else {
                        return Enum.valueOf(enumClass, name.trim());
                    }
                })
                .collect(Collectors.toList());
    }
}
