package com.quanebex.identity.web;

import java.net.URI;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Sends {@code /docs} and {@code /docs/} to the client-configuration guide at {@code /docs/index.html}. */
@RestController
public class DocsController {

    @GetMapping({"/docs", "/docs/"})
    public ResponseEntity<Void> guide() {
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create("/docs/index.html")).build();
    }
}
