/*
 * Holds a caller's identity as one owner id.
 */
package com.prilalix.infrastructure.security;

import com.quanebex.metamodel.valueobject.OwnerId;

/**
 * 调用者身份，由 {@link CallerResolver} 给出。
 */
public record Caller(OwnerId ownerId) {

    /**
     * Converts the raw string through OwnerId.of first.
     */
    public static Caller of(String ownerId) { return new Caller(OwnerId.of(ownerId)); }
}
