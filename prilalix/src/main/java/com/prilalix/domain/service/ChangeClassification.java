/*
 * Grades one schema change; any grade except SAFE blocks publication.
 */
package com.prilalix.domain.service;

public enum ChangeClassification {
    SAFE,
    MIGRATION_REQUIRED,
    DESTRUCTIVE;

    public boolean blocksPublication() {
        return this != SAFE;
    }
}
