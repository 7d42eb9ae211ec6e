/*
 * Downloads texture bytes from a URL and returns only data that begins with the fixed eight-byte
 * signature checked by isValidPng, keeping accepted results in a shared in-memory map for five
 * minutes keyed by the requested URL. downloadBytes first checks that map, then tries a Java
 * connection, then for isNameMcUrl hosts tries the image-proxy-wrapped URL over Java and then
 * curl, and finally runs curl on the original URL if the direct attempt got HTTP 403. Every
 * network attempt passes through toSkinServiceUrl, so the system property can send the listed
 * hosts to a local service. Callers always get a fresh copy of the stored array.
 */
package com.qualaza.playerdollmod.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class RemoteSkinFetchUtil {
    private static final String USER_AGENT = "Mozilla/5.0";
    private static final String NAME_MC_PROXY_PREFIX = "https://wsrv.nl/?url=";
    /**
     * 5 × 60 × 1000 = 300000 ms, so an entry stays usable for five minutes after it is stored.
     */
    private static final long BYTE_CACHE_TTL_MS = 5L * 60L * 1000L;
    /**
     * Shared by all threads; expired entries are pruned on every lookup and every store, so the
     * map does not keep stale bytes.
     */
    private static final Map<String, CachedBytes> BYTE_CACHE = new ConcurrentHashMap<>();
    // Setting: the base URL of a skin web service on this machine that stands in for these hosts (unset: the real hosts)
    private static final String SKIN_SERVICE_PROPERTY = "playerdollmod.skinService";
    /**
     * Hosts must match exactly after lowercasing, so a subdomain missing from this set is fetched
     * from the real host.
     */
    private static final Set<String> SKIN_SERVICE_HOSTS = Set.of("api.mojang.com", "sessionserver.mojang.com",
        "textures.minecraft.net", "littleskin.cn", "www.littleskin.cn", "s.namemc.com", "wsrv.nl");

    private RemoteSkinFetchUtil() {}

    public static byte[] downloadBytes(String textureUrl, String accept) {
        return downloadBytes(textureUrl, Proxy.NO_PROXY, accept);
    }

    /**
     * Returns null when no attempt yields bytes that pass isValidPng; failures are never cached,
     * so the next call tries the network again.
     */
    public static byte[] downloadBytes(String textureUrl, Proxy proxy, String accept) {
        long now = System.currentTimeMillis();
        pruneExpiredByteCache(now);

        CachedBytes cachedEntry = BYTE_CACHE.get(textureUrl);
        if (cachedEntry != null) {
            // Cached bytes are checked again, and an entry that has expired or fails the check is
            // dropped.
            if (cachedEntry.expiresAtMs > now && isValidPng(cachedEntry.bytes)) {
                return cachedEntry.bytes.clone();
            }

            // The two-argument remove only deletes this exact entry, so a newer entry that another
            // thread stored meanwhile is kept.
            BYTE_CACHE.remove(textureUrl, cachedEntry);
        }

        DownloadResult directResult = downloadWithJava(textureUrl, proxy, accept);
        if (isValidPng(directResult.bytes)) {
            return cacheAndClone(textureUrl, directResult.bytes);
        }

        if (isNameMcUrl(textureUrl)) {
            String proxyUrl = buildNameMcProxyUrl(textureUrl);
            DownloadResult proxyResult = downloadWithJava(proxyUrl, proxy, accept);
            if (isValidPng(proxyResult.bytes)) {
                // The result is stored under the original URL, not the proxy URL, so a later call
                // for the same texture hits the cache.
                return cacheAndClone(textureUrl, proxyResult.bytes);
            }

            byte[] proxyCurlBytes = downloadWithCurl(proxyUrl, accept);
            if (isValidPng(proxyCurlBytes)) {
                return cacheAndClone(textureUrl, proxyCurlBytes);
            }

            // Curl on the original URL runs only after a 403; a timeout or exception gives -1 and
            // skips it.
            if (directResult.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                byte[] curlBytes = downloadWithCurl(textureUrl, accept);
                return isValidPng(curlBytes) ? cacheAndClone(textureUrl, curlBytes) : null;
            }

            return null;
        }

        if (directResult.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            byte[] curlBytes = downloadWithCurl(textureUrl, accept);
            return isValidPng(curlBytes) ? cacheAndClone(textureUrl, curlBytes) : null;
        }

        return null;
    }

    public static boolean isNameMcUrl(String value) {
        try {
            URL url = toUrl(value);
            // A null host becomes an empty string, which matches none of the three names.
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
            return "namemc.com".equals(host) || "www.namemc.com".equals(host) || "s.namemc.com".equals(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** @return true if the setting names a skin service and the URL's host is one it stands in for */
    public static boolean isSkinServiceUrl(String value) {
        try {
            String host = toUrl(value).getHost();
            // The empty default means an unset or empty property turns the redirect off for every
            // host.
            return !System.getProperty(SKIN_SERVICE_PROPERTY, "").isEmpty()
                && host != null && SKIN_SERVICE_HOSTS.contains(host.toLowerCase(Locale.ROOT));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** @return the URL to open: BASE/HOST/PATH?QUERY on the skin service for its hosts, else the URL itself */
    public static String toSkinServiceUrl(String value) {
        if (!isSkinServiceUrl(value)) {
            return value;
        }

        URI uri = URI.create(value);
        return System.getProperty(SKIN_SERVICE_PROPERTY) + "/" + uri.getHost().toLowerCase(Locale.ROOT) + uri.getRawPath()
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    private static DownloadResult downloadWithJava(String textureUrl, Proxy proxy, String accept) {
        HttpURLConnection connection = null;
        try {
            // A null proxy opens with the default proxy selection; the NO_PROXY passed by the
            // two-argument overload forces a direct connection.
            URLConnection rawConnection = proxy == null
                ? toUrl(toSkinServiceUrl(textureUrl)).openConnection()
                : toUrl(toSkinServiceUrl(textureUrl)).openConnection(proxy);
            rawConnection.setConnectTimeout(5000);
            rawConnection.setReadTimeout(5000);
            rawConnection.setRequestProperty("User-Agent", USER_AGENT);
            rawConnection.setRequestProperty("Accept", accept);

            // Connections that are not HTTP skip the status check, and their bytes are reported as
            // 200.
            if (rawConnection instanceof HttpURLConnection httpConnection) {
                connection = httpConnection;
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Any status outside 200–299 fails, for example 403 / 100 = 4.
                if (responseCode / 100 != 2) {
                    return new DownloadResult(null, responseCode);
                }
            }

            try (InputStream inputStream = rawConnection.getInputStream()) {
                return new DownloadResult(inputStream.readAllBytes(), HttpURLConnection.HTTP_OK);
            }
        } catch (Exception ignored) {
            // -1 marks a failure that has no HTTP status.
            return new DownloadResult(null, -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] downloadWithCurl(String textureUrl, String accept) {
        Process process = null;
        Path tempFile = null;
        try {
            tempFile = Files.createTempFile("playerdollmod-skin-", ".png");
            process = buildCurlProcess(tempFile, textureUrl, accept).start();

            // Both output streams are read and discarded so the child process can run to
            // completion.
            try (InputStream stdout = process.getInputStream()) {
                stdout.readAllBytes();
            }
            try (InputStream stderr = process.getErrorStream()) {
                stderr.readAllBytes();
            }

            // The 12-second wait is longer than curl's own 10-second --max-time, so curl normally
            // ends first.
            if (!process.waitFor(12L, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }

            // The temp file exists before curl runs, so a failed download can leave an empty file;
            // the length check below rejects it.
            if (process.exitValue() != 0 || tempFile == null || !Files.isRegularFile(tempFile)) {
                return null;
            }

            byte[] output = Files.readAllBytes(tempFile);
            return output.length > 0 ? output : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (process != null) {
                // Calling destroy after the process has exited is harmless, and it ends a process
                // left running when an exception is thrown.
                process.destroy();
            }
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (Exception ignored) {
                    // Ignore cleanup failures from temporary files.
                }
            }
        }
    }

    private static ProcessBuilder buildCurlProcess(Path tempFile, String textureUrl, String accept) {
        // Any os.name that contains "win" selects curl.exe.
        boolean isWindows = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT)
            .contains("win");

        // Arguments are passed directly, never through a shell.
        return new ProcessBuilder(
            isWindows ? "curl.exe" : "curl",
            "--silent",
            "--show-error",
            "--location",
            "--connect-timeout",
            "5",
            "--max-time",
            "10",
            "--output",
            tempFile.toString(),
            toSkinServiceUrl(textureUrl)
        );
    }

    private static String buildNameMcProxyUrl(String textureUrl) {
        // The whole URL is encoded as one query value, so ':' becomes %3A and '/' becomes %2F.
        return NAME_MC_PROXY_PREFIX + URLEncoder.encode(textureUrl, StandardCharsets.UTF_8);
    }

    private static URL toUrl(String value) throws Exception {
        return URI.create(value).toURL();
    }

    /**
     * Two copies are made: one is kept in the map and the other goes to the caller, so neither
     * side can change the other's array.
     */
    private static byte[] cacheAndClone(String textureUrl, byte[] bytes) {
        pruneExpiredByteCache(System.currentTimeMillis());
        byte[] storedBytes = bytes.clone();
        BYTE_CACHE.put(textureUrl, new CachedBytes(storedBytes, System.currentTimeMillis() + BYTE_CACHE_TTL_MS));
        return storedBytes.clone();
    }

    private static void pruneExpiredByteCache(long now) {
        // An entry whose expiry equals now counts as expired, the same rule downloadBytes uses.
        BYTE_CACHE.entrySet().removeIf(entry -> entry.getValue().expiresAtMs <= now);
    }

    private static boolean isValidPng(byte[] bytes) {
        // Null or fewer than eight bytes fails; the first byte is masked with 0xFF because Java
        // bytes are signed and a value above 127 would otherwise compare as negative.
        return bytes != null
            && bytes.length >= 8
            && (bytes[0] & 0xFF) == 0x89
            && bytes[1] == 0x50
            && bytes[2] == 0x4E
            && bytes[3] == 0x47
            && bytes[4] == 0x0D
            && bytes[5] == 0x0A
            && bytes[6] == 0x1A
            && bytes[7] == 0x0A;
    }

    /**
     * responseCode is the HTTP status, 200 for bytes read, or -1 when an exception occurred.
     */
    private record DownloadResult(byte[] bytes, int responseCode) {}

    /**
     * expiresAtMs is an absolute wall-clock time in milliseconds, compared with
     * System.currentTimeMillis.
     */
    private record CachedBytes(byte[] bytes, long expiresAtMs) {}
}
