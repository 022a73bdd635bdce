/*
 * Resolves every call to one caller fixed at construction.
 */
package com.prilalix.infrastructure.security;

/** 恒返回构造时给定的常量。 */
public class FixedCallerResolver implements CallerResolver {

    private final Caller caller;

    public FixedCallerResolver(String ownerId) {
        // Built once, so every call returns this same instance.
        this.caller = Caller.of(ownerId);
    }

    @Override
    public Caller currentCaller() {
        return caller;
    }
}
