// Stand-in server for VK's web pages and API, the app's config server, its pay server and file hosts: one loopback HTTP server whose paths start with the original host (/vk.com/..., /api.vk.com/method/..., /oauth.vk.com/..., /config.example/, /pay.example/amk/..., /files/...), computing every answer from the data set and state in StandInData. Written from the app's callers, not from any real service.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInData.Answer;
import standin.StandInData.Artist;
import standin.StandInData.AudioItem;
import standin.StandInData.Block;
import standin.StandInData.Group;
import standin.StandInData.Playlist;
import standin.StandInData.User;

/**
 * One HTTP server on the loopback address standing in for every server the app talks to. The
 * first path segment is the original host, as App.server(url) maps "https://HOST/path" to
 * "&lt;base&gt;/HOST/path".
 *
 * <pre>
 *   StandInServer server = new StandInServer(StandInServer.DEFAULT_CONFIG_BLOCKS);
 *   String base = server.start();          // e.g. http://127.0.0.1:41234
 *   System.setProperty("skachat.server", base);
 *   ...
 *   server.stop();
 * </pre>
 */
public final class StandInServer {

    /** Every block the config JSON can hold. */
    public static final Set<String> ALL_CONFIG_BLOCKS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "playReview", "alert48", "player", "poll", "payment", "update", "chameleon", "notification")));

    /**
     * The blocks of a normal start: "player" (plug-in ids, the sign-in URL on this server and the
     * API version) and "payment". No update, promotion, notification or poll screen.
     */
    public static final Set<String> DEFAULT_CONFIG_BLOCKS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "player", "payment")));

    /** The data file, relative to the working directory (the project root under Maven). */
    public static final String DEFAULT_DATA_FILE = "stubs/standin/data.json";

    private final StandInData data;
    private volatile Set<String> configBlocks;
    private HttpServer server;
    private ExecutorService executor;
    private volatile int fileDelayMs;
    private String base;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();

    public StandInServer() throws IOException {
        this(DEFAULT_CONFIG_BLOCKS);
    }

    public StandInServer(Set<String> configBlocks) throws IOException {
        this(configBlocks, new File(DEFAULT_DATA_FILE));
    }

    public StandInServer(Set<String> configBlocks, File dataFile) throws IOException {
        this.data = new StandInData(dataFile);
        setConfigBlocks(configBlocks);
    }

    // ================================================================== life cycle

    /** Binds the loopback address on a free port and returns the base URL, e.g. http://127.0.0.1:41234. */
    public synchronized String start() throws IOException {
        if (server != null) return base;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 32);
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "stand-in-http-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        String host = loopback.getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        base = "http://" + host + ":" + server.getAddress().getPort();
        return base;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** The base URL after start(), else null. */
    public synchronized String baseUrl() {
        return base;
    }

    // ================================================================== options and test API

    /** A slow network to the file host: waits so many ms before each 64 KiB of an audio file (0, the default: none). */
    public void setFileDelay(int ms) {
        fileDelayMs = ms;
    }

    /** Chooses which blocks the config JSON holds (see ALL_CONFIG_BLOCKS); takes effect on the next request. */
    public void setConfigBlocks(Set<String> blocks) {
        for (String b : blocks) {
            if (!ALL_CONFIG_BLOCKS.contains(b)) throw new IllegalArgumentException("unknown config block " + b);
        }
        configBlocks = Collections.unmodifiableSet(new LinkedHashSet<>(blocks));
    }

    public Set<String> getConfigBlocks() {
        return configBlocks;
    }

    /** The package the config's player.pluginIds names (install it to turn VK mode on). */
    public String getPluginIds() {
        synchronized (data) {
            return data.config.optJSONObject("player").optString("pluginIds");
        }
    }

    /** The id of the user who signs in (the data's signedInLogin). */
    public long getSignedInUserId() {
        return data.userByLogin(data.signedInLogin).id;
    }

    public String getSignedInLogin() {
        return data.signedInLogin;
    }

    public String getSignedInPassword() {
        return data.userByLogin(data.signedInLogin).password;
    }

    /**
     * Signs in as the OAuth form does and returns what the app stores after it:
     * access_token, user_id and cookies (the Cookie header value, "remixsid=...; remixlhk=...").
     * Null when the login or password is wrong.
     */
    public Map<String, String> signIn(String login, String password) {
        User u = data.checkLogin(login, password);
        if (u == null) return null;
        String[] s = data.signIn(u);
        Map<String, String> out = new LinkedHashMap<>();
        out.put("access_token", s[0]);
        out.put("user_id", String.valueOf(u.id));
        out.put("cookies", "remixsid=" + s[1] + "; remixlhk=" + s[2]);
        return out;
    }

    /** Makes every web session (remixsid) invalid; al_im.php with the long-term cookie issues new ones. */
    public void expireWebSessions() {
        data.expireWebSessions();
    }

    /** Keys ("owner_id") of the audios in an owner's music list, newest first. */
    public List<String> getMusic(long ownerId) {
        synchronized (data) {
            List<String> out = new ArrayList<>();
            for (AudioItem a : data.ownerAudios(String.valueOf(ownerId))) out.add(a.key());
            return out;
        }
    }

    /** "artist - title" of the audios in an owner's music list, newest first. */
    public List<String> getMusicTitles(long ownerId) {
        synchronized (data) {
            List<String> out = new ArrayList<>();
            for (AudioItem a : data.ownerAudios(String.valueOf(ownerId))) out.add(a.track.artistLine + " - " + a.track.title);
            return out;
        }
    }

    /** Titles of an owner's playlists as listed (own newest first, then followed ones). */
    public List<String> getPlaylistTitles(long ownerId) {
        synchronized (data) {
            List<String> out = new ArrayList<>();
            for (Playlist p : data.ownerPlaylists(ownerId)) out.add(p.title);
            return out;
        }
    }

    /** Keys ("owner_id") of the audios in a playlist or album, or null when there is none. */
    public List<String> getPlaylistAudios(long ownerId, int playlistId) {
        synchronized (data) {
            Playlist p = data.playlistOrAlbum(ownerId, playlistId);
            if (p == null) return null;
            List<String> out = new ArrayList<>();
            for (AudioItem a : p.items) out.add(a.key());
            return out;
        }
    }

    public boolean isFollowing(long userId, long ownerId, int playlistId) {
        synchronized (data) {
            Playlist p = data.playlistOrAlbum(ownerId, playlistId);
            return p != null && p.followers.contains(userId);
        }
    }

    /** Votes per answer id of the poll. */
    public Map<Integer, Integer> getPollVotes() {
        synchronized (data) {
            Map<Integer, Integer> out = new LinkedHashMap<>();
            for (Answer a : data.poll.answers) out.put(a.id, a.votes);
            return out;
        }
    }

    public long getPollOwnerId() {
        return data.poll.ownerId;
    }

    public int getPollId() {
        return data.poll.id;
    }

    /** Every polls.addVote call: user_id, owner_id, poll_id, answer_ids, result (counted, already_voted, poll_not_found). */
    public List<Map<String, String>> getVoteAttempts() {
        synchronized (data) {
            return new ArrayList<>(data.voteAttempts);
        }
    }

    /** Every pay-server request in order: path ("check", "pay", "paid") plus the form fields. */
    public List<Map<String, String>> getPayRequests() {
        synchronized (data) {
            return new ArrayList<>(data.payRequests);
        }
    }

    /** User ids signed in so far, in order. */
    public List<String> getSignIns() {
        synchronized (data) {
            return new ArrayList<>(data.signIns);
        }
    }

    /** "METHOD /path[ act=...]" of every request served, in order. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ================================================================== request plumbing

    private static final class Req {
        HttpExchange ex;
        String method, host, path, base;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, String> cookies = new LinkedHashMap<>();

        String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        String param(String name, String def) {
            String v = param(name);
            return v == null ? def : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String rawPath = ex.getRequestURI().getRawPath();
            if (rawPath == null) rawPath = "/";
            String p = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
            int slash = p.indexOf('/');
            r.host = decode(slash < 0 ? p : p.substring(0, slash)).toLowerCase(Locale.ROOT);
            r.path = slash < 0 ? "" : decode(p.substring(slash + 1));
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = readAll(ex.getRequestBody());
            String ct = r.header("Content-Type");
            if (body.length > 0 && (ct == null || ct.toLowerCase(Locale.ROOT).contains("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.form);
            }
            String cookie = r.header("Cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) r.cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
            String hostHeader = r.header("Host");
            r.base = hostHeader != null && !hostHeader.isEmpty() ? "http://" + hostHeader : base;
            String act = r.param("act");
            synchronized (requestLog) {
                if (requestLog.size() > 5000) requestLog.remove(0);
                requestLog.add(r.method + " " + rawPath + (act != null ? " act=" + act : ""));
            }
            route(r);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", ("stand-in error: " + t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException, JSONException {
        switch (r.host) {
            case "vk.com":
            case "m.vk.com":
                routeVk(r);
                return;
            case "api.vk.com":
                if (r.path.startsWith("method/")) {
                    sendJson(r, 200, api(r, r.path.substring("method/".length())).toString());
                } else {
                    notFound(r);
                }
                return;
            case "oauth.vk.com":
                routeOauth(r);
                return;
            case "config.example":
                sendJson(r, 200, config(r).toString());
                return;
            case "pay.example":
                pay(r);
                return;
            case "files":
                files(r);
                return;
            default:
                notFound(r);
        }
    }

    private void routeVk(Req r) throws IOException, JSONException {
        String path = r.path;
        if (path.equals("al_audio.php")) {
            alAudio(r);
        } else if (path.startsWith("artist/")) {
            artistPage(r, path.substring("artist/".length()));
        } else if (path.startsWith("audios")) {
            audiosPage(r, path.substring("audios".length()));
        } else if (path.equals("audio")) {
            similarPage(r);
        } else if (path.equals("al_im.php")) {
            alIm(r);
        } else if (path.isEmpty() || path.equals("feed")) {
            rootPage(r);
        } else if (path.equals("login")) {
            sendHtml(r, 200, loggedOutPage());
        } else {
            notFound(r);
        }
    }

    // ================================================================== vk.com/al_audio.php

    private static final int OK = 0;

    private String payload(int status, JSONArray parts) throws JSONException {
        return "<!--" + new JSONObject().put("payload", new JSONArray().put(status).put(parts)).toString();
    }

    private String failure(int status) throws JSONException {
        return payload(status, new JSONArray().put(false));
    }

    private void alAudio(Req r) throws IOException, JSONException {
        Long me = data.userOfCookies(r.cookies);
        if (me == null) {
            // A browser without a valid session gets the sign-in page, not JSON.
            sendHtml(r, 200, loggedOutPage());
            return;
        }
        Ctx c = new Ctx(r.base, me);
        String act = r.param("act", "");
        String out;
        switch (act) {
            case "":
                if (r.param("__query") != null) {
                    sendHtml(r, 200, albumPage(c, r.param("__query")));
                    return;
                }
                out = failure(8);
                break;
            case "load_catalog_section":
                out = catalogSection(c, r.param("section_id", ""), r.param("start_from", ""));
                break;
            case "load_section":
                out = loadSection(c, r);
                break;
            case "section":
                out = "search".equals(r.param("section", "search")) ? search(c, r.param("q", "")) : failure(8);
                break;
            case "save_playlist":
                out = savePlaylist(c, r);
                break;
            case "delete_playlist":
                out = deletePlaylist(c, r);
                break;
            case "follow_playlist":
                out = followPlaylist(c, r);
                break;
            case "more_playlists_add":
                out = morePlaylistsAdd(c, r);
                break;
            case "save_audio_in_playlists":
                out = saveAudioInPlaylists(c, r);
                break;
            case "delete_audio":
                out = deleteAudio(c, r);
                break;
            default:
                out = failure(8);
        }
        sendText(r, 200, "application/json; charset=utf-8", out);
    }

    /** What one request needs to render: the base URL the client used and the signed-in user. */
    private static final class Ctx {
        final String base;
        final long me;

        Ctx(String base, long me) {
            this.base = base;
            this.me = me;
        }
    }

    // ----------------------------------------------------------------- catalog sections

    private static int cursor(String startFrom) {
        if (startFrom == null || !startFrom.startsWith("n")) return 0;
        try {
            return Math.max(0, Integer.parseInt(startFrom.substring(1)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static <T> List<T> page(List<T> list, int offset, int size) {
        if (offset >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(offset, Math.min(list.size(), offset + size)));
    }

    private static String next(int total, int offset, int size) {
        return offset + size < total ? "n" + (offset + size) : "";
    }

    private int pageSize() {
        return data.catalog.optInt("pageSize", 10);
    }

    private int playlistPageSize() {
        return data.catalog.optInt("playlistPageSize", 6);
    }

    private String catalogSection(Ctx c, String sectionId, String startFrom) throws JSONException {
        synchronized (data) {
            int offset = cursor(startFrom);
            if (sectionId.equals(data.exploreId)) {
                JSONObject explore = data.catalog.getJSONObject("explore");
                if (startFrom == null || startFrom.isEmpty()) {
                    // first page: the recommended tracks; their nextFrom leads to the blocks
                    List<AudioItem> recs = data.recommendations(c.me, explore.optInt("size", 10));
                    JSONObject pl = new JSONObject().put("id", sectionId).put("title", explore.getString("title"))
                            .put("hasMore", false).put("list", tuples(c, recs));
                    JSONObject sec = new JSONObject().put("playlist", pl).put("nextFrom", data.blocks.isEmpty() ? "" : "n0");
                    return payload(OK, new JSONArray().put(new JSONArray().put(headerHtml(explore.getString("title"), false))).put(sec));
                }
                int per = data.catalog.optInt("blocksPerPage", 2);
                JSONArray html = new JSONArray();
                for (Block b : page(data.blocks, offset, per)) html.put(blockHtml(c, b));
                return payload(OK, new JSONArray().put(html)
                        .put(new JSONObject().put("nextFrom", next(data.blocks.size(), offset, per))));
            }
            if (sectionId.equals(data.dailyId)) {
                JSONObject daily = data.catalog.getJSONObject("daily");
                return audioSection(c, sectionId, daily.getString("title"),
                        data.dailyMix(c.me, daily.optInt("size", 24)), offset);
            }
            Block b = data.block(sectionId);
            if (b != null) {
                switch (b.kind) {
                    case "audios":
                        return audioSection(c, sectionId, b.title, blockAudios(c, b), offset);
                    case "playlists":
                        return playlistSection(c, sectionId, b.title, blockPlaylists(b), offset);
                    case "artists":
                        return artistSection(c, sectionId, b.title, data.popularArtists(), offset);
                    default:
                        return failure(8);
                }
            }
            if (sectionId.startsWith("similar_")) {
                AudioItem a = data.audio(sectionId.substring("similar_".length()));
                if (a == null) return failure(8);
                return audioSection(c, sectionId, "Похожие на «" + a.track.title + "»", data.similarTo(a), offset);
            }
            if (sectionId.startsWith("artist_top_")) {
                Artist a = data.artistOf(sectionId.substring("artist_top_".length()));
                if (a == null) return failure(8);
                return audioSection(c, sectionId, "Популярные треки", data.artistTracks(a), offset);
            }
            if (sectionId.startsWith("artist_albums_")) {
                Artist a = data.artistOf(sectionId.substring("artist_albums_".length()));
                if (a == null) return failure(8);
                return playlistSection(c, sectionId, "Альбомы", data.artistAlbums(a), offset);
            }
            if (sectionId.startsWith("artist_similar_")) {
                Artist a = data.artistOf(sectionId.substring("artist_similar_".length()));
                if (a == null) return failure(8);
                return artistSection(c, sectionId, "Похожие исполнители", data.similarArtists(a), offset);
            }
            if (sectionId.startsWith("playlists_") || sectionId.startsWith("my_playlists_")) {
                Long owner = parseLong(sectionId.substring(sectionId.lastIndexOf('_') + 1));
                if (owner == null) return failure(8);
                return playlistSection(c, sectionId, "Плейлисты", data.ownerPlaylists(owner), offset);
            }
            if (sectionId.startsWith("music_")) {
                String owner = sectionId.substring("music_".length());
                if (!data.knownOwner(owner)) return failure(8);
                return audioSection(c, sectionId, "Музыка " + data.ownerName(Long.parseLong(owner)), data.ownerAudios(owner), offset);
            }
            return failure(8);
        }
    }

    private List<AudioItem> blockAudios(Ctx c, Block b) {
        switch (b.source) {
            case "newest":
                return data.newest();
            case "chart":
                return data.chart();
            case "friends":
                return data.friendsListen(c.me);
            default:
                return new ArrayList<>();
        }
    }

    private List<Playlist> blockPlaylists(Block b) {
        if (b.source.equals("albums")) return data.newAlbums();
        if (b.source.startsWith("owner:")) {
            long owner = Long.parseLong(b.source.substring("owner:".length()));
            List<Playlist> out = new ArrayList<>();
            for (Playlist p : data.ownerPlaylists(owner)) if (p.ownerId == owner) out.add(p);
            return out;
        }
        return new ArrayList<>();
    }

    private String audioSection(Ctx c, String id, String title, List<AudioItem> list, int offset) throws JSONException {
        int size = pageSize();
        String next = next(list.size(), offset, size);
        JSONObject pl = new JSONObject().put("id", id).put("title", escHtml(title)).put("hasMore", !next.isEmpty())
                .put("list", tuples(c, page(list, offset, size)));
        return payload(OK, new JSONArray().put(new JSONArray().put(headerHtml(title, false)))
                .put(new JSONObject().put("playlist", pl).put("nextFrom", next)));
    }

    private String playlistSection(Ctx c, String id, String title, List<Playlist> list, int offset) throws JSONException {
        int size = playlistPageSize();
        JSONArray items = new JSONArray();
        for (Playlist p : page(list, offset, size)) items.put(playlistJson(c, p));
        return payload(OK, new JSONArray().put(new JSONArray().put(headerHtml(title, false)))
                .put(new JSONObject().put("nextFrom", next(list.size(), offset, size)).put("playlists", items)));
    }

    private String artistSection(Ctx c, String id, String title, List<Artist> list, int offset) throws JSONException {
        int size = playlistPageSize();
        String next = next(list.size(), offset, size);
        return payload(OK, new JSONArray().put(new JSONArray().put(artistsBlockHtml(c, id, title, page(list, offset, size), next)))
                .put(new JSONObject().put("nextFrom", next)));
    }

    // ----------------------------------------------------------------- load_section

    private String loadSection(Ctx c, Req r) throws JSONException {
        synchronized (data) {
            String owner = r.param("owner_id", "");
            String playlistId = r.param("playlist_id", "-1");
            if (playlistId.equals("-1")) {
                if (!data.knownOwner(owner)) return failure(8);
                List<AudioItem> list = data.ownerAudios(owner);
                Artist artist = data.artistOf(owner);
                String name = artist != null ? artist.name : data.ownerName(Long.parseLong(owner));
                JSONObject o = new JSONObject()
                        .put("type", "playlist").put("id", -1).put("ownerId", artist != null ? artist.ownerId : Long.parseLong(owner))
                        .put("title", escHtml(artist != null ? name : "Музыка " + name))
                        .put("authorName", escHtml(name)).put("coverUrl", "")
                        .put("accessHash", "").put("followHash", "").put("editHash", "").put("isFollowed", false)
                        .put("totalCount", list.size()).put("lastUpdated", System.currentTimeMillis() / 1000)
                        .put("list", tuples(c, list));
                return payload(OK, new JSONArray().put(o));
            }
            Long ownerId = parseLong(owner);
            Long pid = parseLong(playlistId);
            if (ownerId == null || pid == null) return failure(8);
            Playlist p = data.playlistOrAlbum(ownerId, pid);
            if (p == null) return failure(8);
            String hash = r.param("access_hash", "");
            if (!hash.isEmpty() && p.ownerId != c.me && !hash.equals(StandInData.playlistAccessHash(p))) {
                return failure(8); // wrong access key
            }
            JSONObject o = playlistJson(c, p).put("list", tuples(c, p.items));
            return payload(OK, new JSONArray().put(o));
        }
    }

    // ----------------------------------------------------------------- search

    private String search(Ctx c, String q) throws JSONException {
        synchronized (data) {
            List<Playlist> pls = data.searchPlaylists(q);
            StringBuilder html = new StringBuilder();
            html.append("<div class=\"CatalogBlock CatalogBlock__search_global_albums\" data-id=\"search_albums\">")
                    .append("<div class=\"CatalogBlock__header\"><h2 class=\"CatalogSearchGlobalAlbumsHeader\">Альбомы и плейлисты</h2></div>");
            int size = playlistPageSize();
            html.append("<div class=\"CatalogBlock__layout--slider\" data-next=\"").append(next(pls.size(), 0, size)).append("\">");
            for (Playlist p : page(pls, 0, size)) html.append(playlistItemHtml(c, p));
            html.append("</div></div>");
            List<AudioItem> audios = data.searchAudios(q);
            int max = 3 * pageSize();
            JSONObject pl = new JSONObject().put("id", "search").put("title", "Треки")
                    .put("hasMore", audios.size() > max).put("list", tuples(c, page(audios, 0, max)));
            return payload(OK, new JSONArray().put(html.toString()).put(new JSONObject().put("playlist", pl).put("nextFrom", "")));
        }
    }

    // ----------------------------------------------------------------- changes

    /** "owner_id_hash" items of save_playlist; an item whose hash is not the audio's is left out. */
    private List<AudioItem> parseAudioList(String audios) {
        List<AudioItem> out = new ArrayList<>();
        if (audios == null || audios.trim().isEmpty()) return out;
        for (String item : audios.split(",")) {
            String[] parts = item.trim().split("_");
            if (parts.length < 2) continue;
            Long owner = parseLong(parts[0]);
            Long id = parseLong(parts[1]);
            if (owner == null || id == null) continue;
            AudioItem a = data.audio(owner, id);
            String hash = parts.length > 2 ? parts[2] : "";
            if (a != null && hash.equals(StandInData.accessHash(a)) && !out.contains(a)) out.add(a);
        }
        return out;
    }

    private String savePlaylist(Ctx c, Req r) throws JSONException {
        synchronized (data) {
            if (!String.valueOf(c.me).equals(r.param("owner_id", ""))) return failure(2);
            String hash = r.param("hash", "");
            String title = r.param("title", "").trim();
            List<AudioItem> items = parseAudioList(r.param("Audios"));
            String pid = r.param("playlist_id", "0");
            Playlist p;
            if (pid.equals("0")) {
                if (!hash.equals(StandInData.newPlaylistHash(c.me)) || title.isEmpty()) return failure(2);
                p = data.createPlaylist(c.me, title, r.param("description", ""), items);
            } else {
                Long id = parseLong(pid);
                p = id == null ? null : data.playlists.get(c.me + "_" + id);
                if (p == null || p.deleted || !hash.equals(StandInData.editHash(p))) return failure(2);
                data.editPlaylist(p, title, items);
            }
            return payload(OK, new JSONArray().put(playlistJson(c, p)));
        }
    }

    private String deletePlaylist(Ctx c, Req r) throws JSONException {
        synchronized (data) {
            Long owner = parseLong(r.param("playlist_owner_id", ""));
            Long id = parseLong(r.param("playlist_id", ""));
            if (owner == null || id == null || owner != c.me) return failure(2);
            Playlist p = data.playlists.get(owner + "_" + id);
            if (p == null || p.deleted || !r.param("hash", "").equals(StandInData.editHash(p))) return failure(2);
            data.deletePlaylist(p);
            return payload(OK, new JSONArray().put(true));
        }
    }

    private String followPlaylist(Ctx c, Req r) throws JSONException {
        synchronized (data) {
            Long owner = parseLong(r.param("playlist_owner_id", ""));
            Long id = parseLong(r.param("playlist_id", ""));
            Playlist p = owner == null || id == null ? null : data.playlistOrAlbum(owner, id);
            if (p == null || p.ownerId == c.me || !r.param("hash", "").equals(StandInData.followHash(c.me, p))) return failure(2);
            boolean following = data.toggleFollow(c.me, p);
            return payload(OK, new JSONArray().put(following));
        }
    }

    private String morePlaylistsAdd(Ctx c, Req r) throws JSONException {
        synchronized (data) {
            if (!String.valueOf(c.me).equals(r.param("owner_id", ""))) return failure(2);
            Long aOwner = parseLong(r.param("audio_owner_id", ""));
            Long aId = parseLong(r.param("audio_id", ""));
            AudioItem audio = aOwner == null || aId == null ? null : data.audio(aOwner, aId);
            if (audio == null) return failure(8);
            List<Playlist> list = data.editablePlaylists(c.me);
            StringBuilder ids = new StringBuilder("[");
            StringBuilder html = new StringBuilder("<div class=\"audio_add_to_playlist_list\">");
            for (int i = 0; i < list.size(); i++) {
                Playlist p = list.get(i);
                if (i > 0) ids.append(',');
                ids.append('[').append(p.ownerId).append(',').append(p.id).append(",\"")
                        .append(jsEscape(p.title)).append("\",").append(p.items.size()).append(']');
                boolean has = false;
                for (AudioItem a : p.items) has |= a.track == audio.track;
                html.append("<div class=\"audio_pl_add_item").append(has ? " audio_pl_add_item--added" : "")
                        .append("\" data-id=\"").append(p.id).append("\">").append(escHtml(p.title)).append("</div>");
            }
            ids.append(']');
            html.append("</div>");
            String script = "AudioUtils.showAudioPlaylistsAddBox(" + ids + ", '" + StandInData.addToPlaylistHash(c.me) + "')";
            return payload(OK, new JSONArray().put(html.toString()).put(audio.key()).put(script));
        }
    }

    private String saveAudioInPlaylists(Ctx c, Req r) throws JSONException {
        synchronized (data) {
            if (!String.valueOf(c.me).equals(r.param("owner_id", ""))
                    || !r.param("hash", "").equals(StandInData.addToPlaylistHash(c.me))) return failure(2);
            Long aOwner = parseLong(r.param("audio_owner_id", ""));
            Long aId = parseLong(r.param("audio_id", ""));
            AudioItem audio = aOwner == null || aId == null ? null : data.audio(aOwner, aId);
            if (audio == null) return failure(8);
            JSONArray added = new JSONArray();
            for (String s : r.param("add_pl_ids", "").split(",")) {
                Long id = parseLong(s.trim());
                Playlist p = id == null ? null : data.playlists.get(c.me + "_" + id);
                if (p != null && !p.deleted && data.addToPlaylist(p, audio)) added.put(p.id);
            }
            return payload(OK, new JSONArray().put(added));
        }
    }

    private String deleteAudio(Ctx c, Req r) throws JSONException {
        synchronized (data) {
            Long owner = parseLong(r.param("oid", ""));
            Long id = parseLong(r.param("aid", ""));
            if (owner == null || id == null || owner != c.me) return failure(2);
            AudioItem a = data.audio(owner, id);
            if (a == null || !r.param("hash", "").equals(StandInData.accessHash(a))) return failure(2);
            if (!data.removeFromMusic(owner, a)) return failure(1);
            return payload(OK, new JSONArray().put(a.key()));
        }
    }

    // ----------------------------------------------------------------- the album page (al=-1)

    private String albumPage(Ctx c, String query) throws JSONException {
        synchronized (data) {
            // music/album/<owner>_<id>[_<hash>] or music/playlist/<owner>_<id>[_<hash>]
            String q = query.startsWith("/") ? query.substring(1) : query;
            String tail = q.substring(q.lastIndexOf('/') + 1);
            String[] parts = tail.split("_");
            Playlist p = null;
            if (parts.length >= 2 && (q.startsWith("music/album/") || q.startsWith("music/playlist/"))) {
                Long owner = parseLong(parts[0]);
                Long id = parseLong(parts[1]);
                if (owner != null && id != null) p = data.playlistOrAlbum(owner, id);
                if (p != null && parts.length > 2 && p.ownerId != c.me && !parts[2].equals(StandInData.playlistAccessHash(p))) p = null;
            }
            StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
            if (p == null) {
                sb.append("Плейлист не найден</title></head><body><div id=\"content\"><div class=\"message_page\">")
                        .append("Плейлист не найден или удалён.</div></div></body></html>");
                return sb.toString();
            }
            JSONObject o = playlistJson(c, p).put("list", tuples(c, p.items));
            sb.append(escHtml(p.title)).append("</title></head><body><div id=\"content\">")
                    .append("<div class=\"AudioPlaylistSnippet\"><div class=\"AudioPlaylistSnippet__title\">").append(escHtml(p.title))
                    .append("</div><div class=\"AudioPlaylistSnippet__author\">").append(authorHtml(p)).append("</div></div></div>\n")
                    .append("<script>\nvar cur = window.cur || {};\ncur.audioPlaylist = new PlayList('pl").append(p.key()).append("', ")
                    .append(compactJson(o)).append(");\n</script></body></html>");
            return sb.toString();
        }
    }

    /**
     * JSON written for a script that the app reads with plain string replacements: no ", " and
     * no ");" anywhere, so every string escapes its punctuation as \\uXXXX.
     */
    private static String compactJson(Object v) throws JSONException {
        StringBuilder sb = new StringBuilder();
        compactJson(sb, v);
        return sb.toString();
    }

    private static void compactJson(StringBuilder sb, Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            sb.append('{');
            boolean first = true;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!first) sb.append(',');
                first = false;
                compactString(sb, k);
                sb.append(':');
                compactJson(sb, o.get(k));
            }
            sb.append('}');
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            sb.append('[');
            for (int i = 0; i < a.length(); i++) {
                if (i > 0) sb.append(',');
                compactJson(sb, a.get(i));
            }
            sb.append(']');
        } else if (v instanceof String) {
            compactString(sb, (String) v);
        } else if (v == null || v == JSONObject.NULL) {
            sb.append("null");
        } else {
            sb.append(v);
        }
    }

    private static void compactString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isLetterOrDigit(ch) || " .:/_-?=%+#@!*~".indexOf(ch) >= 0) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        sb.append('"');
    }

    // ================================================================== JSON pieces

    private String coverUrl(Ctx c, String key) {
        return c.base + "/files/cover/" + key + ".png";
    }

    private String playlistCover(Ctx c, Playlist p) {
        return coverUrl(c, (p.album ? "al" : "pl") + p.key());
    }

    /** The audio tuple the app's parser reads (ids, title, artist, duration, hashes, covers, artists, album). */
    private JSONArray tuple(Ctx c, AudioItem a) throws JSONException {
        StandInData.Track t = a.track;
        JSONArray mainArtists = new JSONArray();
        for (Artist x : t.artists) mainArtists.put(new JSONObject().put("id", x.id).put("name", escHtml(x.name)));
        String covers = "";
        JSONArray album = new JSONArray();
        if (t.album != null) {
            String cover = playlistCover(c, t.album);
            covers = cover + "?s=80," + cover + "?s=300";
            album.put(t.album.ownerId).put(t.album.id).put(StandInData.playlistAccessHash(t.album));
        }
        JSONObject extra = new JSONObject().put("duration", t.duration).put("content_id", a.key())
                .put("puid22", 14).put("account_age_type", 3).put("_SITEID", 276).put("vk_id", c.me);
        return new JSONArray()
                .put(a.id).put(a.ownerId).put("").put(escHtml(t.title)).put(escHtml(t.artistLine)).put(t.duration)
                .put(0).put(0).put("").put(new JSONArray()).put(t.blocked ? 0 : 18).put(0).put(new JSONArray())
                .put(StandInData.audioHashes(a)).put(covers).put(extra).put("")
                .put(mainArtists).put(new JSONArray()).put(album)
                .put(StandInMedia.hex(12, "track", a.key()));
    }

    private JSONArray tuples(Ctx c, List<AudioItem> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (AudioItem a : list) out.put(tuple(c, a));
        return out;
    }

    private String authorHtml(Playlist p) {
        if (p.album) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < p.artists.size(); i++) {
                Artist a = p.artists.get(i);
                if (i > 0) sb.append(" &amp; ");
                sb.append("<a class=\"audio_pl_snippet__artist_link\" href=\"/artist/").append(a.id).append("\">")
                        .append(escHtml(a.name)).append("</a>");
            }
            return sb.toString();
        }
        return escHtml(data.ownerName(p.ownerId));
    }

    /** A playlist or album as the app's playlist parser reads it, for the viewer. */
    private JSONObject playlistJson(Ctx c, Playlist p) throws JSONException {
        return new JSONObject()
                .put("id", p.id).put("type", p.album ? "album" : "playlist").put("ownerId", p.ownerId)
                .put("accessHash", StandInData.playlistAccessHash(p))
                .put("followHash", p.ownerId == c.me ? "" : StandInData.followHash(c.me, p))
                .put("editHash", p.ownerId == c.me && !p.album ? StandInData.editHash(p) : "")
                .put("isFollowed", p.followers.contains(c.me))
                .put("totalCount", p.items.size())
                .put("title", escHtml(p.title)).put("description", escHtml(p.description == null ? "" : p.description))
                .put("authorName", authorHtml(p)).put("coverUrl", playlistCover(c, p))
                .put("lastUpdated", p.updated).put("year", p.album ? p.year : 0);
    }

    // ================================================================== HTML pieces

    private static String headerHtml(String title, boolean friends) {
        return "<div class=\"CatalogBlock__header\"><h2 class=\"CatalogBlock__title"
                + (friends ? " CatalogRecomsFriendsHeader" : "") + "\">" + escHtml(title) + "</h2></div>";
    }

    private String audioRowHtml(Ctx c, AudioItem a) throws JSONException {
        StandInData.Track t = a.track;
        return "<div class=\"audio_row audio_row_with_cover _audio_row" + (t.blocked ? " audio_claimed" : "")
                + "\" data-full-id=\"" + a.key() + "\" data-audio=\"" + escHtml(tuple(c, a).toString()) + "\">"
                + "<div class=\"audio_row__inner\"><div class=\"audio_row__cover\"></div>"
                + "<div class=\"audio_row__title\"><span class=\"audio_row__title_inner\">" + escHtml(t.title) + "</span></div>"
                + "<div class=\"audio_row__performers\">" + escHtml(t.artistLine) + "</div>"
                + "<div class=\"audio_row__duration\">" + (t.duration / 60) + ":" + String.format("%02d", t.duration % 60) + "</div>"
                + "</div></div>";
    }

    private String playlistItemHtml(Ctx c, Playlist p) {
        String href = "/music/" + (p.album ? "album" : "playlist") + "/" + p.key() + "_" + StandInData.playlistAccessHash(p);
        String author = p.album ? authorHtml(p)
                : "<a class=\"audio_pl_snippet__artist_link\" href=\"/audios" + p.ownerId + "\">" + escHtml(data.ownerName(p.ownerId)) + "</a>";
        return "<div class=\"audio_pl_item2\" data-id=\"" + p.key() + "\">"
                + "<a class=\"audio_pl__cover\" href=\"" + href + "\" style=\"background-image: url('" + playlistCover(c, p) + "');\"></a>"
                + "<div class=\"audio_pl__stats\"><div class=\"audio_pl__stats_count\">" + p.items.size() + "</div></div>"
                + "<div class=\"audio_pl_snippet\"><a class=\"audio_item__title\" href=\"" + href + "\">" + escHtml(p.title) + "</a>"
                + "<div class=\"audio_pl_snippet__info\">" + author + (p.album ? " · " + p.year : "") + "</div></div>"
                + "</div>";
    }

    private String artistItemHtml(Ctx c, Artist a) {
        return "<div class=\"audio_owner_item\" data-id=\"" + a.ownerId + "\">"
                + "<div class=\"audio_owner_item__img\" style=\"background-image: url(" + coverUrl(c, "ar" + a.id) + ")\"></div>"
                + "<div class=\"audio_owner_item__play\" onclick=\"playPlaylist(" + a.ownerId + ", -1, this)\"></div>"
                + "<a class=\"audio_owner_item__link\" href=\"/artist/" + a.id + "\"><div class=\"audio_item__title\">" + escHtml(a.name) + "</div></a>"
                + "<div class=\"audio_owner_item__subtitle\">" + escHtml(a.genre) + "</div>"
                + "</div>";
    }

    private String audiosBlockHtml(Ctx c, String id, String title, List<AudioItem> list, int shown, boolean friends,
                                   String playButton) throws JSONException {
        StringBuilder sb = new StringBuilder("<div class=\"CatalogBlock CatalogBlock--divided\">");
        if (playButton != null) sb.append(playButton);
        sb.append(headerHtml(title, friends));
        sb.append("<div class=\"CatalogBlock__content CatalogBlock__layout--list\" data-id=\"").append(escHtml(id))
                .append("\" data-next=\"").append(next(list.size(), 0, shown)).append("\" data-type=\"music_audios\">");
        for (AudioItem a : page(list, 0, shown)) sb.append(audioRowHtml(c, a));
        sb.append("</div></div>");
        return sb.toString();
    }

    private String playlistsBlockHtml(Ctx c, String id, String title, List<Playlist> list, int shown) {
        StringBuilder sb = new StringBuilder("<div class=\"CatalogBlock CatalogBlock--divided\">");
        sb.append(headerHtml(title, false));
        sb.append("<div class=\"CatalogBlock__content CatalogBlock__layout--slider\" data-id=\"").append(escHtml(id))
                .append("\" data-next=\"").append(next(list.size(), 0, shown)).append("\" data-type=\"music_playlists\">");
        for (Playlist p : page(list, 0, shown)) sb.append(playlistItemHtml(c, p));
        sb.append("</div></div>");
        return sb.toString();
    }

    private String artistsBlockHtml(Ctx c, String id, String title, List<Artist> list, String nextFrom) {
        StringBuilder sb = new StringBuilder("<div class=\"CatalogBlock CatalogBlock--divided\">");
        sb.append(headerHtml(title, false));
        sb.append("<div class=\"CatalogBlock__content CatalogBlock__layout--slider\" data-id=\"").append(escHtml(id))
                .append("\" data-next=\"").append(nextFrom).append("\" data-type=\"music_owners\">");
        for (Artist a : list) sb.append(artistItemHtml(c, a));
        sb.append("</div></div>");
        return sb.toString();
    }

    private String blockHtml(Ctx c, Block b) throws JSONException {
        int shown = data.catalog.optInt("blockItems", 6);
        switch (b.kind) {
            case "audios":
                return audiosBlockHtml(c, b.id, b.title, blockAudios(c, b), shown, b.friendsHeader, null);
            case "playlists":
                return playlistsBlockHtml(c, b.id, b.title, blockPlaylists(b), shown);
            case "artists": {
                List<Artist> list = data.popularArtists();
                return artistsBlockHtml(c, b.id, b.title, page(list, 0, shown), next(list.size(), 0, shown));
            }
            default:
                return headerHtml(b.title, false);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"ru\"><head><meta charset=\"utf-8\"><title>" + escHtml(title)
                + "</title></head>\n<body>" + body + "</body></html>\n";
    }

    private static String loggedOutPage() {
        return page("Вход | ВКонтакте",
                "<div id=\"index_login\" class=\"index_login\"><h1>Добро пожаловать</h1>"
                        + "<form action=\"/login\" method=\"post\" id=\"index_login_form\">"
                        + "<input type=\"text\" name=\"email\" placeholder=\"Телефон или email\">"
                        + "<input type=\"password\" name=\"pass\" placeholder=\"Пароль\">"
                        + "<button type=\"submit\">Войти</button></form>"
                        + "<p>Чтобы продолжить, войдите на сайт.</p></div>");
    }

    // ================================================================== vk.com pages

    private void rootPage(Req r) throws IOException {
        Long me = data.userOfCookies(r.cookies);
        if (me == null) {
            sendHtml(r, 200, loggedOutPage());
            return;
        }
        String name = data.ownerName(me);
        sendHtml(r, 200, page("Новости", "<div id=\"page_header\"><a class=\"top_profile_link\" href=\"/id" + me + "\">"
                + escHtml(name) + "</a></div><div id=\"content\"><h1>Новости</h1><a href=\"/audios" + me + "\">Музыка</a></div>"));
    }

    private void artistPage(Req r, String id) throws IOException, JSONException {
        String ua = r.header("User-Agent");
        if (ua == null || !ua.contains("Mozilla/")) {
            // the catalogue pages are built for desktop browsers
            sendHtml(r, 200, page("Браузер не поддерживается",
                    "<div class=\"message_page\">Обновите браузер, чтобы открыть эту страницу.</div>"));
            return;
        }
        synchronized (data) {
            Artist a = data.artistOf(id);
            if (a == null) {
                sendHtml(r, 404, page("Страница не найдена", "<div class=\"message_page\">Исполнитель не найден.</div>"));
                return;
            }
            Long me = data.userOfCookies(r.cookies);
            Ctx c = new Ctx(r.base, me == null ? 0 : me);
            String topId = "artist_top_" + a.id;
            String head = "<div class=\"MusicAuthor_block\">"
                    + "<div class=\"MusicAuthor_block__cover\" style=\"background-image: url('" + coverUrl(c, "ar" + a.id) + "');\"></div>"
                    + "<h1 class=\"MusicAuthor_block__title\">" + escHtml(a.name) + "</h1>"
                    + "<div class=\"MusicAuthor_block__subtitle\">" + escHtml(a.genre) + "</div>"
                    + "<button class=\"MusicAuthor__playButton\" onclick=\"playBlockPlaylist('" + topId + "', this)\">Слушать</button>"
                    + "</div>";
            List<AudioItem> top = data.artistTracks(a);
            StringBuilder body = new StringBuilder("<div id=\"content\" class=\"MusicAuthor\">");
            body.append(audiosBlockHtml(c, topId, "Популярные треки", top, 5, false, head));
            List<Playlist> albums = data.artistAlbums(a);
            if (!albums.isEmpty()) body.append(playlistsBlockHtml(c, "artist_albums_" + a.id, "Альбомы", albums, 6));
            List<Artist> similar = data.similarArtists(a);
            if (!similar.isEmpty()) body.append(artistsBlockHtml(c, "artist_similar_" + a.id, "Похожие исполнители", page(similar, 0, 6), ""));
            body.append("</div>");
            sendHtml(r, 200, page(a.name + " | ВКонтакте", body.toString()));
        }
    }

    private void audiosPage(Req r, String ownerStr) throws IOException, JSONException {
        Long me = data.userOfCookies(r.cookies);
        if (me == null) {
            sendHtml(r, 200, loggedOutPage());
            return;
        }
        synchronized (data) {
            Long owner = parseLong(ownerStr);
            if (owner == null || !data.knownOwner(ownerStr)) {
                sendHtml(r, 404, page("Страница не найдена", "<div class=\"message_page\">Страница удалена либо ещё не создана.</div>"));
                return;
            }
            Ctx c = new Ctx(r.base, me);
            String section = r.query.getOrDefault("section", "all");
            String name = data.ownerName(owner);
            StringBuilder body = new StringBuilder("<div id=\"content\"><h1 class=\"page_name\">Музыка — ").append(escHtml(name)).append("</h1>");
            if (section.equals("playlists")) {
                body.append("<div class=\"CatalogBlock\">").append(headerHtml("Плейлисты", false))
                        .append("<div class=\"CatalogBlock__content CatalogBlock__layout--list\" data-id=\"playlists_").append(owner)
                        .append("\" data-type=\"music_playlists\">");
                for (Playlist p : page(data.ownerPlaylists(owner), 0, playlistPageSize())) body.append(playlistItemHtml(c, p));
                body.append("</div></div>");
            } else {
                if (owner.longValue() == me) {
                    JSONObject cur = new JSONObject().put("oid", me)
                            .put("newPlaylistHash", StandInData.newPlaylistHash(me))
                            .put("addToPlaylistHash", StandInData.addToPlaylistHash(me));
                    body.append("<script>var cur = window.cur || {}; cur.audioPage = ").append(cur.toString()).append(";</script>");
                }
                body.append("<div class=\"CatalogBlock CatalogBlock__my_playlists\" data-id=\"my_playlists_").append(owner).append("\">")
                        .append(headerHtml("Плейлисты", false)).append("<div class=\"CatalogBlock__content\" data-type=\"music_playlists\">");
                for (Playlist p : page(data.ownerPlaylists(owner), 0, playlistPageSize())) body.append(playlistItemHtml(c, p));
                body.append("</div></div>");
                List<AudioItem> list = data.ownerAudios(ownerStr);
                body.append("<div class=\"CatalogBlock CatalogBlock__music\">").append(headerHtml("Треки", false))
                        .append("<div class=\"CatalogBlock__content\" data-id=\"music_").append(owner).append("\" data-next=\"")
                        .append(next(list.size(), 0, pageSize())).append("\" data-type=\"music_audios\">");
                for (AudioItem a : page(list, 0, pageSize())) body.append(audioRowHtml(c, a));
                body.append("</div></div>");
            }
            body.append("</div>");
            sendHtml(r, 200, page("Музыка — " + name, body.toString()));
        }
    }

    private void similarPage(Req r) throws IOException, JSONException {
        Long me = data.userOfCookies(r.cookies);
        if (me == null) {
            sendHtml(r, 200, loggedOutPage());
            return;
        }
        synchronized (data) {
            Ctx c = new Ctx(r.base, me);
            String audioId = r.query.getOrDefault("audio_id", "");
            AudioItem a = data.audio(audioId);
            StringBuilder body = new StringBuilder("<div id=\"content\">");
            if (a == null) {
                body.append("<div class=\"message_page\">Аудиозапись не найдена.</div>");
            } else {
                body.append(audiosBlockHtml(c, "similar_" + a.key(), "Похожие на «" + a.track.title + "»",
                        data.similarTo(a), 6, false, null));
            }
            body.append("</div>");
            sendHtml(r, 200, page("Музыка", body.toString()));
        }
    }

    /** The cookie refresh: a valid long-term cookie gets a new remixsid and lands on ?setdomain=. */
    private void alIm(Req r) throws IOException {
        if (r.query.containsKey("setdomain")) {
            Long me = data.userOfCookies(r.cookies);
            if (me != null) {
                sendHtml(r, 200, page("Сообщения", "<div id=\"im_content\">Сообщения</div>"));
                return;
            }
        } else {
            String sid = data.refreshSession(r.cookies);
            if (sid != null) {
                Headers h = r.ex.getResponseHeaders();
                h.add("Set-Cookie", "remixsid=" + sid + "; Path=/; HttpOnly");
                redirect(r, r.base + "/vk.com/al_im.php?setdomain=vk.com&act=a_im");
                return;
            }
        }
        redirect(r, r.base + "/vk.com/login?u=2&to=YWxfaW0ucGhw");
    }

    // ================================================================== oauth.vk.com

    private void routeOauth(Req r) throws IOException {
        if (r.path.equals("blank.html")) {
            sendHtml(r, 200, page("OAuth Blank", "<b>Пожалуйста, не копируйте данные из адресной строки.</b>"));
            return;
        }
        if (!r.path.equals("authorize")) {
            notFound(r);
            return;
        }
        String blank = r.base + "/oauth.vk.com/blank.html";
        // The scope and display parameters are never read here. VK's OAuth grants the token the
        // rights named in scope and lays out its page by display.
        if (!data.oauthClientId.equals(r.param("client_id", ""))) {
            sendJson(r, 401, "{\"error\":\"invalid_client\",\"error_description\":\"client_id is incorrect\"}");
            return;
        }
        if (!"token".equals(r.param("response_type", "token")) || !r.param("redirect_uri", blank).contains("blank.html")) {
            sendJson(r, 400, "{\"error\":\"invalid_request\",\"error_description\":\"redirect_uri or response_type is incorrect\"}");
            return;
        }
        if (r.param("deny") != null) {
            redirect(r, blank + "#error=access_denied&error_reason=user_denied&error_description=User%20denied%20your%20request");
            return;
        }
        String login = r.form.containsKey("email") ? r.form.get("email") : r.param("login");
        if (login == null && r.method.equals("POST")) login = r.form.get("login");
        if (login == null) {
            sendHtml(r, 200, oauthForm(r));
            return;
        }
        String password = r.form.containsKey("pass") ? r.form.get("pass") : r.param("password", r.param("pass"));
        if (r.method.equals("POST") && password == null) password = "";
        User u = data.checkLogin(login, password);
        if (u == null) {
            redirect(r, blank + "#error=access_denied&error_reason=user_denied&error_description=Invalid%20login%20or%20password");
            return;
        }
        String[] s = data.signIn(u);
        Headers h = r.ex.getResponseHeaders();
        h.add("Set-Cookie", "remixsid=" + s[1] + "; Path=/; HttpOnly");
        h.add("Set-Cookie", "remixlhk=" + s[2] + "; Path=/; Max-Age=31536000; HttpOnly");
        h.add("Set-Cookie", "remixlang=0; Path=/; Max-Age=31536000");
        // expires_in is always 0 here, because scope is never read. VK gives 0 only to a token
        // that holds the offline right.
        redirect(r, blank + "#access_token=" + s[0] + "&expires_in=0&user_id=" + u.id);
    }

    private String oauthForm(Req r) {
        String q = r.ex.getRequestURI().getRawQuery();
        String action = "/oauth.vk.com/authorize" + (q == null ? "" : "?" + q);
        String deny = action + (q == null ? "?" : "&") + "deny=1";
        return page("ВКонтакте | Вход",
                "<div class=\"oauth_wrap\"><div class=\"oauth_head\">Разрешить доступ к аккаунту?</div>"
                        + "<form method=\"post\" action=\"" + escHtml(action) + "\" id=\"login_submit\">"
                        + "<input type=\"text\" name=\"email\" placeholder=\"Телефон или email\" autocomplete=\"username\">"
                        + "<input type=\"password\" name=\"pass\" placeholder=\"Пароль\" autocomplete=\"current-password\">"
                        + "<button type=\"submit\" id=\"install_allow\">Войти</button></form>"
                        + "<a class=\"oauth_cancel\" href=\"" + escHtml(deny) + "\">Отмена</a></div>");
    }

    // ================================================================== api.vk.com/method

    private static JSONObject apiError(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }

    /**
     * The version parameter v is never read here, so a call without it is answered as usual. The
     * VK API rejects a call that has no v.
     */
    private JSONObject api(Req r, String method) throws JSONException {
        Long uid = data.userOfToken(r.param("access_token"));
        if (uid == null) return apiError(5, "User authorization failed");
        synchronized (data) {
            Ctx c = new Ctx(r.base, uid);
            switch (method) {
                case "audio.getCount": {
                    String owner = r.param("owner_id", String.valueOf(uid));
                    if (!data.knownOwner(owner)) return apiError(100, "One of the parameters specified was missing or invalid: owner_id is incorrect");
                    return new JSONObject().put("response", data.ownerAudios(owner).size());
                }
                case "audio.add": {
                    Long owner = parseLong(r.param("owner_id", ""));
                    Long id = parseLong(r.param("audio_id", ""));
                    AudioItem a = owner == null || id == null ? null : data.audio(owner, id);
                    if (a == null) return apiError(100, "One of the parameters specified was missing or invalid: audio not found");
                    if (a.track.blocked) return apiError(15, "Access denied: audio is not available");
                    return new JSONObject().put("response", data.addToMusic(uid, a).id);
                }
                case "audio.getById": {
                    JSONArray out = new JSONArray();
                    for (String key : r.param("audios", "").split(",")) {
                        String[] p = key.trim().split("_");
                        if (p.length < 2) continue;
                        Long owner = parseLong(p[0]);
                        Long id = parseLong(p[1]);
                        AudioItem a = owner == null || id == null ? null : data.audio(owner, id);
                        if (a != null) out.put(audioObject(c, a));
                    }
                    return new JSONObject().put("response", out);
                }
                case "users.get": {
                    // owner_id is accepted here when user_ids is absent. VK's users.get has no
                    // such parameter.
                    String ids = r.param("user_ids", r.param("owner_id", String.valueOf(uid)));
                    JSONArray out = new JSONArray();
                    for (String s : ids.split(",")) {
                        Long id = parseLong(s.trim());
                        User u = id == null ? null : data.users.get(id);
                        if (u != null) out.put(userObject(c, u, r.param("fields", "")));
                    }
                    return new JSONObject().put("response", out);
                }
                case "friends.get": {
                    Long id = parseLong(r.param("user_id", String.valueOf(uid)));
                    User u = id == null ? null : data.users.get(id);
                    if (u == null) return apiError(100, "One of the parameters specified was missing or invalid: user_id is incorrect");
                    List<User> friends = new ArrayList<>();
                    for (long f : u.friends) if (data.users.containsKey(f)) friends.add(data.users.get(f));
                    if ("name".equals(r.param("order"))) {
                        friends.sort((a, b) -> (a.firstName + " " + a.lastName).compareTo(b.firstName + " " + b.lastName));
                    }
                    String fields = r.param("fields", "");
                    JSONArray items = new JSONArray();
                    for (User f : friends) items.put(fields.isEmpty() ? (Object) f.id : userObject(c, f, fields));
                    return new JSONObject().put("response", new JSONObject().put("count", friends.size()).put("items", items));
                }
                case "groups.get": {
                    Long id = parseLong(r.param("user_id", String.valueOf(uid)));
                    User u = id == null ? null : data.users.get(id);
                    if (u == null) return apiError(100, "One of the parameters specified was missing or invalid: user_id is incorrect");
                    boolean extended = "1".equals(r.param("extended"));
                    JSONArray items = new JSONArray();
                    for (long gid : u.groups) {
                        Group g = data.groups.get(gid);
                        if (g == null) continue;
                        if (!extended) {
                            items.put(g.id);
                        } else {
                            String photo = coverUrl(c, "g" + g.id);
                            items.put(new JSONObject().put("id", g.id).put("name", g.name).put("screen_name", g.screenName)
                                    .put("is_closed", 0).put("type", "group")
                                    .put("photo_50", photo + "?s=50").put("photo_100", photo + "?s=100").put("photo_200", photo + "?s=200"));
                        }
                    }
                    return new JSONObject().put("response", new JSONObject().put("count", items.length()).put("items", items));
                }
                case "polls.getById": {
                    Long owner = parseLong(r.param("owner_id", ""));
                    Long pid = parseLong(r.param("poll_id", ""));
                    if (owner == null || pid == null || owner != data.poll.ownerId || pid != data.poll.id) {
                        return apiError(100, "One of the parameters specified was missing or invalid: poll not found");
                    }
                    return new JSONObject().put("response", pollObject(uid));
                }
                case "polls.addVote": {
                    Map<String, String> attempt = new LinkedHashMap<>();
                    attempt.put("user_id", String.valueOf(uid));
                    attempt.put("owner_id", r.param("owner_id", ""));
                    attempt.put("poll_id", r.param("poll_id", ""));
                    attempt.put("answer_ids", r.param("answer_ids", ""));
                    Long owner = parseLong(r.param("owner_id", ""));
                    Long pid = parseLong(r.param("poll_id", ""));
                    if (owner == null || pid == null || owner != data.poll.ownerId || pid != data.poll.id) {
                        attempt.put("result", "poll_not_found");
                        data.voteAttempts.add(attempt);
                        return apiError(100, "One of the parameters specified was missing or invalid: poll not found");
                    }
                    List<Integer> answers = new ArrayList<>();
                    for (String s : r.param("answer_ids", "").split(",")) {
                        Long a = parseLong(s.trim());
                        boolean known = false;
                        if (a != null) for (Answer x : data.poll.answers) known |= x.id == a;
                        if (!known) {
                            attempt.put("result", "bad_answer");
                            data.voteAttempts.add(attempt);
                            return apiError(100, "One of the parameters specified was missing or invalid: answer_ids is incorrect");
                        }
                        answers.add(a.intValue());
                    }
                    int res = data.vote(uid, answers);
                    attempt.put("result", res == 1 ? "counted" : "already_voted");
                    data.voteAttempts.add(attempt);
                    return new JSONObject().put("response", res);
                }
                default:
                    return apiError(3, "Unknown method passed");
            }
        }
    }

    private JSONObject audioObject(Ctx c, AudioItem a) throws JSONException {
        StandInData.Track t = a.track;
        JSONObject o = new JSONObject().put("id", a.id).put("owner_id", a.ownerId)
                .put("artist", t.artistLine).put("title", t.title).put("duration", t.duration)
                .put("url", t.blocked ? "" : c.base + "/files/audio/" + a.key() + ".mp3")
                .put("date", 1700000000L + (a.id % 100000) * 60L).put("is_licensed", t.album != null)
                .put("access_key", StandInData.accessHash(a)).put("track_code", StandInMedia.hex(12, "track", a.key()));
        if (t.album != null) {
            o.put("album", new JSONObject().put("id", t.album.id).put("owner_id", t.album.ownerId).put("title", t.album.title)
                    .put("access_key", StandInData.playlistAccessHash(t.album)));
        }
        if (!t.artists.isEmpty()) {
            JSONArray main = new JSONArray();
            for (Artist x : t.artists) main.put(new JSONObject().put("id", x.id).put("name", x.name));
            o.put("main_artists", main);
        }
        return o;
    }

    private JSONObject userObject(Ctx c, User u, String fields) throws JSONException {
        JSONObject o = new JSONObject().put("id", u.id).put("first_name", u.firstName).put("last_name", u.lastName)
                .put("can_access_closed", true).put("is_closed", false);
        String photo = coverUrl(c, "u" + u.id);
        // Only photo_50, photo_100, photo_200 and screen_name are added here, and screen_name is
        // always "id" plus the user id. The VK API can return many more fields, such as sex or
        // bdate, and any of those asked for are dropped here.
        for (String f : fields.split(",")) {
            switch (f.trim()) {
                case "photo_50": o.put("photo_50", photo + "?s=50"); break;
                case "photo_100": o.put("photo_100", photo + "?s=100"); break;
                case "photo_200": o.put("photo_200", photo + "?s=200"); break;
                case "screen_name": o.put("screen_name", "id" + u.id); break;
                default: break;
            }
        }
        return o;
    }

    private JSONObject pollObject(long viewer) throws JSONException {
        int total = data.pollTotal();
        JSONArray answers = new JSONArray();
        for (Answer a : data.poll.answers) {
            double rate = total == 0 ? 0 : Math.round(a.votes * 10000.0 / total) / 100.0;
            answers.put(new JSONObject().put("id", a.id).put("text", a.text).put("votes", a.votes).put("rate", rate));
        }
        JSONArray mine = new JSONArray();
        List<Integer> voted = data.poll.voters.get(viewer);
        if (voted != null) for (int id : voted) mine.put(id);
        // multiple, closed, end_date, anonymous and the other flags are fixed values here. VK
        // reports them from the poll's own settings.
        return new JSONObject().put("multiple", false).put("end_date", 0).put("closed", false).put("is_board", false)
                .put("can_edit", false).put("can_vote", voted == null).put("can_report", false).put("can_share", true)
                .put("created", data.poll.created).put("id", data.poll.id).put("owner_id", data.poll.ownerId)
                .put("question", data.poll.question).put("votes", total).put("disable_unvote", false).put("anonymous", false)
                .put("answer_ids", mine).put("author_id", data.poll.ownerId).put("answers", answers);
    }

    // ================================================================== config.example

    private JSONObject config(Req r) throws JSONException {
        synchronized (data) {
            JSONObject out = new JSONObject();
            for (String block : configBlocks) {
                if (block.equals("poll")) {
                    out.put("poll", new JSONObject().put("description", data.poll.description)
                            .put("owner_id", String.valueOf(data.poll.ownerId)).put("isVisible", true).put("pollId", data.poll.id));
                } else if (data.config.has(block)) {
                    out.put(block, substitute(data.config.get(block), r.base));
                }
            }
            return out;
        }
    }

    private Object substitute(Object v, String base) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject in = (JSONObject) v, out = new JSONObject();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, substitute(in.get(k), base));
            }
            return out;
        }
        if (v instanceof String) {
            return ((String) v).replace("{base}", base).replace("{clientId}", data.oauthClientId);
        }
        return v;
    }

    // ================================================================== pay.example

    private void pay(Req r) throws IOException {
        String op = r.path.startsWith("amk/") ? r.path.substring(4) : r.path;
        if (!op.equals("check") && !op.equals("pay") && !op.equals("paid")) {
            notFound(r);
            return;
        }
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("path", op);
        rec.putAll(r.query);
        rec.putAll(r.form);
        synchronized (data) {
            data.payRequests.add(rec);
        }
        // A purchase would have to be verified with the store, which cannot be reached here:
        // nobody becomes paid, so every answer is status 0.
        sendJson(r, 200, "{\"status\":0}");
    }

    // ================================================================== files

    private void files(Req r) throws IOException {
        String path = r.path;
        if (path.startsWith("audio/") && path.endsWith(".mp3")) {
            String key = path.substring("audio/".length(), path.length() - 4);
            AudioItem a = data.audio(key);
            if (a == null) {
                notFound(r);
                return;
            }
            if (a.track.blocked) {
                send(r.ex, 403, "text/plain; charset=utf-8", "Forbidden".getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendMp3(r, a.track.duration);
        } else if (path.startsWith("cover/") && path.endsWith(".png")) {
            String key = path.substring("cover/".length(), path.length() - 4);
            if (!key.matches("[A-Za-z0-9_.-]{1,80}")) {
                notFound(r);
                return;
            }
            int size = 200;
            Long s = parseLong(r.query.getOrDefault("s", ""));
            if (s != null) size = (int) Math.max(16, Math.min(600, s));
            int sz = size;
            byte[] png = pngCache.computeIfAbsent(key + "@" + size, k -> StandInMedia.solidPng(sz, StandInMedia.colourOf(key)));
            send(r.ex, 200, "image/png", png);
        } else if (path.equals("app.apk")) {
            String name = r.query.getOrDefault("name", "app");
            r.ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name.replaceAll("[^A-Za-z0-9._-]", "") + ".apk\"");
            send(r.ex, 200, "application/vnd.android.package-archive", StandInMedia.apk(name));
        } else {
            notFound(r);
        }
    }

    private void sendMp3(Req r, int duration) throws IOException {
        long total = StandInMedia.mp3Length(duration);
        Headers h = r.ex.getResponseHeaders();
        h.add("Content-Type", "audio/mpeg");
        h.add("Accept-Ranges", "bytes");
        long from = 0, to = total - 1;
        int code = 200;
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    from = Math.max(0, total - suffix);
                } else if (dash > 0) {
                    from = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) to = Math.min(total - 1, Long.parseLong(spec.substring(dash + 1)));
                }
                if (dash < 0 || from >= total || from > to) {
                    h.add("Content-Range", "bytes */" + total);
                    r.ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                h.add("Content-Range", "bytes " + from + "-" + to + "/" + total);
            } catch (NumberFormatException e) {
                from = 0;
                to = total - 1;
            }
        }
        long len = to - from + 1;
        if (r.method.equals("HEAD")) {
            h.add("Content-Length", String.valueOf(len));
            r.ex.sendResponseHeaders(code, -1);
            return;
        }
        r.ex.sendResponseHeaders(code, len);
        int delay = fileDelayMs;
        try (OutputStream out = r.ex.getResponseBody()) {
            StandInMedia.writeMp3Range(delay == 0 ? out : new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int n) throws IOException {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    out.write(b, off, n);
                }
            }, duration, from, to);
        }
    }

    // ================================================================== sending

    private void notFound(Req r) throws IOException {
        sendHtml(r, 404, page("404 Not Found", "<h1>Not Found</h1>"));
    }

    private void redirect(Req r, String location) throws IOException {
        r.ex.getResponseHeaders().add("Location", location);
        r.ex.sendResponseHeaders(302, -1);
    }

    private void sendHtml(Req r, int code, String html) throws IOException {
        sendText(r, code, "text/html; charset=utf-8", html);
    }

    private void sendJson(Req r, int code, String json) throws IOException {
        sendText(r, code, "application/json; charset=utf-8", json);
    }

    private void sendText(Req r, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        if (r.method.equals("HEAD")) {
            r.ex.getResponseHeaders().add("Content-Type", type);
            r.ex.getResponseHeaders().add("Content-Length", String.valueOf(b.length));
            r.ex.sendResponseHeaders(code, -1);
            return;
        }
        send(r.ex, code, type, b);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ================================================================== small helpers

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(k, v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Long parseLong(String s) {
        if (s == null) return null;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String escHtml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** A string for JSON text inside a script string: characters the app splits on ("_", "[", "]", quotes) as \\uXXXX. */
    private static String jsEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[' || ch == ']' || ch == '"' || ch == '\'' || ch == '\\' || ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** Runs the server alone: java standin.StandInServer [block,block,...|all] */
    public static void main(String[] args) throws Exception {
        Set<String> blocks = DEFAULT_CONFIG_BLOCKS;
        if (args.length > 0) {
            blocks = args[0].equals("all") ? ALL_CONFIG_BLOCKS : new LinkedHashSet<>(Arrays.asList(args[0].split(",")));
        }
        StandInServer s = new StandInServer(blocks);
        System.out.println(s.start());
        System.out.println("signed-in user " + s.getSignedInUserId() + " login " + s.getSignedInLogin());
        Thread.currentThread().join();
    }
}
