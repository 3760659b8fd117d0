/*
 * Extends Liquibase's formatted SQL changelog parser with three extra comment directives: include,
 * includeAll and rollbackSqlFile. configureChangeSet runs once per changelog line and tries the
 * include forms first. For those, key:value attributes are pulled out by regex into a ParsedNode,
 * which is handed to the changelog's child-node handler, and the current change set is closed. A
 * rollbackSqlFile line reads a file into a RawSQLChange that becomes a rollback of the change set.
 * Any other line goes to the superclass. The directive patterns are instance fields because they
 * embed the inherited single-line comment sequence.
 */
package com.dradedex.liquibase.ext.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.SetupException;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.parser.core.formattedsql.FormattedSqlChangeLogParser;
import liquibase.resource.ResourceAccessor;
import liquibase.util.StreamUtil;

public class ProFormattedSqlChangeLogParser extends FormattedSqlChangeLogParser {

    /**
     * Group 1 captures everything after the keyword and at least one whitespace character. If the
     * comment sequence is --, the line "  -- rollbackSqlFile path:r.sql" yields "path:r.sql".
     * Matching ignores case.
     */
    protected final String ROLLBACK_SQL_FILE_REGEX =
            String.format("\\s*%s[\\s]*rollbackSqlFile[\\s]+(.*)", getSingleLineCommentSequence());
    protected final Pattern ROLLBACK_SQL_FILE_PATTERN =
            Pattern.compile(ROLLBACK_SQL_FILE_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * The keyword must be followed by whitespace, so an includeAll line fails this pattern because
     * "A" is not whitespace, and only INCLUDE_ALL_PATTERN matches it.
     */
    protected final String INCLUDE_REGEX =
            String.format("\\s*%s[\\s]*include[\\s]+(.*)", getSingleLineCommentSequence());
    protected final Pattern INCLUDE_PATTERN = Pattern.compile(INCLUDE_REGEX, Pattern.CASE_INSENSITIVE);

    protected final String INCLUDE_ALL_REGEX =
            String.format("\\s*%s[\\s]*includeAll[\\s]+(.*)", getSingleLineCommentSequence());

    protected final Pattern INCLUDE_ALL_PATTERN = Pattern.compile(INCLUDE_ALL_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * A value is either a double-quoted run, captured with its quotes, or a run of non-whitespace.
     * The lazy prefix takes the first "file:": `file:"a b.sql" x` gives `"a b.sql"`, and
     * `file:a.sql` gives `a.sql`.
     */
    protected static final String INCLUDE_FILE_REGEX = ".*?file:(\".*?\"|\\S*).*";
    protected final Pattern INCLUDE_FILE_PATTERN = Pattern.compile(INCLUDE_FILE_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String INCLUDE_ALL_PATH_REGEX = ".*?path:(\".*?\"|\\S*).*";
    protected final Pattern INCLUDE_ALL_PATH_PATTERN = Pattern.compile(INCLUDE_ALL_PATH_REGEX, Pattern.CASE_INSENSITIVE);

    protected final String IGNORE_CHANGESET_REGEX = String.format("\\s*%s[\\s]*ignore:[\\s]*(.*)", getSingleLineCommentSequence());
    /**
     * \w* can capture an empty string, so a bare "ignore:" still yields a non-null value and
     * creates an ignore child.
     */
    protected final Pattern IGNORE_CHANGESET_PATTERN = Pattern.compile(".*ignore:(\\w*).*", Pattern.CASE_INSENSITIVE);

    protected static final String ERROR_IF_MISSING_OR_EMPTY_REGEX = ".*errorIfMissingOrEmpty:(\\w+).*";
    protected final Pattern ERROR_IF_MISSING_OR_EMPTY_PATTERN = Pattern.compile(ERROR_IF_MISSING_OR_EMPTY_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * The colon must follow "errorIfMissing" directly, so an "errorIfMissingOrEmpty:true"
     * attribute does not match this pattern.
     */
    protected static final String ERROR_IF_MISSING_REGEX = ".*errorIfMissing:(\\w+).*";
    protected final Pattern ERROR_IF_MISSING_PATTERN = Pattern.compile(ERROR_IF_MISSING_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String IS_RELATIVE_PATH_REGEX = ".*relativeToChangelogFile:(\\w+).*";
    protected final Pattern IS_RELATIVE_PATH_PATTERN = Pattern.compile(IS_RELATIVE_PATH_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * The greedy prefix backtracks to the last "path:" on the line. The includeAll variant is lazy
     * and takes the first one.
     */
    protected static final String PATH_REGEX = ".*path:(\".*?\"|\\S*).*";
    protected final Pattern PATH_PATTERN = Pattern.compile(PATH_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * The colon must directly follow "relativeToChangelog", so the written attribute is
     * relativeToChangelog:, even though it fills relativeToChangelogFile nodes.
     */
    protected static final String RELATIVE_TO_CHANGELOG_REGEX = ".*relativeToChangelog:(\".*?\"|\\S*).*";
    protected final Pattern RELATIVE_TO_CHANGELOG_PATTERN = Pattern.compile(RELATIVE_TO_CHANGELOG_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String RESOURCE_FILTER_REGEX = ".*resourceFilter:(\".*?\"|\\S*).*";
    protected final Pattern RESOURCE_FILTER_PATTERN = Pattern.compile(RESOURCE_FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Whitespace is required before "filter:", so the "Filter:" inside resourceFilter: or
     * endsWithFilter: never matches here.
     */
    protected static final String FILTER_REGEX = ".*\\s+filter:(\".*?\"|\\S*).*";
    protected final Pattern FILTER_PATTERN = Pattern.compile(FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String ENDS_WITH_FILTER_REGEX = ".*endsWithFilter:(\".*?\"|\\S*).*";
    protected final Pattern ENDS_WITH_FILTER_PATTERN = Pattern.compile(ENDS_WITH_FILTER_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * A quoted value is captured with its quotes and later fails Integer.parseInt. For example,
     * minDepth:"2" ends in a ChangeLogParseException.
     */
    protected static final String MIN_DEPTH_REGEX = ".*minDepth:(\".*?\"|\\S*).*";
    protected final Pattern MIN_DEPTH_PATTERN = Pattern.compile(MIN_DEPTH_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String MAX_DEPTH_REGEX = ".*maxDepth:(\".*?\"|\\S*).*";
    protected final Pattern MAX_DEPTH_PATTERN = Pattern.compile(MAX_DEPTH_REGEX, Pattern.CASE_INSENSITIVE);

    protected static final String RESOURCE_COMPARATOR_DEF_REGEX = ".*resourceComparator:(\".*?\"|\\S*).*";
    protected final Pattern RESOURCE_COMPARATOR_DEF_PATTERN = Pattern.compile(RESOURCE_COMPARATOR_DEF_REGEX, Pattern.CASE_INSENSITIVE);

    private static final String ENCODING_REGEX = ".*encoding:(\".*?\"|\\S*).*";
    private final Pattern ENCODING_PATTERN = Pattern.compile(ENCODING_REGEX, Pattern.CASE_INSENSITIVE);

    @Override
    public int getPriority() {
        // Adds 5 to the inherited priority, which ranks this parser above the one it extends.
        return super.getPriority() + 5;
    }

    @Override
    protected void configureChangeSet(String physicalChangeLogLocation, ChangeLogParameters changeLogParameters,
                                      BufferedReader reader, StringBuilder currentSequence, StringBuilder currentRollbackSequence, ChangeSet changeSet,
                                      int num, String nextLine, Matcher commentMatcher, ResourceAccessor resourceAccessor, DatabaseChangeLog changeLog,
                                      AbstractSQLChange change, Matcher matcher, boolean splitStatements,
                                      String endDelimiter, AtomicBoolean changeSetFinished) throws ChangeLogParseException, IOException {
        // This matcher is only consulted when the line is not an include or includeAll directive.
        Matcher rollbackSqlFileMatcher = ROLLBACK_SQL_FILE_PATTERN.matcher(nextLine);
        // A handled include closes the current change set with the SQL gathered so far. The
        // buffers are then reset so that later lines start fresh.
        if (handleAdditionalLines(changeLog, resourceAccessor, nextLine)) {
            handleChangeSet(physicalChangeLogLocation, changeLogParameters, changeSet, currentSequence, change,
                    changeLog, currentRollbackSequence, matcher, splitStatements, endDelimiter);
            resetSequences(currentSequence, currentRollbackSequence);
            changeSetFinished.set(true);
        } else if (rollbackSqlFileMatcher.matches()) {
            // Without a valid license, only a console message is sent. The line is not passed to
            // the superclass, and parsing continues.
            if (!LicenseServiceUtils.isProLicenseValid()) {
                Scope.getCurrentScope().getUI().sendMessage("ERROR: Using rollback scripts with formatted SQL " +
                        "requires a valid Liquibase Pro key. Get a free license key at https://ralvizo.com/trial. " +
                        "Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> " +
                        "before your command in the CLI.");
            } else {
                // With no resource accessor, the directive is skipped without any error.
                if (resourceAccessor != null) {
                    String rollbackSqlAttributes = rollbackSqlFileMatcher.group(1);
                    Matcher m = PATH_PATTERN.matcher(rollbackSqlAttributes);
                    String path;
                    // A missing path: attribute stops parsing with a usage hint for the directive.
                    if (!m.matches()) {
                        String message = String.format(EXCEPTION_MESSAGE, physicalChangeLogLocation, num,
                                getSequenceName(), "--rollbackSqlFile path:<SQL file path> [relativeToChangelog:true|false]",
                                getDocumentationLink());
                        throw new ChangeLogParseException("\n" + message);
                    } else {
                        path = DatabaseChangeLog.normalizePath(m.group(1));
                    }
                    boolean isRelativeToChangelog = false;
                    m = RELATIVE_TO_CHANGELOG_PATTERN.matcher(rollbackSqlAttributes);
                    if (m.matches()) {
                        // Boolean.parseBoolean returns true only for a case-insensitive "true". A
                        // quoted "true" or any other text gives false.
                        isRelativeToChangelog = Boolean.parseBoolean(m.group(1));
                    }
                    // Encoding, end delimiter, dbms, splitStatements and stripComments are read
                    // from the whole line, not just the captured attributes.
                    String encoding = handleEncoding(nextLine);
                    // The file is read before the other attributes are applied, so an unreadable
                    // file fails with an IOException first.
                    RawSQLChange rawSQLChange = new RawSQLChange(readRollbackSqlFile(path, resourceAccessor, physicalChangeLogLocation, isRelativeToChangelog, encoding));
                    handleEndDelimiter(nextLine, rawSQLChange);
                    String dbms = handleDbms(changeLogParameters, nextLine, changeSet.getChangeLog());
                    rawSQLChange.setDbms(dbms);
                    handleSplitStatements(nextLine, changeSet, rawSQLChange);
                    handleStripComments(nextLine, changeSet, rawSQLChange);
                    changeSet.addRollbackChange(rawSQLChange);
                }
            }
        } else {
            super.configureChangeSet(physicalChangeLogLocation, changeLogParameters, reader, currentSequence, currentRollbackSequence,
                    changeSet, num, nextLine, commentMatcher, resourceAccessor, changeLog, change, matcher,
                    splitStatements, endDelimiter, changeSetFinished);
        }

    }

    /**
     * Returns true only after an include or includeAll line has been handed to the changelog, and
     * false for every other line. Unlike rollbackSqlFile, a missing license here throws. include
     * is tested before includeAll.
     */
    protected boolean handleAdditionalLines(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, String line)
            throws ChangeLogParseException {
        Matcher includeMatcher = INCLUDE_PATTERN.matcher(line);
        boolean include = includeMatcher.matches();

        Matcher includeAllMatcher = INCLUDE_ALL_PATTERN.matcher(line);
        boolean includeAll = includeAllMatcher.matches();

        if (include || includeAll) {
            // Requires a valid Pro license.
            if (!LicenseServiceUtils.isProLicenseValid()) {
                String type = include ? "include" : "includeAll";
                String message = String.format("ERROR: Using %s with formatted SQL " +
                        "requires a valid Liquibase Pro key. Get a free license key at https://ralvizo.com/trial. " +
                        "Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> " +
                        "before your command in the CLI.", type);
                throw new ChangeLogParseException(message);
            }

            if (include) {
                return include(changeLog, resourceAccessor, includeMatcher);
            } else {
                return includeAll(changeLog, resourceAccessor, includeAllMatcher);
            }
        }

        return false;
    }

    /**
     * Adds a child only for each attribute present on the line, because absent ones produce null
     * and addNode skips them. For example, "file:a.sql labels:x" yields only file and labels
     * children. Node errors are rethrown as ChangeLogParseException.
     */
    private boolean include(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Matcher includeMatcher)
            throws ChangeLogParseException {
        ParsedNode includeNode = new ParsedNode(null, "include");
        String includeParameters = includeMatcher.group(1);

        addNode(includeNode, createChildNode("file", INCLUDE_FILE_PATTERN.matcher(includeParameters)));
        // The inherited context-filter pattern is tried first, then the plain context pattern.
        addNode(includeNode, createChildNode("contextFilter", determineContextMatcher(includeParameters)));
        addNode(includeNode, createChildNode("labels", LABELS_PATTERN.matcher(includeParameters)));
        addNode(includeNode, createChildNode("ignore", IGNORE_CHANGESET_PATTERN.matcher(includeParameters)));
        addNode(includeNode, createChildNode("errorIfMissing", ERROR_IF_MISSING_PATTERN.matcher(includeParameters)));
        addNode(includeNode, createChildNode("relativeToChangelogFile", RELATIVE_TO_CHANGELOG_PATTERN.matcher(includeParameters)));

        try {
            changeLog.handleChildNodeHelper(includeNode, resourceAccessor, new HashMap<>());
            return true;
        } catch (ParsedNodeException | SetupException e) {
            throw new ChangeLogParseException(e);
        }
    }

    /**
     * Builds an includeAll node in the same way as include. The depth attributes become Integer
     * values, and every other attribute stays a String. Here the context value is stored under
     * "context" rather than "contextFilter".
     */
    private boolean includeAll(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Matcher includeAllMatcher)
            throws ChangeLogParseException {
        ParsedNode includeAllNode = new ParsedNode(null, "includeAll");
        String includeParameters = includeAllMatcher.group(1);

        addNode(includeAllNode, createChildNode("path", INCLUDE_ALL_PATH_PATTERN.matcher(includeParameters)));
        addNode(includeAllNode, createChildNode("relativeToChangelogFile", RELATIVE_TO_CHANGELOG_PATTERN.matcher(includeParameters)));
        // A filter: attribute takes precedence over resourceFilter:, so resourceFilter: is used
        // only when filter: is absent.
        addNode(includeAllNode, createChildNode("resourceFilter", determineResourceFilterMatcher(includeParameters)));
        addNode(includeAllNode, createChildNode("errorIfMissingOrEmpty", ERROR_IF_MISSING_OR_EMPTY_PATTERN.matcher(includeParameters)));
        addNode(includeAllNode, createChildNode("resourceComparator", RESOURCE_COMPARATOR_DEF_PATTERN.matcher(includeParameters)));
        addNode(includeAllNode, createChildNode("context", determineContextMatcher(includeParameters)));
        addNode(includeAllNode, createChildNode("labels", LABELS_PATTERN.matcher(includeParameters)));
        addNode(includeAllNode, createChildNode("ignore", IGNORE_CHANGESET_PATTERN.matcher(includeParameters)));
        // Depth values are checked before the node is built, so a bad number fails the whole
        // directive.
        addNode(includeAllNode, createChildNode("minDepth", determineMinDepth(includeParameters)));
        addNode(includeAllNode, createChildNode("maxDepth", determineMaxDepth(includeParameters)));
        addNode(includeAllNode, createChildNode("endsWithFilter", ENDS_WITH_FILTER_PATTERN.matcher(includeParameters)));

        try {
            changeLog.handleChildNodeHelper(includeAllNode, resourceAccessor, new HashMap<>());
        } catch (ParsedNodeException | SetupException e) {
            throw new ChangeLogParseException(e);
        }
        return true;
    }

    /**
     * A null child means the attribute was absent and is skipped. A failure in addChild is
     * rethrown as a parse exception.
     */
    private void addNode(ParsedNode parent, ParsedNode child) throws ChangeLogParseException {
        try {
            if (child != null) {
                parent.addChild(child);
            }
        } catch (ParsedNodeException pne) {
            throw new ChangeLogParseException(pne);
        }
    }

    /**
     * When the path is relative, it is resolved as a sibling of the changelog's own resource and
     * then normalized through java.nio Paths. For example, changelog db/main.sql and path rb/x.sql
     * give db/rb/x.sql. The try-with-resources block closes the stream even if reading fails.
     */
    protected String readRollbackSqlFile(String path, ResourceAccessor resourceAccessor,
                                         String physicalChangelogLocation, boolean isRelativeToChangelog,
                                         String encoding) throws IOException {
        if (isRelativeToChangelog) {
            path = resourceAccessor.get(physicalChangelogLocation).resolveSibling(path).getPath();
            path = DatabaseChangeLog.normalizePath(Paths.get(path).toString());
        }
        try (InputStream inputStream = resourceAccessor.get(path).openInputStream()) {
            return StreamUtil.readStreamAsString(inputStream, encoding);
        }
    }

    private String handleEncoding(String line) {
        Matcher encodingPatternMatcher = ENCODING_PATTERN.matcher(line);
        return parseString(encodingPatternMatcher, "encoding");
    }

    /**
     * Pattern.matches() must cover the whole string, which is why every attribute pattern is
     * wrapped in ".*". A null matcher or a failed match gives null.
     */
    private String getValueFromMatcher(Matcher matcher) {
        if ((matcher != null) && matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * A null value gives null, so an absent depth adds no node.
     */
    private ParsedNode createChildNode(String name, Integer intValue)
            throws ChangeLogParseException {
        try {
            if (intValue == null) {
                return null;
            }

            ParsedNode parsedNode = new ParsedNode(null, name);
            parsedNode.setValue(intValue);
            return parsedNode;
        } catch (ParsedNodeException pne) {
            throw new ChangeLogParseException(pne);
        }
    }

    private ParsedNode createChildNode(String name, Matcher matcher)
            throws ChangeLogParseException {
        try {
            String value = getValueFromMatcher(matcher);
            if (value == null) {
                return null;
            }
            ParsedNode parsedNode = new ParsedNode(null, name);
            parsedNode.setValue(value);
            return parsedNode;
        } catch (ParsedNodeException pne) {
            throw new ChangeLogParseException(pne);
        }
    }

    /**
     * Zero and positive values pass and negative ones are rejected. For example, maxDepth:5 gives
     * 5, maxDepth:-1 throws, and maxDepth:abc or a value beyond int range throws through the
     * NumberFormatException branch. Returns null when the attribute is absent.
     */
    private Integer determineMaxDepth(String line) throws ChangeLogParseException {
        Integer maxDepth = null;
        Matcher maxDepthMatcher = MAX_DEPTH_PATTERN.matcher(line);
        if (maxDepthMatcher.matches()) {
            String maxDepthString = maxDepthMatcher.group(1);
            try {
                maxDepth = Integer.parseInt(maxDepthString);
                if (maxDepth < 0) {
                    throw new ChangeLogParseException("Illegal max depth value of '" + maxDepthString + "'.  " + "The value must be > 0.");
                }
            } catch (NumberFormatException nfe) {
                throw new ChangeLogParseException("Invalid max depth value of '" + maxDepthString + "'.  " + "The value must be a valid integer < MAX_VALUE");
            }
        }
        return maxDepth;
    }

    /**
     * Follows the same rules as determineMaxDepth: absent gives null, negative throws, and
     * non-integer throws.
     */
    private Integer determineMinDepth(String line) throws ChangeLogParseException {
        Integer minDepth = null;
        Matcher minDepthMatcher = MIN_DEPTH_PATTERN.matcher(line);
        if (minDepthMatcher.matches()) {
            String minDepthString = minDepthMatcher.group(1);
            try {
                minDepth = Integer.parseInt(minDepthString);
                if (minDepth < 0) {
                    throw new ChangeLogParseException("Illegal min depth value of '" + minDepthString + "'.  " + "The value must be > 0.");
                }
            } catch (NumberFormatException nfe) {
                throw new ChangeLogParseException("Invalid min depth value of '" + minDepthString + "'.  " + "The value must be a valid integer > 0");
            }
        }
        return minDepth;
    }

    /**
     * Returns whichever matcher has already matched, so its group(1) can be read directly. Returns
     * null when neither pattern matches.
     */
    private Matcher determineResourceFilterMatcher(String line) {
        Matcher resourceFilterMatcher = FILTER_PATTERN.matcher(line);
        if (resourceFilterMatcher.matches()) {
            return resourceFilterMatcher;
        } else {
            Matcher filterDefMatcher = RESOURCE_FILTER_PATTERN.matcher(line);
            if (filterDefMatcher.matches()) {
                return filterDefMatcher;
            }
        }
        return null;
    }

    /**
     * Returns the first matcher that matches, or null when there is no context attribute.
     */
    private Matcher determineContextMatcher(String line) {
        Matcher contextFilterPatternMatcher = CONTEXT_FILTER_PATTERN.matcher(line);
        if (contextFilterPatternMatcher.matches()) {
            return contextFilterPatternMatcher;
        } else {
            Matcher contextPatternMatcher = CONTEXT_PATTERN.matcher(line);
            if (contextPatternMatcher.matches()) {
                return contextPatternMatcher;
            }
        }
        return null;
    }
}
