/*
 * Builds fresh YAML options on every call, so one serializer instance serves both pretty and
 * compact output.
 */
package com.dradedex.liquibase.ext.diff;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.PropertyUtils;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Writes a diff model as YAML text; each nested model object is tagged with its class.
 */
public class FormattedDiffSerializer {

    public String serialize(FormattedDiffModel model, boolean pretty) {
        DumperOptions options = new DumperOptions();
        // Pretty output uses block style, and compact output uses inline flow style.
        options.setDefaultFlowStyle(pretty ? DumperOptions.FlowStyle.BLOCK : DumperOptions.FlowStyle.FLOW);
        options.setPrettyFlow(pretty);
        Representer representer = new Representer(options);
        PropertyUtils propertyUtils = new PropertyUtils();
        // Lets getter-only properties, such as the final fields of the diff objects, be written
        // too.
        propertyUtils.setAllowReadOnlyProperties(true);
        representer.setPropertyUtils(propertyUtils);
        return new Yaml(representer, options).dump(model);
    }
}
