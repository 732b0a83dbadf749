/*
 * Fixed set of groups that property definitions are filed under, each carrying a human-readable
 * description returned by getDescription.
 */
package com.fendenor.configuration.model;

public enum Category {
    APPSERVER("Application server related properties"),
    CACHE("Runtime caching related properties"),
    COMPILER("Compiler related properties"),
    COMPONENT("Compiler related properties, component specific"),
    DATABASE("Runtime database properties"),
    DB2("Runtime database properties, DB2 specific"),
    JIMI("T24 runtime monitoring related properties"),
    LOGGER("Runtime logging related properties"),
    LOCKING("Runtime locking related properties"),
    MONITOR("Runtime monitoring related properties"),
    MSSQL("Runtime database related properties, MSSQL specific"),
    ORACLE("Runtime database related properties, ORACLE specific"),
    PACKAGER("Packager related properties"),
    PERFORMANCE("Runtime performance related properties"),
    PRINTER("Runtime printer related properties"),
    RUNTIME("Runtime generic related properties"),
    UTF("Unit test framework  related properties");

    /**
     * Set once per constant from the string in its declaration; enum constructors are implicitly
     * private, so no description can be supplied from outside this type.
     */
    private final String description;

    Category(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
