package com.dradedex.liquibase.ext.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * The diff of two databases as written by diff --format=JSON.
 */
public class FormattedDiffModel {
    public int diffFormat = 1;
    public String created;
    public FormattedDiffDatabases databases;
    public List<FormattedDiffObject> missingObjects = new ArrayList<>();
    public List<FormattedDiffObject> unexpectedObjects = new ArrayList<>();
    public List<FormattedChangeObject> changedObjects = new ArrayList<>();
}
