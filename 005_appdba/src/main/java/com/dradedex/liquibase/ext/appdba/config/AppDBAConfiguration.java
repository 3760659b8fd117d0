/*
 * Declares the extension's settings as typed properties, each with a description and sometimes a
 * default, on the Liquibase configuration container. Each setting is then wrapped in a getter that
 * reads the container and a setter that writes it and returns this, so calls can chain. Boolean
 * and long getters unbox the stored value and rely on the defaults registered in the constructor.
 * String settings have no default except the storage option scope, so their getters return null
 * until set. getFilePath builds per-object-type paths from the path setting.
 */
package com.dradedex.liquibase.ext.appdba.config;

import liquibase.configuration.AbstractConfigurationContainer;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.util.StringUtils;

/**
 * Holds container settings under the dradedex.liquibase.appdba prefix. The multi-schema and
 * multi-catalog flags are the exception: they live in JVM system properties.
 */
public class AppDBAConfiguration extends AbstractConfigurationContainer {

    /**
     * These are full system property names used only by the multi-schema and multi-catalog
     * accessors. They are not registered on the container.
     */
    private static final String MULTI_SCHEMA = "dradedex.liquibase.multiSchema";
    private static final String MULTI_CATALOG = "dradedex.liquibase.multiCatalog";
    
    /**
     * Passed to the superclass as the container name; the key constants below are registered
     * inside that container by their short names.
     */
    public static final String DRADEDEX_LIQUIBASE_APPDBA = "dradedex.liquibase.appdba";
    public static final String ENABLED_STORAGE_OPTIONS_KEY = "storageoptions.enable";
    public static final String ENABLED_MVIEWS_OPTIONS_KEY = "mviews.enable";
    public static final String ENABLED_OPERATORS_OPTIONS_KEY = "operators.enable";
    public static final String ENABLED_UDT_OPTIONS_KEY = "udt.enable";
    //This is a key for enabling/disabling synonyms
    public static final String ENABLED_SYNONYMS_KEY = "synonyms.enable";
    public static final String CONTEXT_KEY = "context";
    public static final String PATH_KEY = "path";
    public static final String ORACLE_CLIENT_KEY = "oracle.client";
    public static final String MSSQL_CLIENT_KEY = "mssql.client";
    public static final String POSTGRES_CLIENT_KEY = "postgres.client";
    public static final String DB2_CLIENT_KEY = "db2.client";
    public static final String SQLCMD_TEMP_KEEP_KEY = "sqlcmd.temp.keep";
    public static final String SQLCMD_TEMP_PATH_KEY = "sqlcmd.temp.path";
    public static final String SQLCMD_LOGFILE_DIR_KEY = "sqlcmd.logfile.dir";
    public static final String SQLPLUS_SPOOL_KEY = "sqlplus.spool";
    public static final String SQLPLUS_TEMP_KEEP_KEY = "sqlplus.temp.keep";
    public static final String SQLPLUS_TEMP_PATH_KEY = "sqlplus.temp.path";
    public static final String EDBPLUS_SPOOL_KEY = "edbplus.spool";
    public static final String EDBPLUS_TEMP_KEEP_KEY = "edbplus.temp.keep";
    public static final String EDBPLUS_TEMP_PATH_KEY = "edbplus.temp.path";
    public static final String EDBPLUS_DATABASE_PASSWORD_KEY = "edbplus.database.password";
    public static final String CLPPLUS_SPOOL_KEY = "clpplus.spool";
    public static final String CLPPLUS_TEMP_PATH_KEY = "clpplus.temp.path";
    public static final String CLPPLUS_TEMP_KEEP_KEY = "clpplus.temp.keep";
    public static final String MARK_UNUSED_NOT_DROP = "markUnusedNotDrop";
    public static final String SCRIPT_CHECKSUM = "scriptChecksum";
    //This is a key for suppressing 'COMMIT' on script exit
    public static final String SUPPRESS_COMMIT_ON_EXIT_KEY = "suppressCommitOnExit";
    //This is a key for dropping public synonyms
    public static final String DROP_PUBLIC_SYNONYMS_KEY = "synonyms.drop.public";
    public static final String RESOURCES_DIRECTORY_KEY = "resources.directory";
    public static final String SCRIPT_EXECUTION_TIMEOUT = "scriptExecutionTimeout";
    public static final String FORCE_OPTION = "force";
    public static final String STORAGE_OPTION_SCOPE = "storage.option.scope";

