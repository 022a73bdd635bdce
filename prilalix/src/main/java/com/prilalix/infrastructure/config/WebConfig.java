/*
 * Configures the hosted web edge, active only in a web application. It imports the identity kit's
 * web configuration, builds IdentitySettings from studio.security, and registers the metadata,
 * account, OAuth and download controllers. Callers here resolve through PrincipalCallerResolver,
 * while StdioBootstrap supplies a fixed-owner resolver for stdio. The metadata and account
 * controllers both receive the one IdentitySettings bean.
 */
package com.prilalix.infrastructure.config;

import com.quanebex.identity.service.AccountService;
import com.quanebex.identity.service.IdentitySettings;
import com.quanebex.identity.service.OAuthService;
import com.quanebex.identity.web.AccountController;
import com.quanebex.identity.web.DownloadController;
import com.quanebex.identity.web.IdentityWebConfig;
import com.quanebex.identity.web.MetadataController;
import com.quanebex.identity.web.OAuthController;
import com.prilalix.infrastructure.security.CallerResolver;
import com.prilalix.infrastructure.security.PrincipalCallerResolver;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The hosted edge: identity, accounts and OAuth from the identity kit, plus
 * the local-jar download.
 */
@Configuration
@ConditionalOnWebApplication
@Import(IdentityWebConfig.class)
public class WebConfig {

    private static final Logger log = LoggerFactory.getLogger(WebConfig.class);

    @Bean
    public IdentitySettings identitySettings(StudioProperties properties) {
        // Mode.from maps the configured mode string. OPEN is singled out with a warning that names
        // the owner every connection will be attributed to.
        IdentitySettings.Mode mode = IdentitySettings.Mode.from(properties.security().mode());
        if (mode == IdentitySettings.Mode.OPEN) {
            log.warn("studio.security.mode=open: every connection is attributed to owner '{}'", properties.security().defaultOwner());
        }
        return new IdentitySettings(mode, properties.security().defaultOwner(), properties.security().publicUrl(), properties.security().publicUrl());
    }

    @Bean
    public CallerResolver callerResolver() {
        return new PrincipalCallerResolver();
    }

    /** Well-known metadata. */
    @Bean
    public MetadataController metadataController(IdentitySettings settings) {
        return new MetadataController(settings, true);
    }

    @Bean
    public AccountController accountController(AccountService accounts, OAuthService oauth, IdentitySettings settings, StudioProperties properties) {
        return new AccountController(accounts, oauth, settings, properties.security().runUrl());
    }

    @Bean
    public OAuthController oauthController(OAuthService oauth, AccountService accounts) {
        return new OAuthController(oauth, accounts);
    }

    @Bean
    public DownloadController downloadController(@Value("${studio.download.artifact:}") String configured) {
        // An empty or blank studio.download.artifact, which is the default, falls back to the jar
        // this process runs from. That fallback may be null.
        Path artifact = configured.isBlank() ? runningArtifact() : Path.of(configured);
        return new DownloadController(artifact, "mcp-studio-local.jar");
    }

    /** The jar this process runs from, or null when not running from a single jar. */
    private Path runningArtifact() {
        String classpath = System.getProperty("java.class.path", "");
        // A launch such as java -jar studio.jar leaves the class path as that one jar and is
        // accepted. A value like app.jar:lib/x.jar ends in .jar but contains the separator, so it
        // is rejected, as is an exploded classes directory.
        if (classpath.endsWith(".jar") && !classpath.contains(File.pathSeparator)) {
            return Path.of(classpath).toAbsolutePath();
        }
        log.info("not running from a jar; set studio.download.artifact to offer the local download");
        return null;
    }

}
