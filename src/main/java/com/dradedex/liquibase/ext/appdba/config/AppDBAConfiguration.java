/*
 * Registers the AppDBA extension's settings with Liquibase and gives typed read and write access
 * to them. The constructor declares each container key with its type and description, and a
 * default for every Boolean key, the Long timeout and the storage option scope. Each getter reads
 * the container with the type the key was registered under. Each setter writes the container and
 * returns this. The multi-schema and multi-catalog flags bypass the container and go straight
 * through JVM system properties, so a change made through any instance is seen by every other
 * instance and by anything else reading those properties.
 */
package com.dradedex.liquibase.ext.appdba.config;

import liquibase.configuration.AbstractConfigurationContainer;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.util.StringUtil;

/**
 * Holds the AppDBA extension settings under the "dradedex.liquibase.appdba" namespace. Most values
 * live in the Liquibase configuration container, but the multi-schema and multi-catalog flags live
 * in JVM system properties, so they are shared by every instance in the process. Setters return
 * this so calls can be chained.
 */
public class AppDBAConfiguration extends AbstractConfigurationContainer {
    /**
     * Full system property names rather than container keys: the multi-schema and multi-catalog
     * accessors pass this text to System.getProperty and System.setProperty exactly as written, so
     * it lacks the appdba segment of the namespace below.
     */
    private static final String MULTI_SCHEMA = "dradedex.liquibase.multiSchema";
    private static final String MULTI_CATALOG = "dradedex.liquibase.multiCatalog";
    /**
     * Namespace handed to the parent constructor; the container keys declared below are grouped
     * under it.
     */
    public static final String DRADEDEX_LIQUIBASE_APPDBA = "dradedex.liquibase.appdba";

	/**
	 * Feature switch keys; each is registered as a Boolean defaulting to false, so the matching
	 * are...Enabled getter reports false until the switch is turned on.
	 */
	public static final String ENABLED_STORAGE_OPTIONS_KEY = "storageoptions.enable";
	public static final String ENABLED_MVIEWS_OPTIONS_KEY = "mviews.enable";
    public static final String ENABLED_OPERATORS_OPTIONS_KEY = "operators.enable";
    public static final String ENABLED_UDT_OPTIONS_KEY = "udt.enable";

    public static final String ENABLED_SYNONYMS_KEY = "synonyms.enable";
    public static final String CONTEXT_KEY = "context";
    public static final String PATH_KEY = "path";
    public static final String ORACLE_CLIENT_KEY = "oracle.client";
    public static final String MSSQL_CLIENT_KEY = "mssql.client";
    /**
     * Key texts do not follow the constant names: the EDB client path is read and written under
     * postgres.client and the psql client path under psql.client, so external settings must use
     * those texts.
     */
    public static final String EDBPLUS_CLIENT_KEY = "postgres.client";
    public static final String POSTGRES_CLIENT_KEY = "psql.client";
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
    /**
     * This class has a getter but no setter for this key and for the psql password key, so any
     * value must be placed in the container some other way.
     */
    public static final String EDBPLUS_DATABASE_PASSWORD_KEY = "edbplus.database.password";
    public static final String POSTGRES_SPOOL_KEY = "psql.spool";
    public static final String POSTGRES_TEMP_KEEP_KEY = "psql.temp.keep";
    public static final String POSTGRES_TEMP_PATH_KEY = "psql.temp.path";
    public static final String POSTGRES_BACKUP_CLIENT_KEY = "psql.backup.client";
    public static final String POSTGRES_DATABASE_PASSWORD_KEY = "psql.database.password";

    public static final String CLPPLUS_SPOOL_KEY = "clpplus.spool";
    public static final String CLPPLUS_TEMP_PATH_KEY = "clpplus.temp.path";
    public static final String CLPPLUS_TEMP_KEEP_KEY = "clpplus.temp.keep";
    public static final String SQLFILE_LOGFILE_DIR_KEY = "sqlfile.logfile.dir";


    /**
     * These keys use camel case rather than the dotted form of the client keys, and external
     * settings must match the text exactly.
     */
    public static final String MARK_UNUSED_NOT_DROP = "markUnusedNotDrop";

