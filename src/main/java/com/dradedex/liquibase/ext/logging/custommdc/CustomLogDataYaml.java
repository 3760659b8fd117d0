/*
 * SnakeYAML instance for custom log data that lifts the code point limit to Integer.MAX_VALUE,
 * applies the default tag inspector and skips missing properties.
 */
package com.dradedex.liquibase.ext.logging.custommdc;

import liquibase.util.SnakeYamlUtil;

import org.yaml.snakeyaml.Yaml;

public class CustomLogDataYaml extends Yaml {
    public CustomLogDataYaml() {
        SnakeYamlUtil.setCodePointLimitSafely(loadingConfig, Integer.MAX_VALUE);
        SnakeYamlUtil.setDefaultTagInspector(loadingConfig);
        representer.getPropertyUtils().setSkipMissingProperties(true);
    }
}