    /**
     * Every Boolean and Long property needs a default here because its getter returns a primitive,
     * and unboxing a null value would throw NullPointerException.
     */
    public AppDBAConfiguration() {
        super(DRADEDEX_LIQUIBASE_APPDBA);
        // Default false: storage options stay off until enableStorageOptions(true) is called or
        // configuration sets the key; the other four feature switches below follow the same rule.
        getContainer().addProperty(ENABLED_STORAGE_OPTIONS_KEY, Boolean.class)
                .setDescription("Set to true to enable the AppDBA extension for storage options.")
                .setDefaultValue(false);
        getContainer().addProperty(ENABLED_SYNONYMS_KEY, Boolean.class)
	        .setDescription("Set to true to enable the AppDBA extension for synonyms.")
	        .setDefaultValue(false);
        
        getContainer().addProperty(ENABLED_MVIEWS_OPTIONS_KEY, Boolean.class)
            .setDescription("Set to true to enable the AppDBA extension for materialized views.")
            .setDefaultValue(false);
        
        getContainer().addProperty(ENABLED_OPERATORS_OPTIONS_KEY, Boolean.class)
            .setDescription("Set to true to enable the AppDBA extension for operators.")
            .setDefaultValue(false);
        
        getContainer().addProperty(ENABLED_UDT_OPTIONS_KEY, Boolean.class)
            .setDescription("Set to true to enable the AppDBA extension for user defined types.")
            .setDefaultValue(false);
        
        // No default: getContext returns null until a context is set.
        getContainer().addProperty(CONTEXT_KEY, String.class)
                .setDescription("Context to use in changes generated by diff/generateChangeLog operations.");

        // Read raw by getPath and normalized by getFilePath, which trims it so a whitespace-only
        // value counts as unset.
        getContainer().addProperty(PATH_KEY, String.class)
                .setDescription("Base path to use if persisting storage options as external files. " +
                        "Null or empty causes everything to be persisted inline in the changelog.");

        // Client paths have no defaults, so each get*ClientPath returns null until configured.
        getContainer().addProperty(ORACLE_CLIENT_KEY, String.class).setDescription("Path to Oracle Instaclient.");
        getContainer().addProperty(MSSQL_CLIENT_KEY, String.class).setDescription("Path to MS SqlServer client.");
        getContainer().addProperty(POSTGRES_CLIENT_KEY, String.class).setDescription("Path to Postgres client.");
        getContainer().addProperty(DB2_CLIENT_KEY, String.class).setDescription("Path to DB2 CLPPlus client.");
        getContainer().addProperty(SQLCMD_LOGFILE_DIR_KEY, String.class)
                .setDescription("Path to the sqlcmd logfile directory");
        // Each of the four temp-keep switches (sqlcmd, sqlplus, edbplus, clpplus) defaults to
        // false, which per its description means the temp file is deleted.
        getContainer().addProperty(SQLCMD_TEMP_KEEP_KEY, Boolean.class)
		.setDescription("Controls whether the temp sqlcmd file is deleted (false) or kept (true)")
		.setDefaultValue(false);
	    getContainer().addProperty(SQLCMD_TEMP_PATH_KEY, String.class)
		.setDescription("Controls where the temp sqlcmd file is stored");
        getContainer().addProperty(SQLPLUS_SPOOL_KEY, String.class).setDescription("Path spool file");
        getContainer().addProperty(SQLPLUS_TEMP_KEEP_KEY, Boolean.class)
		.setDescription("Controls whether the temp sqlplus file is deleted (false) or kept (true)")
		.setDefaultValue(false);
	    getContainer().addProperty(SQLPLUS_TEMP_PATH_KEY, String.class)
		.setDescription("Controls where the temp sqlplus file is stored");
        getContainer().addProperty(EDBPLUS_SPOOL_KEY, String.class).setDescription("Path spool file");
        // No default; getEdbplusDatabasePassword returns null until the key is set.
        getContainer().addProperty(EDBPLUS_DATABASE_PASSWORD_KEY, String.class)
                .setDescription("Password for connection to the database with EDBPLUS");
        getContainer().addProperty(EDBPLUS_TEMP_KEEP_KEY, Boolean.class)
		.setDescription("Controls whether the temp edbplus file is deleted (false) or kept (true)")
		.setDefaultValue(false);
	    getContainer().addProperty(EDBPLUS_TEMP_PATH_KEY, String.class)
		.setDescription("Controls where the temp edbplus file is stored");
        getContainer().addProperty(CLPPLUS_SPOOL_KEY, String.class).setDescription("Path spool file");
	    getContainer().addProperty(CLPPLUS_TEMP_PATH_KEY, String.class).setDescription("Path spool file");
        getContainer().addProperty(CLPPLUS_TEMP_KEEP_KEY, Boolean.class)
	    	.setDescription("Controls whether the temp clpplus file is deleted (false) or kept (true)")
	    	.setDefaultValue(false);
        // Default false: a column drop stays a drop unless setMarkUnusedNotDrop(true) is called.
        getContainer().addProperty(MARK_UNUSED_NOT_DROP, Boolean.class)
	    	.setDescription("If a column would be dropped in a diffChangeLog, call markUnused instead if set"
	    			+ " to true")
	    	.setDefaultValue(false);
        // No default, so getScriptChecksum returns null until a checksum value is set.
        getContainer().addProperty(SCRIPT_CHECKSUM, String.class)
	    	.setDescription("If set, adds the the value as a scriptCheckSum attribute in diffChangeLog");
        // This is the only Boolean property whose default is true, so public synonyms are dropped
        // unless it is turned off.
        getContainer().addProperty(DROP_PUBLIC_SYNONYMS_KEY, Boolean.class)
        	.setDescription("If false, do not drop public synonyms in diffChangeLog/dropAll")
        	.setDefaultValue(true);
        getContainer().addProperty(SUPPRESS_COMMIT_ON_EXIT_KEY, Boolean.class)
        	.setDescription("If set, add platform-specific commands to prevent a commit upon script exit")
        	.setDefaultValue(false);
        getContainer().addProperty(RESOURCES_DIRECTORY_KEY, String.class)
        .setDescription("Directory for different types of sql scripts");
        // Typed Long with default 0L so getScriptExecutionTimeout can unbox to a primitive long;
        // the unit is seconds.
        getContainer().addProperty(SCRIPT_EXECUTION_TIMEOUT, Long.class)
        .setDescription("Default timeout in seconds for native script execution. This is used when there is no timeout set in change set.")
        .setDefaultValue(0L);
        getContainer().addProperty(FORCE_OPTION, Boolean.class)
        .setDescription("If set, add FORCE option to dropAll command for objects 'types'")
        .setDefaultValue(false);
        // The only String property with a default, so getStorageOptionScope returns "all" rather
        // than null when unset.
        getContainer().addProperty(STORAGE_OPTION_SCOPE, String.class)
        .setDescription("Storage options settings for Oracle so that tablespace settings and LOB storage settings can be the only things included")
        .setDefaultValue("all");
    }
    
