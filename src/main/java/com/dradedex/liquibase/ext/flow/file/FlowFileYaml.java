package com.dradedex.liquibase.ext.flow.file;

import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.nodes.MappingNode;

/**
 * Parses a flow file into a {@link FlowFileDTO}. The DTO fields are read directly, so their names
 * are the YAML keys. Unless missing properties are skipped, an unknown key is an error.
 */
public class FlowFileYaml extends Yaml {

    public FlowFileYaml() {
        super(new Constructor(FlowFileDTO.class, new LoaderOptions()) {
            /**
             * A cmdArgs or globalArgs block written as a lone "${name}" becomes a one-entry map
             * whose key is that text and whose value is null, the form the actions expand.
             */
            @Override
            protected void constructMapping2ndStep(MappingNode node, Map<Object, Object> mapping) {
                super.constructMapping2ndStep(node, mapping);
                for (String key : new String[] {"cmdArgs", "globalArgs"}) {
                    if (mapping.get(key) instanceof String) {
                        mapping.put(key, Collections.singletonMap(mapping.get(key), null));
                    }
                }
            }
        });
        setBeanAccess(BeanAccess.FIELD);
    }

    public void setSkipMissingProperties(boolean skipMissingProperties) {
        constructor.getPropertyUtils().setSkipMissingProperties(skipMissingProperties);
    }
}
