package com.dradedex.liquibase.ext.checks.config;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * The YAML reader and writer of the checks settings and checks-package files: plain maps, lists and scalars
 * only, in block style.
 */
public class CheckSettingsConfigYaml extends Yaml {

    /**
     * Matches the class tags that older settings files carry on their entries.
     */
    public static final String CLASS_TAG_REGEX = "!!com\\.dradedex\\.[\\w.$]+";

    public CheckSettingsConfigYaml() {
        super(new SafeConstructor(new LoaderOptions()), new Representer(dumperOptions()), dumperOptions());
    }

    private static DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndicatorIndent(0);
        return options;
    }

    /**
     * Loads YAML, reading entries with class tags as plain maps.
     */
    public <T> T loadUntagged(String yaml) {
        return load(yaml.replaceAll(CLASS_TAG_REGEX, ""));
    }
}