    /**
     * Returns null when the path setting is null, empty or only whitespace; otherwise it returns
     * the trimmed path, then "/", then objectType. Example: path "  /opts " and objectType "table"
     * give "/opts/table".
     */
    public String getFilePath(String objectType) {
    	String path;
    	String storedLogicPath = getPath();

    	// trimToNull turns blank input into null, so a whitespace-only path takes the same branch
    	// as an unset one and the method returns null.
    	path = StringUtils.trimToNull(storedLogicPath);

        if (path != null) {
            path = path + "/" + objectType;
        }

        return path;
    }

    /**
     * Relies on the registered default false; if the key held null, unboxing to boolean would
     * throw NullPointerException.
     */
    public boolean areStorageOptionsEnabled() {
        return getContainer().getValue(ENABLED_STORAGE_OPTIONS_KEY, Boolean.class);
    }
    
    /**
     * Stores the scope exactly as given, without checking it against any fixed set of values.
     */
    public AppDBAConfiguration setStorageOptionScope(String storageOptionScope) {
    	getContainer().setValue(STORAGE_OPTION_SCOPE, storageOptionScope);
    	return this;
    }
    
    public String getStorageOptionScope() {
    	return getContainer().getValue(STORAGE_OPTION_SCOPE, String.class);
    }
    
