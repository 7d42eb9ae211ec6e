// Stand-in for the skin web services (api.mojang.com, sessionserver.mojang.com, textures.minecraft.net, littleskin.cn,
// s.namemc.com, wsrv.nl): one HTTP server on loopback answering, under /HOST/PATH, from the profiles and PNG files it is given.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Serves every imitated host from one loopback HTTP server, choosing the host by the first path
 * segment instead of the Host header. It answers only GET requests, and only from the profiles and
 * PNG files registered with it, so no request ever reaches the real services.
 */
public final class SkinWebService {
    /** The mod's setting that points the skin hosts at a service on this machine. */
    public static final String SETTING = "playerdollmod.skinService";

    private final HttpServer server;
    private final KeyPair signingKey;
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    private final Map<String, LittleSkinTexture> littleSkinTextures = new ConcurrentHashMap<>();
    private final Map<String, byte[]> nameMcSkins = new ConcurrentHashMap<>();
    /** Every request answered, as "HOST/PATH?QUERY". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private record Profile(String name, UUID id, String skinHash, boolean slim, String capeHash) {
    }

    private record LittleSkinTexture(String tid, String name, String hash, boolean slim, int size) {
    }

    private record Answer(int status, String type, byte[] body) {
    }

    public SkinWebService() throws IOException, GeneralSecurityException {
        // The key pair is generated fresh for each instance. Signatures from this stub therefore
        // verify only against this key's public half, never against the key the real session
        // server publishes, and a client that checks with that published key rejects them.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        signingKey = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "skin-web-service");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The base URL to give the setting. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A Mojang account: name, UUID, skin (slim or classic) and an optional cape. */
    public void addProfile(String name, UUID id, byte[] skinPng, boolean slim, byte[] capePng) {
        profiles.put(name.toLowerCase(Locale.ROOT), new Profile(name, id, store(skinPng), slim, capePng == null ? null : store(capePng)));
    }

    /** A skin uploaded to LittleSkin under a texture id. */
    public void addLittleSkinTexture(String tid, String name, byte[] png, boolean slim) {
        littleSkinTextures.put(tid, new LittleSkinTexture(tid, name, store(png), slim, png.length));
    }

    /** A texture (skin or cape) on textures.minecraft.net; returns its URL. */
    public String addTexture(byte[] png) {
        return "http://textures.minecraft.net/texture/" + store(png);
    }

    /** A skin NameMC serves under its 16-digit hex hash. */
    public void addNameMcSkin(String hash, byte[] png) {
        nameMcSkins.put(hash.toLowerCase(Locale.ROOT), png.clone());
    }

    /** Fills the service from a folder holding skins.txt ("player NAME UUID FILE slim|classic [CAPE]",
     *  "littleskin TID FILE slim|classic", "namemc HASH FILE"; # starts a comment) and the PNG files it names. */
    public void load(Path folder) throws IOException {
        for (String line : Files.readAllLines(folder.resolve("skins.txt"))) {
            String[] f = line.replaceFirst("#.*", "").trim().split("\\s+");
            switch (f[0]) {
                case "player" -> addProfile(f[1], UUID.fromString(f[2].replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5")),
                        Files.readAllBytes(folder.resolve(f[3])), f[4].equals("slim"), f.length > 5 ? Files.readAllBytes(folder.resolve(f[5])) : null);
                case "littleskin" -> addLittleSkinTexture(f[1], f[2], Files.readAllBytes(folder.resolve(f[2])), f[3].equals("slim"));
                case "namemc" -> addNameMcSkin(f[1], Files.readAllBytes(folder.resolve(f[2])));
                case "" -> { }
                default -> throw new IOException("skins.txt: unknown line " + line);
            }
        }
    }

    private String store(byte[] png) {
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            textures.put(hash, png.clone());
            return hash;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String[] hostAndPath = uri.getRawPath().substring(1).split("/", 2);
        String path = "/" + (hostAndPath.length > 1 ? hostAndPath[1] : "");
        requests.add(hostAndPath[0] + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        Answer answer = "GET".equals(exchange.getRequestMethod()) ? answer(hostAndPath[0], path, uri.getRawQuery()) : new Answer(405, null, null);
        if (answer.type != null) exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body == null ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer.body != null) out.write(answer.body);
        }
    }

