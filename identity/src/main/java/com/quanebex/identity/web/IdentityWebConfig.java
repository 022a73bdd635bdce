/*
 * Builds one SqliteIdentityStore over the JdbcTemplate and hands that same store, with the Clock
 * bean, to the credential resolver, account service and OAuth service, so they share data and
 * their notion of now. It also registers the docs redirect and wraps IdentityFilter in a servlet
 * filter registration.
 */
package com.quanebex.identity.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanebex.identity.adapter.SqliteIdentityStore;
import com.quanebex.identity.port.IdentityStore;
import com.quanebex.identity.service.AccountService;
import com.quanebex.identity.service.CredentialResolver;
import com.quanebex.identity.service.IdentitySettings;
import com.quanebex.identity.service.OAuthService;

import java.time.Clock;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Wires the identity pieces: the store, the services, the credential
 * resolver, the identity filter and the {@code /docs} redirect.
 */
@Configuration
public class IdentityWebConfig {

    /**
     * The client-configuration guide redirect.
     */
    @Bean
    public DocsController docsController() {
        return new DocsController();
    }

    @Bean
    public IdentityStore identityStore(JdbcTemplate jdbcTemplate) {
        return new SqliteIdentityStore(jdbcTemplate);
    }

    @Bean
    public CredentialResolver credentialResolver(IdentityStore store, Clock clock) {
        return new CredentialResolver(store, clock);
    }

    @Bean
    public AccountService accountService(IdentityStore store, Clock clock) {
        return new AccountService(store, clock);
    }

    @Bean
    public OAuthService oauthService(IdentityStore store, Clock clock) {
        return new OAuthService(store, clock);
    }

    /**
     * Runs the identity filter on every path.
     */
    @Bean
    public FilterRegistrationBean<IdentityFilter> identityFilter(
            CredentialResolver resolver, IdentitySettings settings, ObjectMapper objectMapper) {
        FilterRegistrationBean<IdentityFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new IdentityFilter(resolver, settings, objectMapper));
        registration.addUrlPatterns("/*");
        // Lower order values run earlier, so the filter runs ahead of filters with higher values
        // that might read the principal attribute or the request path.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
        return registration;
    }
}
