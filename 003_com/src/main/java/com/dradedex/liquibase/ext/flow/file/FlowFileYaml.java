package com.dradedex.liquibase.ext.flow.file;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;

/**
 * Parses a flow file into a {@link FlowFileDTO}. The DTO fields are read directly, so their names
 * are the YAML keys. Unless missing properties are skipped, an unknown key is an error.
 */
public class FlowFileYaml extends Yaml {

    public FlowFileYaml() {
        super(new Constructor(FlowFileDTO.class, new LoaderOptions()));
        setBeanAccess(BeanAccess.FIELD);
    }

    public void setSkipMissingProperties(boolean skipMissingProperties) {
        constructor.getPropertyUtils().setSkipMissingProperties(skipMissingProperties);
    }
}