    public static final String SCRIPT_CHECKSUM = "scriptChecksum";
	public static final String SUPPRESS_COMMIT_ON_EXIT_KEY = "suppressCommitOnExit";
	public static final String DROP_PUBLIC_SYNONYMS_KEY = "synonyms.drop.public";
	public static final String RESOURCES_DIRECTORY_KEY = "resources.directory";
    /**
     * Registered as a Long, not an Integer, so reads and writes go through Long and the primitive
     * long accessors below box and unbox it.
     */
    public static final String SCRIPT_EXECUTION_TIMEOUT = "scriptExecutionTimeout";
    public static final String FORCE_OPTION = "force";
    public static final String STORAGE_OPTION_SCOPE = "storage.option.scope";

    public static final String DROP_AND_RECREATE_SEQUENCES_FOR_CHANGE_IN_START_VALUE = "dropAndRecreateSequencesForChangeInStartValue";

    /**
     * Registration must happen here, before any getter runs, because the getters rely on the type
     * and default attached to each key. Every Boolean key and the Long timeout gets a default,
     * which is what lets the getters that return a primitive boolean or long unbox the container
     * value without meeting null.
     */
    public AppDBAConfiguration() {
        super(DRADEDEX_LIQUIBASE_APPDBA);

        getContainer().addProperty(ENABLED_STORAGE_OPTIONS_KEY, Boolean.class)
                .setDescription("Set to true to enable the AppDBA extension for storage options.").setDefaultValue
                        (Boolean.FALSE);

        getContainer().addProperty(ENABLED_SYNONYMS_KEY, Boolean.class)
                .setDescription("Set to true to enable the AppDBA extension for synonyms.").setDefaultValue(Boolean.FALSE);

		getContainer().addProperty(ENABLED_MVIEWS_OPTIONS_KEY, Boolean.class)
				.setDescription("Set to true to enable the AppDBA extension for materialized views.").setDefaultValue(Boolean.FALSE);

        getContainer().addProperty(ENABLED_OPERATORS_OPTIONS_KEY, Boolean.class)
                .setDescription("Set to true to enable the AppDBA extension for operators.").setDefaultValue(Boolean.FALSE);

        getContainer().addProperty(ENABLED_UDT_OPTIONS_KEY, Boolean.class)
                .setDescription("Set to true to enable the AppDBA extension for user defined types.").setDefaultValue(Boolean.FALSE);

        getContainer().addProperty(CONTEXT_KEY, String.class)
                .setDescription("Context to use in changes generated by diff/generateChangeLog operations.");

        // Read back by getFilePath, which trims this value and uses it as the base folder that an
        // object type name is appended to.
        getContainer().addProperty(PATH_KEY, String.class)
                .setDescription("Base path to use if persisting storage options as external files. Null or empty " +
                        "causes everything to be persisted inline in the changelog.");

        getContainer().addProperty(ORACLE_CLIENT_KEY, String.class)
				.setDescription("Path to Oracle Instaclient.");

        getContainer().addProperty(MSSQL_CLIENT_KEY, String.class)
                .setDescription("Path to MS SqlServer client.");

        getContainer().addProperty(EDBPLUS_CLIENT_KEY, String.class)
                .setDescription("Path to PostgresEDB client.");

        getContainer().addProperty(POSTGRES_CLIENT_KEY, String.class)
                .setDescription("Path to Postgres client.");

        getContainer().addProperty(DB2_CLIENT_KEY, String.class)
                .setDescription("Path to DB2 CLPPlus client.");

        getContainer().addProperty(SQLCMD_LOGFILE_DIR_KEY, String.class)
                .setDescription("Path to the sqlcmd logfile directory");

        // The five temp keep flags for the native clients share this pattern: Boolean, default
        // false, with a matching primitive getter and setter below.
        getContainer().addProperty(SQLCMD_TEMP_KEEP_KEY, Boolean.class)
                .setDescription("Controls whether the temp sqlcmd file is deleted (false) or kept " +
                        "(true)").setDefaultValue(Boolean.FALSE);

        getContainer().addProperty(SQLCMD_TEMP_PATH_KEY, String.class)
                .setDescription("Controls where the temp sqlcmd file is stored");

        getContainer().addProperty(SQLPLUS_SPOOL_KEY, String.class)
                .setDescription("Path spool file");

        getContainer().addProperty(SQLPLUS_TEMP_KEEP_KEY, Boolean.class)
                .setDescription("Controls whether the temp sqlplus file is deleted (false) or kept " +
                        "(true)").setDefaultValue(Boolean.FALSE);

        getContainer().addProperty(SQLPLUS_TEMP_PATH_KEY, String.class)
                .setDescription("Controls where the temp sqlplus file is stored");

        getContainer().addProperty(EDBPLUS_SPOOL_KEY, String.class)
                .setDescription("Path spool file");

        getContainer().addProperty(EDBPLUS_DATABASE_PASSWORD_KEY, String.class)
                .setDescription("Password for connection to the database with EDBPLUS");

        getContainer().addProperty(EDBPLUS_TEMP_KEEP_KEY, Boolean.class)
                .setDescription("Controls whether the temp edbplus file is deleted (false) or kept " +
                        "(true)").setDefaultValue(Boolean.FALSE);

        getContainer().addProperty(EDBPLUS_TEMP_PATH_KEY, String.class)
                .setDescription("Controls where the temp edbplus file is stored");

        getContainer().addProperty(POSTGRES_SPOOL_KEY, String.class)
                .setDescription("Path spool file");

        getContainer().addProperty(POSTGRES_DATABASE_PASSWORD_KEY, String.class)
                .setDescription("Password for connection to the database with psql");

        getContainer().addProperty(POSTGRES_TEMP_KEEP_KEY, Boolean.class)
                .setDescription("Controls whether the temp psql file is deleted (false) or kept " +
                        "(true)").setDefaultValue(Boolean.FALSE);

        getContainer().addProperty(POSTGRES_TEMP_PATH_KEY, String.class)
                .setDescription("Controls where the temp psql file is stored");

        getContainer().addProperty(POSTGRES_BACKUP_CLIENT_KEY, String.class)
                .setDescription("Path to Postgres backup/restore clients");

        getContainer().addProperty(CLPPLUS_SPOOL_KEY, String.class)
                .setDescription("Path spool file");

        getContainer().addProperty(CLPPLUS_TEMP_PATH_KEY, String.class)
                .setDescription("Path spool file");

        getContainer().addProperty(CLPPLUS_TEMP_KEEP_KEY, Boolean.class)
                .setDescription("Controls whether the temp clpplus file is deleted (false) or kept " +
                        "(true)").setDefaultValue(Boolean.FALSE);

        // Declared as Boolean and defaulting to false, so a diff drops columns unless this is
        // switched on.
        getContainer().addProperty(MARK_UNUSED_NOT_DROP, Boolean.class).setDescription
                ("If a column would be dropped in a diffChangeLog, " +
                        "call markUnused instead if set to true")
                .setDefaultValue(false);

        getContainer().addProperty(SCRIPT_CHECKSUM, String.class).setDescription("If set, adds the the value as a " +
                "scriptCheckSum attribute in diffChangeLog");


        // The only Boolean key whose default is true, so getDropPublicSynonyms reports true until
        // setDropPublicSynonyms(false) is called.
        getContainer().addProperty(DROP_PUBLIC_SYNONYMS_KEY, Boolean.class).setDescription("If false, do not drop " +
                "public " +
                "synonyms in diffChangeLog/dropAll").setDefaultValue(true);

        getContainer().addProperty(SUPPRESS_COMMIT_ON_EXIT_KEY, Boolean.class).setDescription("If set, add platform-specific commands to prevent a commit upon script exit").setDefaultValue(false);

        getContainer().addProperty(RESOURCES_DIRECTORY_KEY, String.class).setDescription("Directory for different types of sql scripts");

        // The default of 0L is what getScriptExecutionTimeout returns when nothing has been set,
        // since it unboxes the stored Long directly.
        getContainer().addProperty(SCRIPT_EXECUTION_TIMEOUT, Long.class).
                setDescription("Default timeout in seconds for native script execution. This is used " +
                        "when there is no timeout set in change set.").
                setDefaultValue(0L);

        getContainer().addProperty(FORCE_OPTION, Boolean.class).setDescription("If set, add FORCE option to " +
                "dropAll command for objects 'types'").setDefaultValue(false);

        // Defaults to the text all, so getStorageOptionScope returns all until another scope is
        // stored.
        getContainer().addProperty(STORAGE_OPTION_SCOPE, String.class).setDescription("Storage options settings for " +
                "Oracle so that tablespace settings and LOB storage settings can be the only things included").setDefaultValue("all");

        getContainer().addProperty(DROP_AND_RECREATE_SEQUENCES_FOR_CHANGE_IN_START_VALUE, Boolean.class).setDescription
                ("If set, creates drop sequence change and then create sequence change when Change generator finds " +
                        "difference in start value of sequence during diff").setDefaultValue(false);

        getContainer().addProperty(SQLFILE_LOGFILE_DIR_KEY, String.class)
                .setDescription("Path to the sqlfile logfile directory");
    }