    /**
     * Like every setter here, it writes the container and returns this, e.g.
     * config.enableStorageOptions(true).enableSynonyms(true).setPath("out").
     */
    public AppDBAConfiguration enableStorageOptions(boolean enabled) {
        getContainer().setValue(ENABLED_STORAGE_OPTIONS_KEY, enabled);
        return this;
    }
    
    public boolean areSynonymsEnabled() {
        return getContainer().getValue(ENABLED_SYNONYMS_KEY, Boolean.class);
    }

    public AppDBAConfiguration enableSynonyms(boolean enabled) {
        getContainer().setValue(ENABLED_SYNONYMS_KEY, enabled);
        return this;
    }
    
    public boolean areMViewsEnabled() {
        return getContainer().getValue(ENABLED_MVIEWS_OPTIONS_KEY, Boolean.class);
    }

    public AppDBAConfiguration enableMViews(boolean enabled) {
        getContainer().setValue(ENABLED_MVIEWS_OPTIONS_KEY, enabled);
        return this;
    }
    
    public boolean areOperatorsEnabled() {
        // Reads operators.enable; defaults to false.
        return getContainer().getValue(ENABLED_OPERATORS_OPTIONS_KEY, Boolean.class);
    }

    public AppDBAConfiguration enableOperators(boolean enabled) {
        getContainer().setValue(ENABLED_OPERATORS_OPTIONS_KEY, enabled);
        return this;
    }
    
    public boolean areUserDefinedTypesEnabled() {
        return getContainer().getValue(ENABLED_UDT_OPTIONS_KEY, Boolean.class);
    }

    public AppDBAConfiguration enableUserDefinedTypes(boolean enabled) {
        getContainer().setValue(ENABLED_UDT_OPTIONS_KEY, enabled);
        return this;
    }

    public String getContext() {
        return getContainer().getValue(CONTEXT_KEY, String.class);
    }

    public AppDBAConfiguration setContext(String context) {
        getContainer().setValue(CONTEXT_KEY, context);
        return this;
    }
    
    /**
     * Returns the raw value, which is untrimmed and may be null or blank; getFilePath is the
     * normalizing reader.
     */
    public String getPath() {
    	return getContainer().getValue(PATH_KEY, String.class);
    }
    
    public AppDBAConfiguration setPath(String path) {
    	getContainer().setValue(PATH_KEY, path);
    	return this;
    }

    public String getOracleClientPath() {
    	return getContainer().getValue(ORACLE_CLIENT_KEY, String.class);
    }
    
    public AppDBAConfiguration setOracleClientPath(String path) {
    	getContainer().setValue(ORACLE_CLIENT_KEY, path);
    	return this;
    }
    
    public String getMSSQLClientPath() {
    	return getContainer().getValue(MSSQL_CLIENT_KEY, String.class);
    }
    
    public AppDBAConfiguration setMSSQLClientPath(String path) {
    	getContainer().setValue(MSSQL_CLIENT_KEY, path);
    	return this;
    }
    
    public String getPostgresClientPath() {
    	return getContainer().getValue(POSTGRES_CLIENT_KEY, String.class);
    }
    
    public AppDBAConfiguration setPostgresClientPath(String path) {
    	getContainer().setValue(POSTGRES_CLIENT_KEY, path);
    	return this;
    }

    public String getDb2ClientPath() {
    	return getContainer().getValue(DB2_CLIENT_KEY, String.class);
    }
    
    public AppDBAConfiguration setDb2ClientPath(String path) {
    	getContainer().setValue(DB2_CLIENT_KEY, path);
    	return this;
    }
    
    public AppDBAConfiguration setSqlCmdLogFileDir(String path) {
    	getContainer().setValue(SQLCMD_LOGFILE_DIR_KEY, path);
    	return this;
    }
    public String getSqlCmdLogFileDir() {
    	return getContainer().getValue(SQLCMD_LOGFILE_DIR_KEY, String.class);
    }

    public AppDBAConfiguration setSqlcmdTempKeep(boolean keep) {
    	getContainer().setValue(SQLCMD_TEMP_KEEP_KEY, keep);
    	return this;
    }

