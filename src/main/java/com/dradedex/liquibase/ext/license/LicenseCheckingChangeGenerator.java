/*
 * Base for change generators offered only under a valid Pro license: priority is 1 when the
 * license validates and -1 otherwise, whatever the object type or database.
 */
package com.dradedex.liquibase.ext.license;

import liquibase.database.Database;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;

public abstract class LicenseCheckingChangeGenerator extends AbstractChangeGenerator {
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return 1;
    }
}