    /**
     * Reads the key through its registered property, so that an unset key gives the default
     * registered in the constructor and a text value (system property, defaults file) is
     * converted to the registered type.
     */
    @Override
    public <T> T getValue(String propertyName, Class<T> returnType) {
        return getProperty(propertyName).getValue(returnType);
    }

    /**
     * Builds the folder for external files of one object type from the base path. A base that is
     * null, empty or only whitespace gives null, which callers can take as the signal to keep
     * content inline.
     */
    public String getFilePath(String objectType) {
        String storedLogicPath = getPath();
        // trimToNull turns both an unset value and a whitespace-only value into null, so only a
        // base with visible characters produces a path.
        String path = StringUtil.trimToNull(storedLogicPath);

        if (path != null) {
            // The base is used after trimming. For example, a base of "  /opt/so  " with type
            // table gives /opt/so/table.
            path = path + "/" + objectType;
        }
        return path;
    }

    /**
     * Unboxes the container's Boolean; the false default registered in the constructor keeps the
     * value non-null, so this call is safe to make before any setter runs.
     */
    public boolean areStorageOptionsEnabled() {
        return getContainer().getValue(ENABLED_STORAGE_OPTIONS_KEY, Boolean.class);
    }

    /**
     * Stores any text as given; no check against a fixed set of scopes happens here.
     */
    public AppDBAConfiguration setStorageOptionScope(String storageOptionScope) {
        getContainer().setValue(STORAGE_OPTION_SCOPE, storageOptionScope);
        return this;
    }

