/*
 * Forwards Liquibase license-tracking events to an HTTP tracking service as JSON. handleEvent
 * reads the URL, timeout and log level from LicenseTrackingArgs. It splits the event into resolved
 * and unresolved track lists and posts each non-empty list to its own endpoint under the base URL.
 * trySendJson turns any failure of a send into a logged warning instead of an exception. sendJson
 * does the POST and logs the request and the response, with license keys shortened by
 * maskLicenseKeysInJson.
 */
package com.dradedex.liquibase.ext.analytics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.license.LicenseTrack;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingArgs;
import liquibase.license.LicenseTrackingListener;
import liquibase.logging.Logger;
import liquibase.util.ExceptionUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class LiquibaseLicenseTrackingListener implements LicenseTrackingListener {
    /**
     * Properties whose value is null are left out of the JSON, so tracks with unset fields send
     * fewer keys.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder().build()
        .setDefaultPropertyInclusion(JsonInclude.Value.empty().withValueInclusion(JsonInclude.Include.NON_NULL));

    /**
     * There are three groups: the key name with its opening quote, the value (which holds no
     * quotes), and the closing quote. Masking only rewrites the second group.
     */
    private static final Pattern LICENSE_KEY_JSON_PATTERN = Pattern.compile("(\"licenseKey\"\\s*:\\s*\")([^\"]+)(\")");

    @Override
    public int getPriority() {
        // When tracking is disabled, the priority is negative instead of 10.
        return LicenseTrackingArgs.ENABLED.getCurrentValue() ? 10 : -1;
    }

    @Override
    public void handleEvent(LicenseTrackList event) {
        Logger logger = Scope.getCurrentScope().getLog(getClass());
        Level logLevel = LicenseTrackingArgs.LOG_LEVEL.getCurrentValue();
        String baseUrl = LicenseTrackingArgs.URL.getCurrentValue();
        Integer timeout = LicenseTrackingArgs.TIMEOUT.getCurrentValue();
        // A base ending in "/api" becomes "/api/", so appending "v1/track" gives "/api/v1/track".
        // A base that already ends in "/" is kept as is.
        String normalizedBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";

        List<LicenseTrack> resolvedTracks = event.getLicenseTracks();
        if (resolvedTracks != null && !resolvedTracks.isEmpty()) {
            // The tracks are copied into a fresh list so the serialized body holds only this group
            // as its license tracks.
            LicenseTrackList payload = new LicenseTrackList();
            payload.getLicenseTracks().addAll(resolvedTracks);
            trySendJson(payload,
                normalizedBaseUrl + "v1/track",
                logger,
                logLevel,
                "Sending data to Liquibase license tracking utility. ",
                "Response from Liquibase license tracking utility: ",
                timeout);
        }

        // Unresolved tracks go to a separate endpoint. Each send catches its own failure, so a
        // failed first send does not stop this one.
        List<LicenseTrack> unresolvedTracks = event.getUnresolvedTracks();
        if (unresolvedTracks != null && !unresolvedTracks.isEmpty()) {
            LicenseTrackList payload = new LicenseTrackList();
            payload.getLicenseTracks().addAll(unresolvedTracks);
            trySendJson(payload,
                normalizedBaseUrl + "v1/track/unresolved",
                logger,
                logLevel,
                "Sending unresolved target data to Liquibase license tracking utility. ",
                "Response from Liquibase license tracking utility (unresolved): ",
                timeout);
        }
    }

    private void trySendJson(Object requestBody,
                              String url,
                              Logger logger,
                              Level logLevel,
                              String sendingLogMessage,
                              String responseLogMessage,
                              int timeout) {
        try {
            // A malformed URL fails while the URI is parsed here and is logged the same way as a
            // network error.
            sendJson(requestBody, new URI(url).toURL(), logger, logLevel, sendingLogMessage, responseLogMessage, timeout);
        } catch (Exception e) {
            logger.warning("Failed to send license tracking data to " + url, e);
        }
    }

    static void sendJson(Object requestBody,
                     URL url,
                     Logger logger,
                     Level logLevel,
                     String sendingLogMessage,
                     String responseLogMessage,
                     int timeout) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            // HttpURLConnection reads these values as milliseconds. They apply to connecting and
            // to reading separately.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);

            // The pretty-printed copy is only for the log; the body written to the stream below is
            // the compact form.
            String prettyJson = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(requestBody);
            logger.log(logLevel, sendingLogMessage + System.lineSeparator() + maskLicenseKeysInJson(prettyJson), null);

            try (OutputStream os = conn.getOutputStream()) {
                String wireJson = OBJECT_MAPPER.writeValueAsString(requestBody);
                IOUtils.write(wireJson, os, StandardCharsets.UTF_8);
            }

            int responseCode = conn.getResponseCode();
            // For status 400 and above, the body comes from getErrorStream, which can be null, so
            // it falls back to an empty string.
            InputStream responseStream = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String responseBody = responseStream == null ? "" :
                ExceptionUtil.doSilently(() -> IOUtils.toString(responseStream, StandardCharsets.UTF_8));
            logger.log(logLevel, responseLogMessage + responseCode + " " + maskLicenseKeysInJson(responseBody), null);
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            conn.disconnect();
        }
    }

    static String maskLicenseKeysInJson(String json) {
        // quoteReplacement stops a "$" or "\" in a key from being read as a group reference. For
        // example, a 40-character key becomes its first 9 characters, then "...", then its last 8.
        // Keys of 20 characters or fewer stay unchanged.
        return LICENSE_KEY_JSON_PATTERN.matcher(json)
            .replaceAll(m -> Matcher.quoteReplacement(
                m.group(1) + abbreviateLicenseKey(m.group(2)) + m.group(3)));
    }

    private static String abbreviateLicenseKey(String licenseKey) {
        return StringUtils.abbreviateMiddle(licenseKey, "...", 20);
    }
}