    /** What HOST answers to a GET of PATH?QUERY. */
    private Answer answer(String host, String path, String query) {
        String[] p = path.split("/");
        switch (host) {
            case "api.mojang.com" -> {
                Profile profile = path.startsWith("/users/profiles/minecraft/") && p.length == 5
                        ? profiles.get(URLDecoder.decode(p[4], StandardCharsets.UTF_8).toLowerCase(Locale.ROOT)) : null;
                if (profile == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("path", path);
                    error.addProperty("errorMessage", "Couldn't find any profile with name " + (p.length == 5 ? p[4] : ""));
                    return json(404, error);
                }
                JsonObject found = new JsonObject();
                found.addProperty("id", undashed(profile.id));
                found.addProperty("name", profile.name);
                return json(200, found);
            }
            case "sessionserver.mojang.com" -> {
                Profile profile = path.startsWith("/session/minecraft/profile/") && p.length == 5 ? profiles.values().stream()
                        .filter(candidate -> undashed(candidate.id).equalsIgnoreCase(p[4])).findFirst().orElse(null) : null;
                return profile == null ? new Answer(204, null, null)
                        : json(200, sessionProfile(profile, query != null && query.contains("unsigned=false")));
            }
            case "textures.minecraft.net" -> {
                return png(path.startsWith("/texture/") && p.length == 3 ? textures.get(p[2]) : null);
            }
            case "littleskin.cn", "www.littleskin.cn" -> {
                if (path.startsWith("/textures/") && p.length == 3) {
                    return png(textures.get(p[2]));
                }
                LittleSkinTexture texture = path.startsWith("/texture/") && p.length == 3 ? littleSkinTextures.get(p[2]) : null;
                if (texture == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("message", "No query results for model [App\\Models\\Texture].");
                    return json(404, error);
                }
                JsonObject found = new JsonObject();
                found.addProperty("tid", Integer.parseInt(texture.tid));
                found.addProperty("name", texture.name);
                found.addProperty("type", texture.slim ? "alex" : "steve");
                found.addProperty("hash", texture.hash);
                found.addProperty("size", (texture.size + 1023) / 1024);
                found.addProperty("public", true);
                return json(200, found);
            }
            case "s.namemc.com" -> {
                return png(path.startsWith("/i/") && p.length == 3 && p[2].endsWith(".png")
                        ? nameMcSkins.get(p[2].substring(0, p[2].length() - 4)) : null);
            }
            case "wsrv.nl" -> {
                // The image proxy: fetches ?url= (with or without its scheme) and passes a PNG through
                String url = query == null || !query.startsWith("url=") ? "" : URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
                URI target = URI.create(url.contains("://") ? url : "https://" + url);
                Answer fetched = target.getHost() == null || target.getHost().equals("wsrv.nl") ? null
                        : answer(target.getHost(), target.getRawPath(), target.getRawQuery());
                return fetched != null && "image/png".equals(fetched.type) ? fetched : new Answer(404, null, null);
            }
            default -> {
                return new Answer(404, null, null);
            }
        }
    }

    private JsonObject sessionProfile(Profile profile, boolean signed) {
        JsonObject skin = new JsonObject();
        skin.addProperty("url", "http://textures.minecraft.net/texture/" + profile.skinHash);
        if (profile.slim) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            skin.add("metadata", metadata);
        }
        JsonObject textureMap = new JsonObject();
        textureMap.add("SKIN", skin);
        if (profile.capeHash != null) {
            JsonObject cape = new JsonObject();
            cape.addProperty("url", "http://textures.minecraft.net/texture/" + profile.capeHash);
            textureMap.add("CAPE", cape);
        }
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", undashed(profile.id));
        value.addProperty("profileName", profile.name);
        if (signed) value.addProperty("signatureRequired", true);
        value.add("textures", textureMap);
        String encoded = Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));

        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", encoded);
        if (signed) property.addProperty("signature", sign(encoded));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", undashed(profile.id));
        answer.addProperty("name", profile.name);
        answer.add("properties", properties);
        answer.add("profileActions", new JsonArray());
        return answer;
    }

    private String sign(String value) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String undashed(UUID id) {
        return id.toString().replace("-", "");
    }

    private static Answer json(int status, JsonObject body) {
        return new Answer(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer png(byte[] body) {
        return body == null ? new Answer(404, null, null) : new Answer(200, "image/png", body.clone());
    }
}
