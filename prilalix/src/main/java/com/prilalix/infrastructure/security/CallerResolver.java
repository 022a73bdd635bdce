/*
 * Defines a single lookup of the current caller, so implementations can be swapped.
 */
package com.prilalix.infrastructure.security;

/** 解析当前调用者。 */
public interface CallerResolver {

    Caller currentCaller();
}
