/*
 * STAND-IN for the change type that runs a mongosh script file, which comes from a commercial
 * extension that no registry serves. Only the members this project calls (the MongoDB checks read
 * its dbms, path and relativeToChangelogFile). See README, "Stand-ins".
 * It holds the attributes of a changeset; it cannot run, since neither mongosh nor a MongoDB
 * server is on these machines. Registered as the change type "mongoFile", the name of
 * MongoChangeType.MONGO_FILE.
 */
package com.ralvizo.ext.change;

import liquibase.change.AbstractChange;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.statement.SqlStatement;

/** A changeset change that runs the mongosh script file at path. */
@DatabaseChange(name = "mongoFile", description = "Runs a mongosh script file", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class MongoshFileChange extends AbstractChange {

    private String dbms;
    private String path;
    private Boolean relativeToChangelogFile;

    public String getDbms() {
        return dbms;
    }

    public void setDbms(String dbms) {
        this.dbms = dbms;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean getRelativeToChangelogFile() {
        return relativeToChangelogFile;
    }

    public void setRelativeToChangelogFile(Boolean relativeToChangelogFile) {
        this.relativeToChangelogFile = relativeToChangelogFile;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        throw new UnexpectedLiquibaseException("Running mongosh script '" + path + "' needs mongosh, which is not available");
    }

    @Override
    public String getConfirmationMessage() {
        return "mongosh script " + path + " executed";
    }
}