    /**
     * Returns the registered default false when nothing was set, so the temp sqlcmd file is not
     * kept.
     */
    public boolean getSqlcmdTempKeep() {
        return getContainer().getValue(SQLCMD_TEMP_KEEP_KEY, Boolean.class);
    }
    
    public String getResourcesDirectory() {
    	return getContainer().getValue(RESOURCES_DIRECTORY_KEY, String.class);
    }
    
    public AppDBAConfiguration setResourcesDirectory(String path) {
    	getContainer().setValue(RESOURCES_DIRECTORY_KEY, path);
    	return this;
    }
    
    public String getEdbplusDatabasePassword() {
        return getContainer().getValue(EDBPLUS_DATABASE_PASSWORD_KEY, String.class);
    }

    public String getSqlcmdTempPath() {
        return getContainer().getValue(SQLCMD_TEMP_PATH_KEY, String.class);
    }

    public AppDBAConfiguration setSqlcmdTempPath(String path) {
        getContainer().setValue(SQLCMD_TEMP_PATH_KEY, path);
        return this;
    }

    public AppDBAConfiguration setSqlplusSpool(String path) {
        getContainer().setValue(SQLPLUS_SPOOL_KEY, path);
        return this;
    }
    
    public String getSqlplusSpool() {
        return getContainer().getValue(SQLPLUS_SPOOL_KEY, String.class);
    }
    
    public AppDBAConfiguration setSqlplusTempKeep(boolean keep) {
    	getContainer().setValue(SQLPLUS_TEMP_KEEP_KEY, keep);
    	return this;
    }

    public boolean getSqlplusTempKeep() {
        return getContainer().getValue(SQLPLUS_TEMP_KEEP_KEY, Boolean.class);
    }

    public String getSqlplusTempPath() {
        return getContainer().getValue(SQLPLUS_TEMP_PATH_KEY, String.class);
    }
    
    public AppDBAConfiguration setSqlplusTempPath(String path) {
        getContainer().setValue(SQLPLUS_TEMP_PATH_KEY, path);
        return this;
    }

    public AppDBAConfiguration setEdbplusSpool(String path) {
        getContainer().setValue(EDBPLUS_SPOOL_KEY, path);
        return this;
    }
    
    public String getEdbplusSpool() {
        return getContainer().getValue(EDBPLUS_SPOOL_KEY, String.class);
    }
    
    public AppDBAConfiguration setEdbplusTempKeep(boolean keep) {
    	getContainer().setValue(EDBPLUS_TEMP_KEEP_KEY, keep);
    	return this;
    }

    public boolean getEdbplusTempKeep() {
        return getContainer().getValue(EDBPLUS_TEMP_KEEP_KEY, Boolean.class);
    }

    public String getEdbplusTempPath() {
        return getContainer().getValue(EDBPLUS_TEMP_PATH_KEY, String.class);
    }
    
    public AppDBAConfiguration setEdbplusTempPath(String path) {
        getContainer().setValue(EDBPLUS_TEMP_PATH_KEY, path);
        return this;
    }
    
    public AppDBAConfiguration setClpplusSpool(String path) {
        getContainer().setValue(CLPPLUS_SPOOL_KEY, path);
        return this;
    }
    
    public String getClpplusSpool() {
        return getContainer().getValue(CLPPLUS_SPOOL_KEY, String.class);
    }

    public String getClpplusTempPath() {
        return getContainer().getValue(CLPPLUS_TEMP_PATH_KEY, String.class);
    }
    
    public AppDBAConfiguration setClpplusTempPath(String path) {
        getContainer().setValue(CLPPLUS_TEMP_PATH_KEY, path);
        return this;
    }
    
    public AppDBAConfiguration setClpplusTempKeep(boolean keep) {
    	getContainer().setValue(CLPPLUS_TEMP_KEEP_KEY, keep);
    	return this;
    }

    public boolean getClpplusTempKeep() {
        return getContainer().getValue(CLPPLUS_TEMP_KEEP_KEY, Boolean.class);
    }

    public AppDBAConfiguration setMarkUnusedNotDrop(boolean keep) {
    	getContainer().setValue(MARK_UNUSED_NOT_DROP, keep);
    	return this;
    }

