/*
 * Read-only contract giving a property's key, default, description, category and flags such as
 * immutable or encrypted.
 */
package com.fendenor.configuration.model;

public interface PropertyDefinition {

    String getKey();
    String getDefaultValue();
    String getDescription();

    Category getCategory();

    boolean isImmutable();
    boolean isInternal();
    boolean isProduction();
    boolean isEncrypted();
    boolean isDeprecated();
}
