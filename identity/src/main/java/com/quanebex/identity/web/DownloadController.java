/*
 * Streams one jar from a configured path as a download named by the configured file name. It
 * answers 404 instead when the path is null or unreadable. The check runs on every request, so the
 * file can appear or vanish after startup without a restart.
 */
package com.quanebex.identity.web;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the local application jar as a download.
 *
 * <p>When the artifact is missing or unreadable the route answers 404.
 */
@RestController
public class DownloadController {

    private static final Logger log = LoggerFactory.getLogger(DownloadController.class);

    private final Path artifact;
    private final String fileName;

    public DownloadController(Path artifact, String fileName) {
        this.artifact = artifact;
        this.fileName = fileName;
    }

    @GetMapping("/download/mcp-studio-local.jar")
    public ResponseEntity<Resource> localApplication() {
        // The null test comes first because Files.isReadable needs a non-null path.
        if (artifact == null || !Files.isReadable(artifact)) {
            log.warn("download requested but {} is not readable", artifact);
            return ResponseEntity.notFound().build();
        }
        // An attachment disposition makes browsers save the file under fileName instead of
        // displaying it.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(
                        HttpHeaders.CONTENT_DISPOSITION,
                        ContentDisposition.attachment().filename(fileName).build().toString())
                .body(new FileSystemResource(artifact));
    }
}
