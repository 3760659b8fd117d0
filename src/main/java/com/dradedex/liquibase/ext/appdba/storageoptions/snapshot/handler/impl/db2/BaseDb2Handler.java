/*
 * Shared base for DB2 index handlers. handle runs the subclass's catalog query through the JDBC
 * executor, takes the first row, and lets the subclass's processRow turn it into clause text. It
 * also supplies helpers that subclasses may call to turn XML index patterns and compression into
 * text.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.db2;

import com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.impl.AbstractStorageOptionsHandler;

import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Index;
import liquibase.util.StringUtil;

public abstract class BaseDb2Handler extends AbstractStorageOptionsHandler {

    @Override
    public boolean supports(Database database, DatabaseObject foundObject) {
        // Matches any DB2 flavour but only indexes; subclasses narrow the database type further.
        return database instanceof AbstractDb2Database && foundObject instanceof Index;
    }

    @Override
    protected void handle(StringBuilder storageOptions, DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        List<Map<String, ?>> rows =
                Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase()).queryForList(
                        new RawSqlStatement(getQuery(foundObject)));
        // An empty result appends nothing, so no attribute gets set. When several rows come back,
        // only the first is used.
        if (rows.size() > 0) {
            processRow(snapshot.getDatabase(), foundObject, storageOptions, rows.get(0));
        }
    }

    /**
     * Row lookups use upper-case keys, so the query's column labels must arrive that way. Example:
     * pattern /a/b, type VARCHAR, hashed N, length 50 and typemodel Q give " GENERATE KEY USING
     * XMLPATTERN '/a/b' AS SQL VARCHAR(50) IGNORE INVALID VALUES".
     */
    protected void appendXmlPattern(StringBuilder storageOptions, Map<String, ?> row) {
        String xmlPattern = StringUtil.trimToNull((String) row.get("XML_PATTERN"));
        if (xmlPattern != null) {
            String xmlOutType = StringUtil.trimToEmpty((String) row.get("XML_OUT_TYPE"));
            // A hashed key takes precedence over the length, so no length is printed when
            // XML_HASHED is Y.
            if ("Y".equals(StringUtil.trimToEmpty((String) row.get("XML_HASHED")))) {
                xmlOutType = xmlOutType + " HASHED";
            } else if (row.get("XML_OUT_LENGTH") != null) {
                xmlOutType = xmlOutType + "(" + row.get("XML_OUT_LENGTH") + ")";
            }
            storageOptions
                .append(" GENERATE KEY USING XMLPATTERN '")
                .append(xmlPattern).append("' AS SQL ").append(xmlOutType);

            String typeModel = StringUtil.trimToNull((String) row.get("XML_TYPEMODEL"));
            // Any type model other than Q or R adds no clause about invalid values.
            if ("Q".equals(typeModel)) {
                storageOptions.append(" IGNORE INVALID VALUES");
            } else if ("R".equals(typeModel)) {
                storageOptions.append(" REJECT INVALID VALUES");
            }
        }
    }

    protected void appendCompression(StringBuilder storageOptions, Map<String, ?> row) {
        if (row.get("COMPRESSION") != null) {
            storageOptions.append(" COMPRESS");
            // Any non-null value other than Y is written as COMPRESS NO.
            if ("Y".equals(row.get("COMPRESSION"))) {
                storageOptions.append(" YES");
            } else {
                storageOptions.append(" NO");
            }
        }
    }

    protected abstract void processRow(Database database, DatabaseObject foundObject, StringBuilder storageOptions, Map<String, ?> row) throws DatabaseException;

    protected abstract String getQuery(DatabaseObject foundObject);

}
