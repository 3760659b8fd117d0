/*
 * Stands for a check script path that does not exist. exists is false, opening throws a
 * FileNotFoundException naming the path, and resolving against it gives another missing resource,
 * so lookups from it fail with a clear message instead of a null.
 */
package com.dradedex.liquibase.ext.checks;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

import liquibase.resource.AbstractResource;
import liquibase.resource.Resource;

/**
 * The resource of a custom check script that could not be found.
 */
public class MissingScriptResource extends AbstractResource {

    public MissingScriptResource(String path) {
        // Backslashes become slashes and spaces become %20 so URI.create accepts the path. For
        // example, "my dir\a.sql" gives missing:/my%20dir/a.sql.
        super(path, URI.create("missing:/" + path.replace('\\', '/').replace(" ", "%20")));
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        throw new FileNotFoundException("The script '" + getPath() + "' was not found.");
    }

    @Override
    public Resource resolve(String other) {
        // Resolving from a missing script stays missing, so the result can still be opened to get
        // the not-found error.
        return new MissingScriptResource(resolvePath(other));
    }

    @Override
    public Resource resolveSibling(String other) {
        return new MissingScriptResource(resolveSiblingPath(other));
    }
}
