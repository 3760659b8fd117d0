package com.dradedex.liquibase.ext.appdba.precondition;

import com.dradedex.liquibase.ext.appdba.AppDBANamespaceDetails;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.database.Database;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.exception.ValidationErrors;
import liquibase.exception.Warnings;
import liquibase.precondition.AbstractPrecondition;
import liquibase.util.StringUtil;

/**
 * This is the cleanup precondition available to users in the changelog.
 * It looks up the original changeSets matching origFileName, origFilePath and the absolute value
 * of the (negative) version, and fails unless one of them has already been run.
 */
public class CleanupPreconditionAppDBA extends AbstractPrecondition {

    /**
     * Explicit attributes. When one is null, the matching getComputed* method falls back to the
     * current changeSet's attribute of the same name.
     */
    private String origFilePath;
    private String origFileName;
    /**
     * Must be negative. For example, -3 selects original changeSets whose version attribute is 3.
     * When null, the current changeSet's own version attribute is used instead.
     */
    private Integer version;

    public CleanupPreconditionAppDBA() {
    }

    public String getOrigFilePath() {
        return origFilePath;
    }

    public void setOrigFilePath(String origFilePath) {
        this.origFilePath = origFilePath;
    }

    public String getOrigFileName() {
        return origFileName;
    }

    public void setOrigFileName(String origFileName) {
        this.origFileName = origFileName;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Returns cleanup preCondition name
     *
     * @return The cleanup preCondition name
     */
    @Override
    public String getName() {
        // Element name under which this precondition is written in the changelog.
        return "cleanup";
    }

    /**
     * Standard preCondition warning implementation
     */
    @Override
    public Warnings warn(Database database) {
        return new Warnings();
    }

    /**
     * Standard preCondition attribute validation implementation
     */
    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors validationErrors = new ValidationErrors();
        return validationErrors;
    }

    /**
     * Check cleanup preCondition. Fails unless at least one matching original changeSet has been run.
     *
     * @param database               Database
     * @param databaseChangeLog
     * @param changeSet              The current ChangeSet being processed.
     * @param changeExecListener     Listener to notify on execute of the preCondition.
     * @throws PreconditionFailedException
     * @throws PreconditionErrorException
     */
    @Override
    public void check(Database database, DatabaseChangeLog databaseChangeLog, ChangeSet changeSet,
                      ChangeExecListener changeExecListener)
            throws PreconditionFailedException, PreconditionErrorException {
        // Only PreconditionFailedException passes through unchanged. Everything else is wrapped
        // again with its message as the new message. This includes the PreconditionErrorException
        // from the lookup, the RuntimeException from assertNotEmpty and the NumberFormatException
        // from version parsing.
        try {
            // getMatchingOriginalChangeSet will throw PreconditionErrorException if no
            // matching original changeSet can be found
            List<ChangeSet> matchingCsList = getMatchingOriginalChangeSet(databaseChangeLog, changeSet);

            // If there are multiple origChangeSets, then we'll consider the preCondition to pass if
            // any of the changeSets are marked as "already ran".
            // If any of the changeSets are marked as "ignored", the failure message says so.
            boolean atLeastOneAlreadyRan = false;
            boolean atLeastOneWasIgnored = false;
            for (ChangeSet origChangeSet : matchingCsList) {
                // No entry, or an entry without an exec type, counts as not run.
                RanChangeSet changeLogEntry = database.getRanChangeSet(origChangeSet);
                atLeastOneAlreadyRan = atLeastOneAlreadyRan
                        || (changeLogEntry != null && changeLogEntry.getExecType() != null && changeLogEntry.getExecType().ran);
                atLeastOneWasIgnored = atLeastOneWasIgnored
                        || origChangeSet.isIgnore() || origChangeSet.isInheritableIgnore();
            }

            // ignored and not run ==> precondition will fail
            if (atLeastOneWasIgnored && !atLeastOneAlreadyRan) {
                String msg = "Original Change Set is marked as ignored and has not been run."
                        + " [origFileName: " + getComputedOrigFileName(changeSet)
                        + ", origFilePath: " + getComputedOrigFilePath(changeSet)
                        + ", version: " + getComputedChangeSetVersion(changeSet)
                        + "]";
                throw new PreconditionFailedException(msg, databaseChangeLog, this);
            }

            if (!atLeastOneAlreadyRan) {
                String msg = "Original Change Set has not been run."
                        + " [origFileName: " + getComputedOrigFileName(changeSet)
                        + ", origFilePath: " + getComputedOrigFilePath(changeSet)
                        + ", version: " + getComputedChangeSetVersion(changeSet)
                        + "]";
                throw new PreconditionFailedException(msg, databaseChangeLog, this);
            }
        } catch (PreconditionFailedException ex) {
            throw ex;
        } catch (Exception ex) {
            // Wrap generic Exception in a PreconditionErrorException
            throw newPreconditionErrorException(ex.getMessage(), ex, databaseChangeLog);
        }
    }

