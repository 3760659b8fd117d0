/*
 * Writes an object's SQL text to its own file under the external-files directory held in the
 * current Scope, and returns a path to that file for use in a changelog. The shorter overloads
 * pass the object's body and a null path on to the three-argument method. That method derives the
 * file path from the object's class and name, adjusts it for functions, triggers, catalog and
 * schema, and then writes the file.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import liquibase.Scope;
import liquibase.diff.output.DiffOutputControl;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.MD5Util;
import liquibase.util.StringUtil;

public class ObjectSqlFileUtil {
    public static String writeObjectSql(StoredDatabaseLogic object) {
        return writeObjectSql(object, object.getBody());
    }

    public static String writeObjectSql(DatabaseObject object, String sqlText) {
        return writeObjectSql(object, sqlText, null);
    }

    public static String writeObjectSql(DatabaseObject object, String sqlText, String relativePath) {
        final String objectType = object.getClass().getSimpleName().toLowerCase();
        final String objectName = object.getName();

        String actualRelativePath = relativePath;
        if (relativePath == null) {
            // The default path is the lowercased class simple name, then the object name, e.g. a
            // StoredProcedure named proc gives storedprocedure/proc.sql.
            actualRelativePath = objectType + "/" + objectName + ".sql";
            if (objectName != null && objectName.contains("(")) {
                // Its a function, modifiy the path
                String functionArguments = objectName.replaceFirst(".+?\\s*(\\(.*\\)).*", "$1");
                if (functionArguments.length() > 0) {
                    actualRelativePath = actualRelativePath.replace(functionArguments, "-" + MD5Util.computeMD5(functionArguments).substring(0, 8));
                }
            }
        }

        if (object.getObjectTypeName().equalsIgnoreCase(Trigger.class.getSimpleName()) && objectName != null) {
            String body = (String) object.getAttribute("body", String.class);
            String suffix;
            // Trigger files get a suffix from the body hash, so the same body gives the same name.
            // With no body, a random 8-character identifier is used, so the name differs from call
            // to call.
            if (body != null) {
                suffix = MD5Util.computeMD5(body).substring(0, 8);
            } else {
                suffix = StringUtil.randomIdentifer(8);
            }
            actualRelativePath = actualRelativePath.replace(objectName, String.format("%s-%s", objectName, suffix));
        }

        // Expects a DiffOutputControl under diffOutputControl in the current Scope whenever the
        // object has a schema. With both catalog and schema included the prefix is CAT.SCH/;
        // otherwise only whichever one is included and non-null is used.
        DiffOutputControl diffOutputControl = Scope.getCurrentScope().get("diffOutputControl", DiffOutputControl.class);
        if (object.getSchema() != null) {
            if (diffOutputControl.getIncludeCatalog() && diffOutputControl.getIncludeSchema()
                    && object.getSchema().getCatalogName() != null && object.getSchema().getName() != null) {
                actualRelativePath = object.getSchema().getCatalogName() + "." +
                        object.getSchema().getName() + "/" +
                        actualRelativePath;
            } else if (diffOutputControl.getIncludeCatalog() && object.getSchema().getCatalogName() != null) {
                actualRelativePath = object.getSchema().getCatalogName() + "/" + actualRelativePath;
            } else if (diffOutputControl.getIncludeSchema() && object.getSchema().getName() != null) {
                actualRelativePath = object.getSchema().getName() + "/" + actualRelativePath;
            }
        }


        Resource baseDir = (Resource) Scope.getCurrentScope().get("DiffToChangeLog.externalFilesDir", Resource.class);
        Resource saveFile = baseDir.resolve(actualRelativePath);
        // An existing file is not overwritten; the call fails instead. The writer uses the
        // platform default charset.
        if (!saveFile.exists()) {
            try (OutputStream outputStream = saveFile.openOutputStream(new OpenOptions())) {
                try (OutputStreamWriter osw = new OutputStreamWriter(outputStream)) {
                    osw.write(sqlText);
                }
            } catch (IOException e) {
                throw new UnexpectedLiquibaseException(e);
            }
        } else {
            throw new UnexpectedLiquibaseException(saveFile.getUri() + " already exists");
        }

        // Returns the last name of the base directory joined to the relative path, e.g. a base
        // directory named objects gives objects/function/calc-<8 hex>.sql.
        return new File(baseDir.getPath()).getName() + "/" + actualRelativePath;
    }
}
