// Stand-in data and state behind the stand-in server for VK's web pages and API, the app's config server and its pay server: users, friends, groups, audios, albums, playlists, artists, catalog sections and a poll, loaded from stubs/standin/data.json, with the state the app changes (my music, playlists, follows, votes, sessions). Written from the app's callers, not from any real service.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The stand-in's data set and state. Every public or package method is synchronized on this
 * object; the HTTP threads of {@link StandInServer} call it concurrently.
 */
public final class StandInData {

    // ------------------------------------------------------------------ model

    static final class User {
        final long id;
        final String firstName, lastName, login, password;
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> groups = new LinkedHashSet<>();

        User(long id, String firstName, String lastName, String login, String password) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.login = login;
            this.password = password;
        }

        String name() {
            return firstName + " " + lastName;
        }
    }

    static final class Group {
        final long id;
        final String name, screenName;

        Group(long id, String name, String screenName) {
            this.id = id;
            this.name = name;
            this.screenName = screenName;
        }
    }

    static final class Artist {
        final String id;
        final long ownerId;
        final String name, genre;
        final List<String> similar = new ArrayList<>();

        Artist(String id, long ownerId, String name, String genre) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.genre = genre;
        }
    }

    /** A recording: the original audio as uploaded (album owner or user), which copies refer to. */
    static final class Track {
        String ref;
        long ownerId;
        int id;
        String title, artistLine;
        final List<Artist> artists = new ArrayList<>();
        int duration, plays;
        boolean blocked;
        Playlist album;
        int year;

        String key() {
            return ownerId + "_" + id;
        }
    }

    /** Something that can be listed and followed: a user or community playlist, or an album. */
    static final class Playlist {
        final long ownerId;
        final int id;
        final boolean album;
        String title, description;
        final List<AudioItem> items = new ArrayList<>();
        final Set<Long> followers = new LinkedHashSet<>();
        final List<Artist> artists = new ArrayList<>(); // albums only
        int year;
        long updated;
        boolean deleted;

        Playlist(long ownerId, int id, boolean album) {
            this.ownerId = ownerId;
            this.id = id;
            this.album = album;
        }

        String key() {
            return ownerId + "_" + id;
        }
    }

    /** An audio as listed under an owner: the original itself, or a copy added to someone's music. */
    static final class AudioItem {
        final long ownerId;
        final int id;
        final Track track;

        AudioItem(long ownerId, int id, Track track) {
            this.ownerId = ownerId;
            this.id = id;
            this.track = track;
        }

        String key() {
            return ownerId + "_" + id;
        }
    }

    static final class Answer {
        final int id;
        final String text;
        int votes;

        Answer(int id, String text, int votes) {
            this.id = id;
            this.text = text;
            this.votes = votes;
        }
    }

    static final class Poll {
        long ownerId;
        int id;
        String question, description;
        final List<Answer> answers = new ArrayList<>();
        final Map<Long, List<Integer>> voters = new LinkedHashMap<>();
        long created;
    }

    static final class Block {
        String kind, id, title, source;
        boolean friendsHeader;
    }

    /** A session of the web site: remixsid (short) and remixlhk (long-term login key). */
    static final class WebSession {
        final long userId;
        final String sid;
        boolean expired;

        WebSession(long userId, String sid) {
            this.userId = userId;
            this.sid = sid;
        }
    }

    // ------------------------------------------------------------------ data and state

    final String oauthClientId;
    final String signedInLogin;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<Long, Artist> artistsByOwner = new LinkedHashMap<>();
    final Map<String, Track> tracksByRef = new LinkedHashMap<>();
    final List<Track> tracks = new ArrayList<>();
    final Map<String, Playlist> albums = new LinkedHashMap<>();
    final Map<String, Playlist> playlists = new LinkedHashMap<>();
    /** Every audio by "owner_id", originals and copies (removed copies stay, as VK can restore them). */
    final Map<String, AudioItem> audioIndex = new HashMap<>();
    /** The music list ("my music") of each user and community, newest first. */
    final Map<Long, List<AudioItem>> music = new HashMap<>();
    final Poll poll = new Poll();
    final JSONObject config;
    final JSONObject catalog;
    final List<Block> blocks = new ArrayList<>();
    final String exploreId, dailyId;

    private int nextCopyId = 457100001;
    private final Map<String, WebSession> sessions = new HashMap<>();   // remixsid -> session
    private final Map<String, Long> loginKeys = new HashMap<>();         // remixlhk -> user
    private final Map<String, Long> tokens = new HashMap<>();            // access_token -> user
    private final SecureRandom random = new SecureRandom();

    // recorded requests for tests
    final List<Map<String, String>> payRequests = new ArrayList<>();
    final List<Map<String, String>> voteAttempts = new ArrayList<>();
    final List<String> signIns = new ArrayList<>();

    StandInData(File file) throws IOException {
        JSONObject root;
        try {
            root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("bad " + file + ": " + e.getMessage(), e);
        }
        try {
            oauthClientId = root.getString("oauthClientId");
            signedInLogin = root.getString("signedInLogin");
            long now = System.currentTimeMillis() / 1000;

            JSONArray ua = root.getJSONArray("users");
            for (int i = 0; i < ua.length(); i++) {
                JSONObject o = ua.getJSONObject(i);
                User u = new User(o.getLong("id"), o.getString("firstName"), o.getString("lastName"),
                        o.optString("login", null), o.optString("password", null));
                users.put(u.id, u);
            }
            JSONArray ga = root.getJSONArray("groups");
            for (int i = 0; i < ga.length(); i++) {
                JSONObject o = ga.getJSONObject(i);
                Group g = new Group(o.getLong("id"), o.getString("name"), o.getString("screenName"));
                groups.put(g.id, g);
            }
            JSONArray aa = root.getJSONArray("artists");
            for (int i = 0; i < aa.length(); i++) {
                JSONObject o = aa.getJSONObject(i);
                Artist a = new Artist(o.getString("id"), o.getLong("ownerId"), o.getString("name"), o.getString("genre"));
                JSONArray sim = o.getJSONArray("similar");
                for (int j = 0; j < sim.length(); j++) a.similar.add(sim.getString(j));
                artists.put(a.id, a);
                artistsByOwner.put(a.ownerId, a);
            }
            JSONArray al = root.getJSONArray("albums");
            for (int i = 0; i < al.length(); i++) {
                JSONObject o = al.getJSONObject(i);
                Playlist album = new Playlist(o.getLong("ownerId"), o.getInt("id"), true);
                album.title = o.getString("title");
                album.description = "";
                album.year = o.getInt("year");
                album.updated = now - (2025 - album.year) * 86400L * 30;
                for (String aid : strings(o.getJSONArray("artists"))) album.artists.add(artist(aid));
                for (long f : longs(o.getJSONArray("followers"))) album.followers.add(f);
                JSONArray ta = o.getJSONArray("tracks");
                for (int j = 0; j < ta.length(); j++) {
                    JSONObject to = ta.getJSONObject(j);
                    Track t = new Track();
                    t.ref = to.getString("ref");
                    t.ownerId = album.ownerId;
                    t.id = to.getInt("id");
                    t.title = to.getString("title");
                    t.duration = to.getInt("duration");
                    t.plays = to.getInt("plays");
                    t.blocked = to.optBoolean("blocked", false);
                    t.album = album;
                    t.year = album.year;
                    if (to.has("artists")) {
                        for (String aid : strings(to.getJSONArray("artists"))) t.artists.add(artist(aid));
                    } else {
                        t.artists.addAll(album.artists);
                    }
                    t.artistLine = artistLine(t.artists, null);
                    addTrack(t);
                    album.items.add(audioIndex.get(t.key()));
                }
                albums.put(album.key(), album);
            }
            JSONArray sa = root.getJSONArray("singles");
            for (int i = 0; i < sa.length(); i++) {
                JSONObject to = sa.getJSONObject(i);
                Track t = new Track();
                t.ref = to.getString("ref");
                t.ownerId = to.getLong("ownerId");
                t.id = to.getInt("id");
                t.title = to.getString("title");
                t.duration = to.getInt("duration");
                t.plays = to.getInt("plays");
                t.blocked = to.optBoolean("blocked", false);
                t.year = 2018;
                for (String aid : strings(to.getJSONArray("artists"))) t.artists.add(artist(aid));
                t.artistLine = artistLine(t.artists, to.optString("artist", null));
                addTrack(t);
            }
            // music lists: an owner's own originals are listed as they are, anything else is a copy
            for (int i = 0; i < ua.length(); i++) {
                JSONObject o = ua.getJSONObject(i);
                long uid = o.getLong("id");
                User u = users.get(uid);
                for (long f : longs(o.getJSONArray("friends"))) {
                    u.friends.add(f);
                    if (users.containsKey(f)) users.get(f).friends.add(uid);
                }
                for (long g : longs(o.getJSONArray("groups"))) u.groups.add(g);
                fillMusic(uid, strings(o.getJSONArray("music")));
            }
            for (int i = 0; i < ga.length(); i++) {
                JSONObject o = ga.getJSONObject(i);
                fillMusic(-o.getLong("id"), strings(o.getJSONArray("music")));
            }
            JSONArray pa = root.getJSONArray("playlists");
            for (int i = 0; i < pa.length(); i++) {
                JSONObject o = pa.getJSONObject(i);
                Playlist p = new Playlist(o.getLong("ownerId"), o.getInt("id"), false);
                p.title = o.getString("title");
                p.description = o.optString("description", "");
                p.updated = now - 86400L * (pa.length() - i);
                for (String ref : strings(o.getJSONArray("tracks"))) p.items.add(audioIndex.get(track(ref).key()));
                for (long f : longs(o.getJSONArray("followers"))) p.followers.add(f);
                playlists.put(p.key(), p);
            }
            JSONObject po = root.getJSONObject("poll");
            poll.ownerId = po.getLong("ownerId");
            poll.id = po.getInt("id");
            poll.question = po.getString("question");
            poll.description = po.getString("description");
            poll.created = now - 86400L * 3;
            JSONArray ans = po.getJSONArray("answers");
            for (int i = 0; i < ans.length(); i++) {
                JSONObject o = ans.getJSONObject(i);
                poll.answers.add(new Answer(o.getInt("id"), o.getString("text"), o.getInt("votes")));
            }
            catalog = root.getJSONObject("catalog");
            exploreId = catalog.getJSONObject("explore").getString("id");
            dailyId = catalog.getJSONObject("daily").getString("id");
            JSONArray ba = catalog.getJSONArray("blocks");
            for (int i = 0; i < ba.length(); i++) {
                JSONObject o = ba.getJSONObject(i);
                Block b = new Block();
                b.kind = o.getString("kind");
                b.id = o.getString("id");
                b.title = o.getString("title");
                b.source = o.getString("source");
                b.friendsHeader = o.optBoolean("friendsHeader", false);
                blocks.add(b);
            }
            config = root.getJSONObject("config");
            if (userByLogin(signedInLogin) == null) throw new IOException("signedInLogin names no user");
        } catch (org.json.JSONException e) {
            throw new IOException("bad " + file + ": " + e.getMessage(), e);
        }
    }

    private void addTrack(Track t) {
        tracks.add(t);
        tracksByRef.put(t.ref, t);
        audioIndex.put(t.key(), new AudioItem(t.ownerId, t.id, t));
    }

    private void fillMusic(long owner, List<String> refs) {
        List<AudioItem> list = music.computeIfAbsent(owner, k -> new ArrayList<>());
        for (String ref : refs) {
            Track t = track(ref);
            if (t.ownerId == owner) {
                list.add(audioIndex.get(t.key()));
            } else {
                AudioItem copy = new AudioItem(owner, nextCopyId++, t);
                audioIndex.put(copy.key(), copy);
                list.add(copy);
            }
        }
    }

    private Artist artist(String id) {
        Artist a = artists.get(id);
        if (a == null) throw new IllegalArgumentException("unknown artist " + id);
        return a;
    }

    private Track track(String ref) {
        Track t = tracksByRef.get(ref);
        if (t == null) throw new IllegalArgumentException("unknown track " + ref);
        return t;
    }

    private static String artistLine(List<Artist> list, String fallback) {
        if (list.isEmpty()) return fallback == null ? "" : fallback;
        StringBuilder sb = new StringBuilder(list.get(0).name);
        for (int i = 1; i < list.size(); i++) sb.append(i == 1 ? " feat. " : " & ").append(list.get(i).name);
        return sb.toString();
    }

    private static List<String> strings(JSONArray a) throws org.json.JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static List<Long> longs(JSONArray a) throws org.json.JSONException {
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getLong(i));
        return out;
    }

    // ------------------------------------------------------------------ hashes

    /** Hashes of the tuple's field 13, "add/edit/action/access/delete/url"; "" for a blocked audio. */
    static String audioHashes(AudioItem a) {
        if (a.track.blocked) return "";
        String k = a.key();
        return StandInMedia.hex(18, "add", k) + "/" + StandInMedia.hex(18, "edit", k) + "/"
                + StandInMedia.hex(18, "action", k) + "/" + accessHash(a) + "/"
                + StandInMedia.hex(18, "delete", k) + "/" + StandInMedia.hex(18, "url", k);
    }

    static String accessHash(AudioItem a) {
        return a.track.blocked ? "" : StandInMedia.hex(18, "access", a.key());
    }

    static String playlistAccessHash(Playlist p) {
        return StandInMedia.hex(18, "placcess", p.key());
    }

    static String editHash(Playlist p) {
        return StandInMedia.hex(18, "pledit", p.key());
    }

    static String followHash(long viewer, Playlist p) {
        return StandInMedia.hex(18, "plfollow", String.valueOf(viewer), p.key());
    }

    static String newPlaylistHash(long user) {
        return StandInMedia.hex(18, "plnew", String.valueOf(user));
    }

    static String addToPlaylistHash(long user) {
        return StandInMedia.hex(18, "pladd", String.valueOf(user));
    }

    // ------------------------------------------------------------------ sessions

    synchronized User userByLogin(String login) {
        if (login == null) return null;
        for (User u : users.values()) {
            if (u.login != null && u.login.equalsIgnoreCase(login.trim())) return u;
        }
        return null;
    }

    /** Checks a login (and the password when one is given). */
    synchronized User checkLogin(String login, String password) {
        User u = userByLogin(login);
        if (u == null) return null;
        if (password != null && !password.equals(u.password)) return null;
        return u;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    /** Signs a user in: returns {access_token, remixsid, remixlhk}. */
    synchronized String[] signIn(User u) {
        String token = "vk1a" + randomHex(40);
        String sid = randomHex(24);
        String lhk = randomHex(16);
        tokens.put(token, u.id);
        sessions.put(sid, new WebSession(u.id, sid));
        loginKeys.put(lhk, u.id);
        signIns.add(String.valueOf(u.id));
        return new String[]{token, sid, lhk};
    }

    synchronized Long userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The user of a valid remixsid in the Cookie header, else null. */
    synchronized Long userOfCookies(Map<String, String> cookies) {
        WebSession s = sessions.get(cookies.get("remixsid"));
        if (s == null || s.expired) return null;
        return s.userId;
    }

    /** A new remixsid for a valid long-term login key (the cookie refresh), else null. */
    synchronized String refreshSession(Map<String, String> cookies) {
        Long user = loginKeys.get(cookies.get("remixlhk"));
        if (user == null) return null;
        String sid = randomHex(24);
        sessions.put(sid, new WebSession(user, sid));
        return sid;
    }

    synchronized void expireWebSessions() {
        for (WebSession s : sessions.values()) s.expired = true;
    }

    synchronized void signOutEverywhere() {
        sessions.clear();
        loginKeys.clear();
        tokens.clear();
    }

    // ------------------------------------------------------------------ lookups

    synchronized AudioItem audio(long ownerId, long id) {
        return audioIndex.get(ownerId + "_" + id);
    }

    synchronized AudioItem audio(String key) {
        return audioIndex.get(key);
    }

    synchronized Playlist playlistOrAlbum(long ownerId, long id) {
        String k = ownerId + "_" + id;
        Playlist p = playlists.get(k);
        if (p != null && !p.deleted) return p;
        return albums.get(k);
    }

    synchronized String ownerName(long ownerId) {
        if (users.containsKey(ownerId)) return users.get(ownerId).name();
        if (groups.containsKey(-ownerId)) return groups.get(-ownerId).name;
        if (artistsByOwner.containsKey(ownerId)) return artistsByOwner.get(ownerId).name;
        for (Playlist a : albums.values()) if (a.ownerId == ownerId) return artistLine(a.artists, "");
        return "";
    }

    /** The artist behind an owner id or artist id, or null. */
    synchronized Artist artistOf(String ownerOrArtistId) {
        Artist a = artists.get(ownerOrArtistId);
        if (a != null) return a;
        try {
            return artistsByOwner.get(Long.parseLong(ownerOrArtistId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The audios listed under an owner: a user's or community's music, or an artist's tracks. */
    synchronized List<AudioItem> ownerAudios(String owner) {
        Artist a = artistOf(owner);
        if (a != null) return artistTracks(a);
        try {
            List<AudioItem> list = music.get(Long.parseLong(owner));
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        } catch (NumberFormatException e) {
            return new ArrayList<>();
        }
    }

    synchronized boolean knownOwner(String owner) {
        if (artistOf(owner) != null) return true;
        try {
            long id = Long.parseLong(owner);
            return users.containsKey(id) || groups.containsKey(-id) || music.containsKey(id);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    synchronized List<AudioItem> artistTracks(Artist a) {
        List<Track> list = new ArrayList<>();
        for (Track t : tracks) if (t.artists.contains(a)) list.add(t);
        list.sort(Comparator.comparingInt((Track t) -> -t.plays));
        return originals(list);
    }

    private List<AudioItem> originals(List<Track> list) {
        List<AudioItem> out = new ArrayList<>();
        for (Track t : list) out.add(audioIndex.get(t.key()));
        return out;
    }

    synchronized List<Playlist> artistAlbums(Artist a) {
        List<Playlist> out = new ArrayList<>();
        for (Playlist p : albums.values()) if (p.artists.contains(a)) out.add(p);
        out.sort(Comparator.comparingInt((Playlist p) -> -p.year));
        return out;
    }

    synchronized List<Artist> similarArtists(Artist a) {
        List<Artist> out = new ArrayList<>();
        for (String id : a.similar) out.add(artists.get(id));
        for (Artist other : artists.values()) {
            if (other != a && !out.contains(other) && other.genre.equals(a.genre)) out.add(other);
        }
        return out;
    }

    /** An owner's playlists as the viewer sees them: the owner's own (newest first), then those the owner follows. */
    synchronized List<Playlist> ownerPlaylists(long owner) {
        List<Playlist> own = new ArrayList<>();
        List<Playlist> followed = new ArrayList<>();
        for (Playlist p : playlists.values()) {
            if (p.deleted) continue;
            if (p.ownerId == owner) own.add(p);
            else if (p.followers.contains(owner)) followed.add(p);
        }
        for (Playlist a : albums.values()) if (a.followers.contains(owner)) followed.add(a);
        own.sort(Comparator.comparingInt((Playlist p) -> -p.id));
        own.addAll(followed);
        return own;
    }

    /** Playlists a user can add audios to: the user's own. */
    synchronized List<Playlist> editablePlaylists(long user) {
        List<Playlist> out = new ArrayList<>();
        for (Playlist p : playlists.values()) if (!p.deleted && p.ownerId == user) out.add(p);
        out.sort(Comparator.comparingInt((Playlist p) -> -p.id));
        return out;
    }

    private Set<Track> musicTracks(long owner) {
        Set<Track> set = new HashSet<>();
        List<AudioItem> list = music.get(owner);
        if (list != null) for (AudioItem a : list) set.add(a.track);
        return set;
    }

    // ------------------------------------------------------------------ catalog sections

    synchronized Block block(String id) {
        for (Block b : blocks) if (b.id.equals(id)) return b;
        return null;
    }

    /** Recommendations for a user: tracks not in the user's music, by shared or similar artists, then plays. */
    synchronized List<AudioItem> recommendations(long user, int size) {
        Set<Track> mine = musicTracks(user);
        Map<Artist, Integer> weight = new HashMap<>();
        for (Track t : mine) {
            for (Artist a : t.artists) {
                weight.merge(a, 3, Integer::sum);
                for (String s : a.similar) weight.merge(artists.get(s), 1, Integer::sum);
            }
        }
        List<Track> list = new ArrayList<>();
        for (Track t : tracks) if (!mine.contains(t) && !t.blocked) list.add(t);
        list.sort(Comparator.comparingInt((Track t) -> {
            int w = 0;
            for (Artist a : t.artists) w += weight.getOrDefault(a, 0);
            return -w;
        }).thenComparingInt(t -> -t.plays));
        return originals(list.subList(0, Math.min(size, list.size())));
    }

    /** The daily mix: a shuffle of the catalogue seeded by user and day. */
    synchronized List<AudioItem> dailyMix(long user, int size) {
        List<Track> list = new ArrayList<>();
        for (Track t : tracks) if (!t.blocked) list.add(t);
        Collections.shuffle(list, new Random(user * 31 + LocalDate.now().toEpochDay()));
        return originals(list.subList(0, Math.min(size, list.size())));
    }

    synchronized List<AudioItem> newest() {
        List<Track> list = new ArrayList<>(tracks);
        list.sort(Comparator.comparingInt((Track t) -> -t.year).thenComparingInt(t -> t.id));
        return originals(list);
    }

    synchronized List<AudioItem> chart() {
        List<Track> list = new ArrayList<>(tracks);
        list.sort(Comparator.comparingInt((Track t) -> -t.plays));
        return originals(list);
    }

    /** What the user's friends have in their music and the user has not, most shared first. */
    synchronized List<AudioItem> friendsListen(long user) {
        Set<Track> mine = musicTracks(user);
        Map<Track, Integer> count = new LinkedHashMap<>();
        User u = users.get(user);
        if (u != null) {
            for (long f : u.friends) {
                for (Track t : musicTracks(f)) if (!mine.contains(t)) count.merge(t, 1, Integer::sum);
            }
        }
        List<Track> list = new ArrayList<>(count.keySet());
        list.sort(Comparator.comparingInt((Track t) -> -count.get(t)).thenComparingInt(t -> -t.plays));
        return originals(list);
    }

    synchronized List<Artist> popularArtists() {
        Map<Artist, Integer> plays = new HashMap<>();
        for (Track t : tracks) for (Artist a : t.artists) plays.merge(a, t.plays, Integer::sum);
        List<Artist> list = new ArrayList<>(artists.values());
        list.sort(Comparator.comparingInt((Artist a) -> -plays.getOrDefault(a, 0)));
        return list;
    }

    synchronized List<Playlist> newAlbums() {
        List<Playlist> list = new ArrayList<>(albums.values());
        list.sort(Comparator.comparingInt((Playlist p) -> -p.year));
        return list;
    }

    /** Tracks like the given one: same artists, then similar artists, then the same genre. */
    synchronized List<AudioItem> similarTo(AudioItem a) {
        Track base = a.track;
        Set<Artist> same = new HashSet<>(base.artists);
        Set<Artist> similar = new HashSet<>();
        Set<String> genres = new HashSet<>();
        for (Artist x : base.artists) {
            genres.add(x.genre);
            for (String s : x.similar) similar.add(artists.get(s));
        }
        List<Track> list = new ArrayList<>();
        for (Track t : tracks) if (t != base && !t.blocked) list.add(t);
        list.removeIf(t -> {
            for (Artist x : t.artists) {
                if (same.contains(x) || similar.contains(x) || genres.contains(x.genre)) return false;
            }
            return true;
        });
        list.sort(Comparator.comparingInt((Track t) -> {
            int w = 0;
            for (Artist x : t.artists) w = Math.max(w, same.contains(x) ? 3 : similar.contains(x) ? 2 : 1);
            return -w;
        }).thenComparingInt(t -> -t.plays));
        return originals(list);
    }

    synchronized List<AudioItem> searchAudios(String q) {
        String needle = q.toLowerCase(Locale.ROOT).trim();
        List<Track> list = new ArrayList<>();
        if (needle.isEmpty()) return new ArrayList<>();
        for (Track t : tracks) {
            if (t.title.toLowerCase(Locale.ROOT).contains(needle) || t.artistLine.toLowerCase(Locale.ROOT).contains(needle)) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparingInt((Track t) -> -t.plays));
        return originals(list);
    }

    /**
     * Albums whose title or artists match, then public (non-user) and user playlists whose title matches; either also
     * when it holds a track that matches, as a search page lists the releases of the tracks it finds.
     */
    synchronized List<Playlist> searchPlaylists(String q) {
        String needle = q.toLowerCase(Locale.ROOT).trim();
        List<Playlist> out = new ArrayList<>();
        if (needle.isEmpty()) return out;
        Set<Track> found = new HashSet<>();
        for (AudioItem a : searchAudios(q)) found.add(a.track);
        for (Playlist a : albums.values()) {
            if (a.title.toLowerCase(Locale.ROOT).contains(needle)
                    || artistLine(a.artists, "").toLowerCase(Locale.ROOT).contains(needle) || holds(a, found)) out.add(a);
        }
        for (Playlist p : playlists.values()) {
            if (!p.deleted && (p.title.toLowerCase(Locale.ROOT).contains(needle) || holds(p, found))) out.add(p);
        }
        return out;
    }

    private static boolean holds(Playlist p, Set<Track> tracks) {
        for (AudioItem a : p.items) if (tracks.contains(a.track)) return true;
        return false;
    }

    // ------------------------------------------------------------------ state changes

    /** audio.add: a copy in the user's music (the existing copy if the recording is there already). */
    synchronized AudioItem addToMusic(long user, AudioItem source) {
        List<AudioItem> list = music.computeIfAbsent(user, k -> new ArrayList<>());
        for (AudioItem a : list) if (a.track == source.track) return a;
        AudioItem item;
        if (source.track.ownerId == user) {
            item = audioIndex.get(source.track.key());
        } else {
            item = new AudioItem(user, nextCopyId++, source.track);
            audioIndex.put(item.key(), item);
        }
        list.add(0, item);
        return item;
    }

    /** delete_audio: removes the audio from the owner's music. */
    synchronized boolean removeFromMusic(long owner, AudioItem item) {
        List<AudioItem> list = music.get(owner);
        return list != null && list.remove(item);
    }

    synchronized Playlist createPlaylist(long owner, String title, String description, List<AudioItem> items) {
        int id = 1;
        for (Playlist p : playlists.values()) if (p.ownerId == owner) id = Math.max(id, p.id + 1);
        Playlist p = new Playlist(owner, id, false);
        p.title = title;
        p.description = description == null ? "" : description;
        p.items.addAll(items);
        p.updated = System.currentTimeMillis() / 1000;
        playlists.put(p.key(), p);
        return p;
    }

    synchronized void editPlaylist(Playlist p, String title, List<AudioItem> items) {
        if (title != null && !title.trim().isEmpty()) p.title = title;
        p.items.clear();
        p.items.addAll(items);
        p.updated = System.currentTimeMillis() / 1000;
    }

    synchronized void deletePlaylist(Playlist p) {
        p.deleted = true;
    }

    /** follow_playlist toggles: returns whether the user follows afterwards. */
    synchronized boolean toggleFollow(long user, Playlist p) {
        if (!p.followers.remove(user)) {
            p.followers.add(user);
            return true;
        }
        return false;
    }

    synchronized boolean addToPlaylist(Playlist p, AudioItem item) {
        for (AudioItem a : p.items) if (a.track == item.track) return false;
        p.items.add(0, item);
        p.updated = System.currentTimeMillis() / 1000;
        return true;
    }

    /** polls.addVote: 1 when counted, 0 when the user had voted already. */
    synchronized int vote(long user, List<Integer> answerIds) {
        if (poll.voters.containsKey(user)) return 0;
        for (int id : answerIds) {
            for (Answer a : poll.answers) if (a.id == id) a.votes++;
        }
        poll.voters.put(user, new ArrayList<>(answerIds));
        return 1;
    }

    synchronized int pollTotal() {
        int n = 0;
        for (Answer a : poll.answers) n += a.votes;
        return n;
    }
}
