/*
 * Resolves the caller on each call from the principal of the current request context.
 */
package com.prilalix.infrastructure.security;

import com.quanebex.identity.web.Principals;

/**
 * 从当前请求上下文的 Principal（{@link Principals#require()}）读取 ownerId 作为调用者。
 */
public class PrincipalCallerResolver implements CallerResolver {

    @Override
    public Caller currentCaller() {
        // Nothing is cached, so each call reflects the request in progress.
        return new Caller(Principals.require().ownerId());
    }
}