    /**
     * Traverse the changeSets to find those matching origFileName, origFilePath and version of this precondition
     *
     * @param databaseChangeLog
     * @param changeSet
     * @return List of original changeSets
     * @throws PreconditionErrorException
     */
    private List<ChangeSet> getMatchingOriginalChangeSet(
            DatabaseChangeLog databaseChangeLog, ChangeSet changeSet)
            throws PreconditionErrorException {
        List<ChangeSet> changeSets = new ArrayList<>();
        String origFilePath = getComputedOrigFilePath(changeSet);
        // The RuntimeException thrown here reaches the caller as a PreconditionErrorException
        // through check.
        assertNotEmpty(origFilePath, "origFilePath attribute is required!");
        String origFileName = getComputedOrigFileName(changeSet);
        assertNotEmpty(origFileName, "origFileName attribute is required!");
        int changeSetVersion = getComputedChangeSetVersion(changeSet);
        // Zero and positive values are rejected. A changeSet with no version attribute and no
        // explicit version computes 0, so it ends here.
        if (changeSetVersion > -1) {
            throw newPreconditionErrorException("Version of cleanup precondition should be negative!", databaseChangeLog);
        }
        // A negative changeSetVersion by definition should become positive:
        int interestedVersion = Math.abs(changeSetVersion);

        for (ChangeSet dbChangeSet : databaseChangeLog.getChangeSets()) {
            // One changeSet with an unparsable version aborts the whole lookup, even when it would
            // not have matched.
            int dbChangeSetVersion = getChangeSetVersion(dbChangeSet);
            String csOrigFilePath = getAttributeValueStringFor(dbChangeSet, "origFilePath");
            String csOrigFileName = getAttributeValueStringFor(dbChangeSet, "origFileName");
            // Comparison is exact and case-sensitive. ChangeSets missing either attribute never
            // match, because equals(null) is false.
            if (origFileName.equals(csOrigFileName) && origFilePath.equals(csOrigFilePath)
                    && dbChangeSetVersion == interestedVersion) {
                changeSets.add(dbChangeSet);
            }
        }

        // Every match is kept, and check passes if any one of them has run.
        if (changeSets.isEmpty()) {
            String msg = "Original Change Set not found!"
                    + " [origFileName: " + origFileName
                    + ", origFilePath: " + origFilePath
                    + ", version: " + changeSetVersion
                    + "]";
            throw newPreconditionErrorException(msg, databaseChangeLog);
        }
        return changeSets;
    }

    /**
     * @return version value parsed from version attribute
     */
    private int getComputedChangeSetVersion(ChangeSet changeSet) {
        // An explicit version always wins over the changeSet's version attribute.
        return getVersion() != null ? getVersion().intValue() : getChangeSetVersion(changeSet);
    }

    /**
     * @return origFileName
     */
    private String getComputedOrigFileName(ChangeSet changeSet) {
        return origFileName != null ? origFileName : getAttributeValueStringFor(changeSet, "origFileName");
    }

    /**
     * @return origFilePath
     */
    private String getComputedOrigFilePath(ChangeSet changeSet) {
        return origFilePath != null ? origFilePath : getAttributeValueStringFor(changeSet, "origFilePath");
    }

    /**
     * Assertion for empty strings, throwing RuntimeException if not satisfied
     *
     * @param str          String to be checked
     * @param errorMessage used for throwing a RuntimeException if str is empty
     */
    private void assertNotEmpty(String str, String errorMessage) {
        if (StringUtil.isEmpty(str)) {
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Gets a string representation of the attribute passed in.
     *
     * @param changeSet ChangeSet to be scanned for specified attribute
     * @param attr      String to look for in the attributes list
     * @return String value of attribute
     */
    private String getAttributeValueStringFor(ChangeSet changeSet, String attr) {
        Object attrVal = changeSet.getAttribute(attr);
        return attrVal != null ? attrVal.toString() : null;
    }

    /**
     * Parses the version number of the provided changeSet.
     *
     * @param changeSet ChangeSet to be checked.
     * @return Version number of the changeSet as an integer.
     */
    private int getChangeSetVersion(ChangeSet changeSet) {
        // A missing version attribute yields 0.
        int changeSetVersion = 0;
        try {
            Object changeSetVersionObj = changeSet.getAttribute("version");
            if (changeSetVersionObj != null) {
                changeSetVersion = Integer.parseInt(changeSetVersionObj.toString());
            }
        } catch (NumberFormatException ex) {
            String message = "Invalid version number specified for changeSet id: " + changeSet.getId();
            // Replaces the parse message with one naming the changeSet id, and the original
            // exception is not chained.
            throw new NumberFormatException(message);
        }

        return changeSetVersion;
    }

    /**
     * Creates a new PreconditionErrorException instance.
     *
     * @param message            for PreconditionErrorException
     * @param databaseChangeLog  for PreconditionErrorException
     * @return new PreconditionErrorException
     */
    private PreconditionErrorException newPreconditionErrorException(String message, DatabaseChangeLog databaseChangeLog) {
        return newPreconditionErrorException(message, null, databaseChangeLog);
    }

    /**
     * Creates a new PreconditionErrorException instance.
     *
     * @param message            for PreconditionErrorException
     * @param e                  Exception
     * @param databaseChangeLog  for PreconditionErrorException
     * @return new PreconditionErrorException
     */
    private PreconditionErrorException newPreconditionErrorException(String message, Exception e, DatabaseChangeLog databaseChangeLog) {
        // The message travels on the cause, which is wrapped by PreconditionErrorException.
        Exception cause;
        if (e == null) {
            cause = new Exception(message);
        } else {
            cause = new Exception(message, e);
        }
        return new PreconditionErrorException(cause, databaseChangeLog, this);
    }

    /**
     * Constant valued returned for the Cleanup preCondition SerializedObjectNamespace.
     */
    @Override
    public String getSerializedObjectNamespace() {
        return AppDBANamespaceDetails.APP_DBA_NAMESPACE;
    }
}
