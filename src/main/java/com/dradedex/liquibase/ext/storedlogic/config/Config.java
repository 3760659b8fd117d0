/*
 * Holds process-wide switches for the stored-logic extension and works out the folder for
 * externally stored objects. The single, eagerly built instance keeps no state of its own: each
 * flag is read from or written to a JVM system property, so a setter affects every later reader in
 * the process. getFilePath takes the base path and schema prefix from StoredLogicConfiguration and
 * appends the object-type folder.
 */
package com.dradedex.liquibase.ext.storedlogic.config;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

public class Config {

	private static final String ENABLE_CCT = "dradedex.liquibase.storedlogic.enableCCT";
	private static final String MULTI_SCHEMA = "dradedex.liquibase.multiSchema";
	private static final String MULTI_CATALOG = "dradedex.liquibase.multiCatalog";
	public final String CctDefult = "true";

	private static Config instance = new Config();

	public static Config getInstance() {
		return instance;
	}

	private Config() {
	}

	/**
	 * Returns null when no base path is configured. Example: base "db/logic" with multi-schema on,
	 * schema HR and objectType "package" gives "db/logic/hr/" + "package" = "db/logic/hr/package".
	 */
	public String getFilePath(Schema schema, String objectType) {
		LiquibaseConfiguration lbConfig = LiquibaseConfiguration.getInstance();
		StoredLogicConfiguration configuration = lbConfig.getConfiguration(StoredLogicConfiguration.class);
		String storedLogicPath = configuration.getBasePath(schema);
		String path = StringUtil.trimToNull(storedLogicPath);
		if (path != null) {
			path = path + objectType;
		}
		return path;
	}

	/**
	 * Boolean.parseBoolean treats any value other than "true" (case ignored) as false; when the
	 * property is unset the default "true" applies.
	 */
	public boolean isCheckConstraintsSnapshotEnabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLE_CCT, CctDefult));
	}

	public boolean isTriggersSnapshotEnabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLE_CCT, CctDefult));
	}

	public boolean isMultiCatalog() {
		return Boolean.parseBoolean(System.getProperty(MULTI_CATALOG, "false"));
	}

	public void setMultiCatalog(boolean multiCatalog) {
		System.setProperty(MULTI_CATALOG, Boolean.toString(multiCatalog));
	}

	/**
	 * True only when the multi-catalog flag is on, the database is MSSQL and the catalog name is
	 * non-empty.
	 */
	public boolean isValidMultiCatalog(Database database, String catalogName) {
		return isMultiCatalog() && database instanceof MSSQLDatabase && (catalogName != null && !catalogName.isEmpty());
	}

	public boolean isMultiSchema() {
		return Boolean.parseBoolean(System.getProperty(MULTI_SCHEMA, "false"));
	}

	public void setMultiSchema(boolean multiSchema) {
		System.setProperty(MULTI_SCHEMA, Boolean.toString(multiSchema));
	}

}