    public boolean getMarkUnusedNotDrop() {
        return getContainer().getValue(MARK_UNUSED_NOT_DROP, Boolean.class);
    }
    
    /**
     * Reads the system property on every call instead of the container. Boolean.parseBoolean
     * returns true only for "true" in any letter case, so an unset property or text such as "yes"
     * gives false.
     */
    public boolean isMultiCatalog() {
        return Boolean.parseBoolean(System.getProperty(MULTI_CATALOG, "false"));
    }

    /**
     * Writes a JVM-wide system property, so every AppDBAConfiguration instance, and any other code
     * reading that property, sees the change at once.
     */
    public void setMultiCatalog(boolean multiCatalog) {
        System.setProperty(MULTI_CATALOG, Boolean.toString(multiCatalog));
    }
    
    /**
     * True only when all four conditions hold: the multi-catalog property is on, the database is
     * an MSSQLDatabase, catalogName is non-null, and catalogName is non-empty. Example: flag true,
     * an MSSQLDatabase and "" give false, and a null database fails the instanceof check. A name
     * of a single space passes, because it is not trimmed.
     */
    public boolean isValidMultiCatalog(Database database, String catalogName) {
    	
    	boolean isValid = isMultiCatalog() && database instanceof MSSQLDatabase && catalogName!=null && !catalogName.isEmpty();
    	
    	return isValid; 
    }

    /**
     * Performs the same system-property read as isMultiCatalog, but under the multi-schema name,
     * and with the same parsing rules.
     */
    public boolean isMultiSchema (){
    	return Boolean.parseBoolean(System.getProperty(MULTI_SCHEMA, "false"));
    }

    /**
     * Like setMultiCatalog, this changes a process-wide property rather than this instance's
     * container.
     */
    public void setMultiSchema(boolean multiSchema) {
    	System.setProperty(MULTI_SCHEMA, Boolean.toString(multiSchema));
    }
    
    public String getScriptChecksum() {
        return getContainer().getValue(SCRIPT_CHECKSUM, String.class);
    }

    public AppDBAConfiguration setScriptChecksum(String checksum) {
        getContainer().setValue(SCRIPT_CHECKSUM, checksum);
        return this;
    }
    
    /**
     * Unboxes the default false; true asks, per the property description, for platform-specific
     * commands that prevent a commit when a script exits.
     */
    public boolean isSuppressCommitOnExit() {
        return getContainer().getValue(SUPPRESS_COMMIT_ON_EXIT_KEY, Boolean.class);
    }

    public AppDBAConfiguration setSuppressCommitOnExit(boolean suppress) {
        getContainer().setValue(SUPPRESS_COMMIT_ON_EXIT_KEY, suppress);
        return this;
    }
    
    /**
     * Passing false overrides the registered default of true, so public synonyms are no longer
     * dropped.
     */
    public AppDBAConfiguration setDropPublicSynonyms(boolean shouldDrop) {
        getContainer().setValue(DROP_PUBLIC_SYNONYMS_KEY, shouldDrop);
        return this;
    }
    
    /**
     * Default false; the stored value is read back through isSetForceOption.
     */
    public AppDBAConfiguration setForceOption(boolean forceOption) {
        getContainer().setValue(FORCE_OPTION, forceOption);
        return this;
    }
    
    public boolean isSetForceOption() {
    	return getContainer().getValue(FORCE_OPTION, Boolean.class);
    }
    
    /**
     * Unlike the other Boolean getters, this one returns true when unset, because of the default
     * registered in the constructor.
     */
    public boolean getDropPublicSynonyms() {
        return getContainer().getValue(DROP_PUBLIC_SYNONYMS_KEY, Boolean.class);
    }
    
    public AppDBAConfiguration setScriptExecutionTimeout(long timeout) {
        getContainer().setValue(SCRIPT_EXECUTION_TIMEOUT, timeout);
        return this;
    }
    
    /**
     * Returns 0 when no value was set. Per the description, this default applies when a change set
     * carries no timeout of its own.
     */
    public long getScriptExecutionTimeout() {
        return getContainer().getValue(SCRIPT_EXECUTION_TIMEOUT, Long.class);
    }

}
