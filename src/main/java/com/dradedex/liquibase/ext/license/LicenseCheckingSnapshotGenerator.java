/*
 * Base for JDBC snapshot generators that take part only under a valid Pro license. Without one,
 * getPriority returns -1; with one, it defers to the JdbcSnapshotGenerator priority built from the
 * defaultFor and addsTo types given to the constructors.
 */
package com.dradedex.liquibase.ext.license;

import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.structure.DatabaseObject;

public abstract class LicenseCheckingSnapshotGenerator extends JdbcSnapshotGenerator {

    protected LicenseCheckingSnapshotGenerator(Class<? extends DatabaseObject> defaultFor) {
        super(defaultFor);
    }

    protected LicenseCheckingSnapshotGenerator(Class<? extends DatabaseObject> defaultFor, Class<? extends DatabaseObject>[] addsTo) {
        super(defaultFor, addsTo);
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return super.getPriority(objectType, database);
    }
}
