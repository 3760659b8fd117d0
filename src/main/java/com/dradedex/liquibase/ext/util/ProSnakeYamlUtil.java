package com.dradedex.liquibase.ext.util;

import liquibase.serializer.core.yaml.YamlSerializer;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access= AccessLevel.PRIVATE)
public class ProSnakeYamlUtil {

    /**
     * Removes class type marks from the serialized output, and also the special handling
     * that the value of key 'null' gets.
     * @param serialize string representation of object
     */
    public static String removeClassTypeMarksFromSerializedJson(String serialize) {
        // The string "null" stays quoted but loses its tag. Tagged timestamps become plain quoted
        // strings, so !!timestamp 'v' turns into "v".
        return YamlSerializer.removeClassTypeMarksFromSerializedJson(serialize)
                .replace("!!null \"null\"", "\"null\"")
                //quote timestamps instead of tagging them
                .replaceAll("!!timestamp '([^']*)'", "\"$1\"");
    }

}