    public String getStorageOptionScope() {
       return  getContainer().getValue(STORAGE_OPTION_SCOPE, String.class);
    }



    /**
     * The enable and set methods from here on all return this, so several settings can be made in
     * one chained expression, for example enableSynonyms(true).enableMViews(true).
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

	/**
	 * Context text applied to changes generated by diff or generateChangeLog. No default is
	 * registered, so its value when unset depends entirely on the container.
	 */
	public String getContext() {
        return getContainer().getValue(CONTEXT_KEY, String.class);
    }

    public AppDBAConfiguration setContext(String context) {
        getContainer().setValue(CONTEXT_KEY, context);
        return this;
    }

    public String getPath() {
        return getContainer().getValue(PATH_KEY, String.class);
    }

    /**
     * Changing the path also changes what getFilePath returns for every object type, because that
     * method reads the path on each call.
     */
    public AppDBAConfiguration setPath(String path) {
        getContainer().setValue(PATH_KEY, path);
        return this;
    }

	/**
	 * The client path accessors that follow only store and return text; nothing here checks that a
	 * path exists.
	 */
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

    public String getEdbplusClientPath() {
        return getContainer().getValue(EDBPLUS_CLIENT_KEY, String.class);
    }

    public AppDBAConfiguration setEdbplusClientPath(String path) {
        getContainer().setValue(EDBPLUS_CLIENT_KEY, path);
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

    /**
     * The log file directory setting for sqlcmd pairs with the one for sql files further down;
     * both are plain strings with no default.
     */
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
     * Safe to unbox because the key defaults to false. A call to setSqlcmdTempKeep(true) makes
     * this return true.
     */
    public boolean getSqlcmdTempKeep() {
        return getContainer().getValue(SQLCMD_TEMP_KEEP_KEY, Boolean.class);
    }

    /**
     * Directory for the different kinds of SQL scripts. It is stored as plain text with no default
     * and is not trimmed, unlike the base path used by getFilePath.
     */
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

    /**
     * The spool, temp keep and temp path accessors for sqlplus, edbplus, psql and clpplus follow
     * one pattern: string paths with no default, plus a Boolean keep flag that defaults to false.
     */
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

    public AppDBAConfiguration setPostgresSpool(String path) {
        getContainer().setValue(POSTGRES_SPOOL_KEY, path);
        return this;
    }

    public String getPostgresSpool() {
        return getContainer().getValue(POSTGRES_SPOOL_KEY, String.class);
    }

    public AppDBAConfiguration setPostgresTempKeep(boolean keep) {
        getContainer().setValue(POSTGRES_TEMP_KEEP_KEY, keep);
        return this;
    }

    public boolean getPostgresTempKeep() {
        return getContainer().getValue(POSTGRES_TEMP_KEEP_KEY, Boolean.class);
    }

    public String getPostgresTempPath() {
        return getContainer().getValue(POSTGRES_TEMP_PATH_KEY, String.class);
    }

    public AppDBAConfiguration setPostgresTempPath(String path) {
        getContainer().setValue(POSTGRES_TEMP_PATH_KEY, path);
        return this;
    }

    /**
     * Returns the psql password key's value under the registered String type; no default is
     * registered for it.
     */
    public String getPostgresDatabasePassword() {
        return getContainer().getValue(POSTGRES_DATABASE_PASSWORD_KEY, String.class);
    }

    /**
     * Path to the Postgres backup and restore clients, kept apart from the psql client path read
     * by getPostgresClientPath.
     */
    public String getPostgresBackupClientPath() {
        return getContainer().getValue(POSTGRES_BACKUP_CLIENT_KEY, String.class);
    }

    public AppDBAConfiguration setPostgresBackupClientPath(String path) {
        getContainer().setValue(POSTGRES_BACKUP_CLIENT_KEY, path);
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

    /**
     * Unboxes the clpplus keep flag, which stays non-null because of its false default.
     */
    public boolean getClpplusTempKeep() {
        return getContainer().getValue(CLPPLUS_TEMP_KEEP_KEY, Boolean.class);
    }

    public AppDBAConfiguration setSqlFileLogFileDir(String path) {
		getContainer().setValue(SQLFILE_LOGFILE_DIR_KEY, path);
		return this;
	}

	public String getSqlFileLogFileDir() {
		return getContainer().getValue(SQLFILE_LOGFILE_DIR_KEY, String.class);
	}

    /**
     * Stores the flag that makes a dropped column in a diff use markUnused instead. The getter
     * below unboxes it, with false as the default.
     */
    public AppDBAConfiguration setMarkUnusedNotDrop(boolean keep) {
        getContainer().setValue(MARK_UNUSED_NOT_DROP, keep);
        return this;
    }

    public boolean getMarkUnusedNotDrop() {
        return getContainer().getValue(MARK_UNUSED_NOT_DROP, Boolean.class);
    }

    /**
     * Boolean.parseBoolean accepts only the text true in any letter case. For example, TRUE gives
     * true, while yes, 1 or an unset property (which falls back to false) all give false.
     */
    public boolean isMultiCatalog() {
        return Boolean.parseBoolean(System.getProperty(MULTI_CATALOG, "false"));
    }

    /**
     * Writes true or false into a process-wide system property. Creating a new instance does not
     * reset it, so a value set once stays until it is set again.
     */
    public void setMultiCatalog(boolean multiCatalog) {
        System.setProperty(MULTI_CATALOG, Boolean.toString(multiCatalog));
    }

    /**
     * All four conditions must hold, checked in order, so the flag is read first and the catalog
     * name is looked at only for MSSQL databases. For example, with multi-catalog on, an
     * MSSQLDatabase and catalog sales, the result is true; with catalog "" or any other database,
     * it is false. Only null and emptiness are checked, so a name made only of spaces passes.
     */
    public boolean isValidMultiCatalog(Database database, String catalogName) {
        return isMultiCatalog()
                && database instanceof MSSQLDatabase
                && catalogName != null
                && !catalogName.isEmpty();
    }

    /**
     * Parsed the same way as the multi-catalog flag, with the same process-wide reach; only the
     * text true in any letter case turns it on.
     */
    public boolean isMultiSchema() {
        return Boolean.parseBoolean(System.getProperty(MULTI_SCHEMA, "false"));
    }

    public void setMultiSchema(boolean multiSchema) {
        System.setProperty(MULTI_SCHEMA, Boolean.toString(multiSchema));
    }

    /**
     * The checksum text is returned as stored; with no default registered, its unset value is
     * whatever the container gives.
     */
    public String getScriptChecksum() {
        return getContainer().getValue(SCRIPT_CHECKSUM, String.class);
    }

    public AppDBAConfiguration setScriptChecksum(String checksum) {
        getContainer().setValue(SCRIPT_CHECKSUM, checksum);
        return this;
    }

	/**
	 * Reports whether commands that stop a commit on script exit should be added; it unboxes a
	 * Boolean that defaults to false.
	 */
	public boolean isSuppressCommitOnExit() {
		return getContainer().getValue(SUPPRESS_COMMIT_ON_EXIT_KEY, Boolean.class);
	}

	public AppDBAConfiguration setSuppressCommitOnExit(boolean suppress) {
		getContainer().setValue(SUPPRESS_COMMIT_ON_EXIT_KEY, suppress);
		return this;
	}

	/**
	 * Passing false stops public synonyms from being dropped in diffChangeLog and dropAll; the
	 * default of true is registered in the constructor.
	 */
	public AppDBAConfiguration setDropPublicSynonyms(boolean shouldDrop) {
		getContainer().setValue(DROP_PUBLIC_SYNONYMS_KEY, shouldDrop);
		return this;
	}

    public AppDBAConfiguration setForceOption(boolean forceOption){
        getContainer().setValue(FORCE_OPTION, forceOption);
        return this;
    }

    /**
     * Reads the FORCE flag for dropAll on types; it unboxes a Boolean that defaults to false.
     */
    public boolean isSetForceOption() {
        return getContainer().getValue(FORCE_OPTION, Boolean.class);
    }

    public boolean getDropPublicSynonyms() {
		return getContainer().getValue(DROP_PUBLIC_SYNONYMS_KEY, Boolean.class);
	}

	/**
	 * The primitive long is boxed into a Long to match the type the key was registered with.
	 */
	public AppDBAConfiguration setScriptExecutionTimeout(long timeout) {
        getContainer().setValue(SCRIPT_EXECUTION_TIMEOUT, timeout);
	    return this;
    }

	/**
	 * Unboxes the stored Long. Until a timeout is set, this returns the registered default of 0.
	 */
	public long getScriptExecutionTimeout() {
	    return getContainer().getValue(SCRIPT_EXECUTION_TIMEOUT, Long.class);
    }

    /**
     * Reports false unless switched on. When true, a difference in a sequence's start value is
     * meant to produce a drop and a create change rather than an alter.
     */
    public boolean isDropAndRecreateSequencesForChangeInStartValue() {
        return getContainer().getValue(DROP_AND_RECREATE_SEQUENCES_FOR_CHANGE_IN_START_VALUE, Boolean.class);
    }

    public AppDBAConfiguration setDropAndRecreateSequencesForChangeInStartValue(boolean value) {
        getContainer().setValue(DROP_AND_RECREATE_SEQUENCES_FOR_CHANGE_IN_START_VALUE, value);
        return this;
    }
}
