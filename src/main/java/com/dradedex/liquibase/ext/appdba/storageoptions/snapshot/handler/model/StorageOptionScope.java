/*
 * Storage-option scope names whose toString values are compared without case against the
 * configured scope to enable handlers.
 */
package com.dradedex.liquibase.ext.appdba.storageoptions.snapshot.handler.model;

public enum StorageOptionScope {
        ALL("all"),
        LOB("lob"),
        TABLESPACE("tablespace"),
        TABLESPACE_AND_LOB("tablespaceAndLob");

        private final String value;

        StorageOptionScope(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

}
