/*
 * Registers the extension's settings under the "dradedex.liquibase.storedlogic" prefix in
 * Liquibase's configuration container and turns them into file paths and switches. getBasePath
 * joins the configured base path with a schema-dependent prefix from getFilePathPrefix, which
 * reads the multi-catalog and multi-schema flags from Config. Config.getFilePath then appends an
 * object-type folder to that result. The Java class and Java source switches default to false, and
 * the exclude list defaults to null.
 */
package com.dradedex.liquibase.ext.storedlogic.config;

import java.util.List;

import liquibase.configuration.AbstractConfigurationContainer;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

public class StoredLogicConfiguration extends AbstractConfigurationContainer {
    public static final String DRADEDEX_LIQUIBASE_STORED_LOGIC = "dradedex.liquibase.storedlogic";
    public static final String BASEPATH_KEY = "path";
    public static final String ENABLED_JAVA_CLASSES_KEY = "java_classes.enable";
    public static final String ENABLED_JAVA_SOURCES_KEY = "java_sources.enable";
    public static final String EXCLUDE_KEY = "exclude";

    public StoredLogicConfiguration() {
		super(DRADEDEX_LIQUIBASE_STORED_LOGIC);
		getContainer()
		.addProperty(BASEPATH_KEY, String.class)
		.setDescription("Base path to use if persisting stored logic as as external files. Null or empty causes stored logic to be persisted inline in the changelog.");

		getContainer()
		.addProperty(ENABLED_JAVA_CLASSES_KEY, Boolean.class)
		.setDescription("Set to true to enable the storedlogic extension for java classes.")
		.setDefaultValue(false);
        
		getContainer()
		.addProperty(ENABLED_JAVA_SOURCES_KEY, Boolean.class)
		.setDescription("Set to true to enable the storedlogic extension for java sources.")
		.setDefaultValue(false);

        getContainer()
        .addProperty(EXCLUDE_KEY, List.class)
        .setDescription("Comma-separated list of stored logic classes to exclude during snapshot.")
        .setDefaultValue(null);
    }

    /**
     * Returns null when the base path is unset or blank. Otherwise it returns "base/" plus the
     * prefix: "db/logic" with no multi flags gives "db/logic/".
     */
    public String getBasePath(Schema schema) {
        String path = StringUtil.trimToNull(getContainer().getValue(BASEPATH_KEY, String.class));
        if (path != null) {
            path = path + "/" + getFilePathPrefix(schema);
        }
        return path;
    }

    /**
     * Multi-catalog takes precedence over multi-schema, and both names are lowercased. With
     * multi-catalog, catalog Sales and schema HR give "sales.hr/". A missing catalog name gives
     * "hr/". A null schema or schema name gives just "/" and drops the catalog as well.
     */
    public String getFilePathPrefix(Schema schema) {
        if (Config.getInstance().isMultiCatalog()) {
            String catalogName = "";
            Catalog catalog = null;
            if (schema != null) {
                catalog = schema.getCatalog();
            }
            String separator = "";
            if (catalog != null && catalog.getName() != null) {
                catalogName = catalog.getName();
                separator = ".";
            }
            String schemaName = null;
            if (schema != null) {
                schemaName = schema.getName();
            }
            if (schemaName == null) {
                catalogName = "";
                schemaName = "";
                separator = "";
            }
            catalogName = catalogName.toLowerCase();
            schemaName = schemaName.toLowerCase();
            return catalogName + separator + schemaName + "/";
        } else if (Config.getInstance().isMultiSchema()) {
            String schemaName = null;
            if (schema != null) {
                schemaName = schema.getName();
            }
            // With multi-schema on and no schema name, objects go under "default/".
            if (schemaName == null) {
                schemaName = "default";
            }
            schemaName = schemaName.toLowerCase();
            return schemaName + "/";
        } else {
            return "";
        }
    }

    public StoredLogicConfiguration setBasePath(String path) {
        getContainer().setValue(BASEPATH_KEY, path);
        return this;
    }

    public boolean areJavaClassesEnabled() {
		// When the property is unset its default of false applies; the Boolean is unboxed to a
		// primitive.
		return getContainer().getProperty(ENABLED_JAVA_CLASSES_KEY).getValue(Boolean.class);
	}

    public boolean areJavaSourcesEnabled() {
		return getContainer().getProperty(ENABLED_JAVA_SOURCES_KEY).getValue(Boolean.class);
	}

    public List<String> getStoredLogicToExclude() {
        Object excluded = getContainer().getProperty(EXCLUDE_KEY).getValue();
        // A value supplied as text, e.g. "a, b", is split on commas and trimmed into [a, b]. A
        // list value is cast and returned, and the null default yields null.
        return excluded instanceof String ? StringUtil.splitAndTrim((String) excluded, ",") : (List<String>) excluded;
    }

    public void setStoredLogicToExclude(List<String> excluded) {
        getContainer().setValue(EXCLUDE_KEY, excluded);
    }

}
