/*
 * Turns music responses, given as JSON objects, JSON arrays or HTML fragments parsed with Jsoup,
 * into the app's Playlist, Audio, Artist, Friend, Group and Explore objects. Lists are wrapped in
 * section objects that carry a title, a continuation token and a has-more flag. Tracks, whether
 * JSON list entries or the data-audio attribute of HTML rows, go through getFutureAudio into
 * getAudioFromAudioData on a thread pool. That parser reads positional fields, picks a cache
 * folder from preferences and, with storage permission, checks SQLiteDb for a stored copy. The
 * only shared state is the lazily created singleton; failures are logged and become null, an empty
 * list or a default-constructed section, depending on the method.
 */
package ru.syvitro.skachat.helper;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.dao.Artist;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.AudioAlbum;
import ru.syvitro.skachat.dao.AudioArtist;
import ru.syvitro.skachat.dao.Explore;
import ru.syvitro.skachat.dao.Friend;
import ru.syvitro.skachat.dao.Group;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionArtist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.dao.SectionExplore;
import ru.syvitro.skachat.dao.SectionFriend;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.db.SQLiteDb;

public class ApiHelper {

    private static ApiHelper instance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls; the null
     * check has no locking around it.
     */
    public static ApiHelper getInstance() {
        if (instance == null) {
            instance = new ApiHelper();
        }
        return instance;
    }

    /**
     * Returns null when the "playlists" key is missing, and also when loadPlaylistFromJsonArr
     * fails on any item.
     */
    public List<Playlist> loadPlaylistFromJsonObj(JSONObject response, boolean isFollowed) {
        try {
            JSONArray items = response.getJSONArray("playlists");
            return loadPlaylistFromJsonArr(items, isFollowed);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * All-or-nothing: one item lacking any of the keys read below makes the whole call return null
     * rather than a partial list.
     */
    public List<Playlist> loadPlaylistFromJsonArr(JSONArray items, boolean isFollowed) {
        List<Playlist> playlists = new ArrayList<>();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject info = items.getJSONObject(i);
                String id = info.getString("id");
                String type = info.getString("type");
                String ownerId = info.getString("ownerId");
                String accessKey = info.getString("accessHash");
                // The value is discarded, but getString still throws when "followHash" is absent,
                // so an item without it fails the whole list.
                info.getString("followHash");
                // A playlist counts as followed if either its own flag or the caller's isFollowed
                // is true, so passing true marks every item followed.
                boolean followed = info.getBoolean("isFollowed") || isFollowed;
                String trackCount = info.getString("totalCount");
                String title = info.getString("title");
                // authorName may hold HTML; only the text of the artist link anchors is kept. A
                // plain name such as "Name" has no such anchor, selects to "", and the next line
                // falls back to the raw string.
                String authorName = Jsoup.parse(info.getString("authorName")).select("a.audio_pl_snippet__artist_link").text();
                authorName = authorName.isEmpty() ? info.getString("authorName") : authorName;
                String cover = info.getString("coverUrl");
                String fullId;
                // For example, type "playlist", ownerId "12" and id "34" give
                // "music/playlist/12_34"; every other type is written as an album and also gets
                // the access key: "music/album/12_34_key".
                if (type.equals("playlist")) {
                    fullId = "music/" + type + "/" + ownerId + "_" + id;
                } else {
                    fullId = "music/" + "album" + "/" + ownerId + "_" + id + "_" + accessKey;
                }
                Playlist playlist = new Playlist(1, id, ownerId, accessKey, fullId, title, authorName, cover, trackCount);

                Log.e("TAG", "isFollowed: " + followed);
                playlist.setFollowed(followed);

                playlists.add(playlist);
            }
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }

        return playlists;
    }

    /**
     * Each element of "list" must itself be an array; an element that is not is skipped without
     * advancing line. A missing "list" key yields an empty list, not null. A new pool of 30
     * threads is created on every call.
     */
    public List<Audio> loadAudiosFromJson(JSONObject response, int parentSection, String from) {
        ExecutorService executorService = Executors.newFixedThreadPool(30);
        List<Future<Audio>> futures = new ArrayList<>();
        List<Audio> audios = new ArrayList<>();
        int line = 0;

        long start = System.currentTimeMillis();
        try {
            JSONArray items = response.getJSONArray("list");
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONArray audioJSONData = items.getJSONArray(i);
                    futures.add(getFutureAudio(executorService, audioJSONData, line, parentSection, from));

                    line++;
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            // Futures are joined in submit order, so results keep the input order although up to
            // 30 run at once. A failed future or an entry that did not parse is skipped, and line
            // is set again so it stays the audio's index.
            for (Future<Audio> future : futures) {
                try {
                    Audio audio = future.get();
                    if (audio != null) {
                        audio.setLine(audios.size());
                        audios.add(audio);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            // Every future has already been joined above, so no task is still running. shutdown
            // lets the pool's threads end, which a fixed pool's threads otherwise never do, and
            // the 10-second wait returns at once.
            executorService.shutdown();
            try {
                executorService.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.e("TAG", "durationnnnn: " + (System.currentTimeMillis() - start) + ", size: " + audios.size());

        } catch (Exception ignored) {
            return new ArrayList<>();
        }

        return audios;
    }

    /**
     * getAudioFromAudioData catches its own errors and returns null, which the joining loops skip;
     * the catch here turns any other exception into a blank Audio, which those loops keep because
     * it is not null.
     */
    private Future<Audio> getFutureAudio(ExecutorService executorService, JSONArray audioJSONData, int line, int parentSection, String from) {
        return executorService.submit(() -> {
            try {
                return getAudioFromAudioData(audioJSONData, line, parentSection, from);
            } catch (Exception error) {
                return new Audio();
            }
        });
    }

    /**
     * Fields are read by position: 0 id, 1 owner id, 3 title, 4 artist, 5 duration in seconds, 13
     * a slash-separated hash string, 14 covers, 17 artist objects, 19 album. If any of 0, 1, 3, 4,
     * 5 or 14 is missing, the outer catch returns null. The album, artists and hashes fall back to
     * defaults instead.
     */
    private Audio getAudioFromAudioData(JSONArray audioJSONData, int line, int parentSection, String from){
        try {
            String title = audioJSONData.getString(3);
            String id = audioJSONData.getString(0);
            String ownerId = audioJSONData.getString(1);
            String artist = audioJSONData.getString(4);
            AudioAlbum audioAlbum = new AudioAlbum();
            try {
                JSONArray albumObj = audioJSONData.getJSONArray(19);
                // The album's constructor takes element 1 first, then element 0, then element 2.
                audioAlbum = new AudioAlbum(albumObj.getString(1), albumObj.getString(0), albumObj.getString(2));
            } catch (Exception ignore) {
            }

            long duration = audioJSONData.getLong(5);

            AudioArtist[] audioArtists = new AudioArtist[0];
            try {
                // The array is sized from field 17 before filling. A malformed entry breaks out of
                // the loop and leaves that slot and all later slots null.
                audioArtists = new AudioArtist[audioJSONData.getJSONArray(17).length()];
                for (int y = 0; y < audioJSONData.getJSONArray(17).length(); y++) {
                    try {
                        String artistId = audioJSONData.getJSONArray(17).getJSONObject(y).getString("id");
                        String artistName = audioJSONData.getJSONArray(17).getJSONObject(y).getString("name");
                        audioArtists[y] = new AudioArtist(artistId, artistName);
                    } catch (Exception ignore) {
                        break;
                    }
                }
            } catch (Exception ignore) {
            }

            String accessKey = "";
            try {
                // With field 13 as "a/b/c/d/e/f", the key is "d" and the link below is
                // ownerId_id_c_f. With fewer than four segments the key stays "", and with fewer
                // than six the link fails, so the audio is blocked.
                accessKey = audioJSONData.getString(13).split("/")[3];
            } catch (Exception ignore) {
            }

            // link built from the owner id, the id and the hashes in field 13; without them the audio is blocked
            String albumLink = "";
            boolean block = false;
            try {
                albumLink = ownerId + "_" + id + "_" + audioJSONData.getString(13).split("/")[2] + "_" + audioJSONData.getString(13).split("/")[5];
            } catch (Exception ignore) {
                block = true;
            }

            String cover = audioJSONData.getString(14);
            // Keeps the second comma-separated part. A non-empty cover with no comma throws, so
            // the outer catch returns null for the whole audio.
            if (!cover.equals("")) {
                cover = cover.split(",")[1];
            }

            // Duration is stored in seconds and converted to milliseconds for the formatter; the
            // raw seconds are kept separately by setDurationMS.
            String time = Helper.getInstance().makeShortTimeString(duration * 1000);

            Audio audio = new Audio();
            audio.setBlock(block);
            audio.setLine(line);
            audio.setId(id);
            audio.setOwnerId(ownerId);
            audio.setFrom(from);
            Log.e("TAG", "section: " + parentSection);

            // The owner-id test runs first, so the user's own tracks always go to /AUDIOS_MY_MUSIC
            // whatever the section. When no id is stored, the default "demo" is compared. Other
            // tracks use the folder for section 3 or 9, or "" for any other section.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.get());
            String cacheFolder = "";
            if (ownerId.equals(sharedPrefs.getString("pref_vk_user_id", "demo"))) {
                cacheFolder = "/AUDIOS_MY_MUSIC";
            } else if(parentSection == 3) {
                cacheFolder += "/AUDIOS_MY_PLAYLIST";
            } else if(parentSection == 9) {
                cacheFolder += "/AUDIOS_HOME";
            }
            audio.setCacheFolder(cacheFolder);

            // Null slots left by the artist loop print as "null" inside the Arrays.toString
            // output.
            audio.setCacheName(Helper.generateCachedItemName(audioArtists, title));
            audio.setTitle(title);
            audio.setArtist(artist);
            audio.setArtistIds(Arrays.toString(audioArtists));
            audio.setAlbumStr(audioAlbum.toString());
            audio.setCover(cover);
            audio.setLink(albumLink);
            audio.setSection(parentSection);
            audio.setDuration(time);
            audio.setDurationMS(duration);
            audio.setAccessHash(accessKey);

            // Needs storage permission before querying SQLiteDb. A stored copy lifts the block
            // from a track that has no usable link and sets type 2; otherwise the type is 1.
            // Without permission the type is 1 and the block flag is kept.
            if (Helper.checkStoragePermission(App.get())) {
                boolean offlined = SQLiteDb.getInstance().checkItemExists(audio);
                if (audio.isBlock()) {
                    audio.setBlock(!offlined);
                }
                audio.setType(offlined ? 2 : 1);
            } else {
                audio.setType(1);
            }
            return audio;
        } catch (Exception error) {
            Log.e("TAG", "getAudioFromAudioData: error: " + error.getMessage());
        }
        return null;
    }

    /**
     * Element 0 of the response is an HTML string of gallery items. An item without a usable
     * background image is left out rather than added with an empty cover. Any failure returns an
     * empty SectionExplore.
     */
    public SectionExplore loadSectionGallery(JSONArray response) {
        try {
            String sectionStr = response.getString(0);
            Elements elements = Jsoup.parse(sectionStr).select("div.ui_gallery_item");
            List<Explore> items = new ArrayList<>();
            for (Element element : elements) {
                String link = element.select("a.BannerItem__link").attr("href");
                String cover = element.select("div.Banner__backgroundImage").attr("style");
                // For a style such as "background-image:url(X);", the second part is "X);" and the
                // check below cuts it to "X".
                String[] styleParts = cover.split("image:url\\(");
                // The last path segment splits on "_" into owner id, id and key, in that order:
                // "/x/12_34_ab" gives ownerId "12", id "34" and key "ab". Missing parts stay
                // empty.
                String[] idParts = link.split("/")[link.split("/").length - 1].split("_");
                String ownerId = "";
                if (idParts.length > 0) {
                    ownerId = idParts[0];
                }
                String id = "";
                if (idParts.length > 1) {
                    id = idParts[1];
                }
                String accessKey = "";
                if (idParts.length > 2) {
                    accessKey = idParts[2];
                }
                if (styleParts.length > 1 && styleParts[1].split("\\);").length > 0) {
                    cover = styleParts[1].split("\\);")[0];
                    String title = element.select("div.BannerItem__title").text();
                    String description = element.select("div.BannerItem__text").text();
                    Explore explore = new Explore(id, ownerId, accessKey, title, description, cover, link);
                    items.add(explore);
                }
            }
            return new SectionExplore(items);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionExplore();
    }

    /**
     * A malformed item is skipped and the rest are kept. A missing "response" or "items" yields an
     * empty list; the result is never null.
     */
    public List<Group> loadGroups(JSONObject response) {
        List<Group> items = new ArrayList<>();
        try {
            JSONArray jsonArray = response.getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject data = jsonArray.getJSONObject(i);
                    String id = data.getString("id");
                    String title = data.getString("name");
                    String cover = data.getString("photo_200");

                    Group group = new Group(id, title, cover);
                    items.add(group);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Same skipping as loadGroups. The section title comes from a string resource, the token is
     * the literal "nextFrom" and has-more is false, so this section never asks for more.
     */
    public SectionFriend loadSectionFriend(JSONObject response) {
        try {
            List<Friend> items = new ArrayList<>();
            JSONArray jsonArray = response.getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject data = jsonArray.getJSONObject(i);
                    String id = data.getString("id");
                    String firstName = data.getString("first_name");
                    String lastName = data.getString("last_name");
                    String cover = data.getString("photo_200");

                    Friend friend = new Friend(id, firstName, lastName, cover);
                    items.add(friend);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            return new SectionFriend(App.get().getResources().getString(R.string.txt_my_friends), "nextFrom", false, items);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionFriend();
    }

    /**
     * Reads the same friend-shaped items as loadSectionFriend, joins first and last name into one
     * artist name and reuses the friends title resource.
     */
    public SectionArtist loadSectionArtist(JSONObject response) {
        try {
            List<Artist> items = new ArrayList<>();
            JSONArray jsonArray = response.getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject data = jsonArray.getJSONObject(i);
                    String id = data.getString("id");
                    String firstName = data.getString("first_name");
                    String lastName = data.getString("last_name");
                    String cover = data.getString("photo_200");

                    Artist artist = new Artist(1, id, firstName + " " + lastName, cover);
                    items.add(artist);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
            return new SectionArtist(App.get().getResources().getString(R.string.txt_my_friends), "nextFrom", false, items);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionArtist();
    }

    /**
     * Returns null when the HTML has no owner items, and a default section when parsing fails, so
     * callers can tell the two apart. Attribute reads on several matched blocks take the first
     * block that has the attribute.
     */
    public SectionArtist loadSectionArtistFromHtml(String sectionStr, boolean isMore) {
        try {

            Element elementDom = Jsoup.parse(sectionStr);
            Elements elements = elementDom.select("div.audio_owner_item");

            if (elements.size() == 0) {
                return null;
            }

            String sectionTitle = elementDom.select("h2.CatalogBlock__title").text();

            String nextFrom = elementDom.select("div.CatalogBlock__content").attr("data-next");
            String sectionId = elementDom.select("div.CatalogBlock__content").attr("data-id");

            List<Artist> items = new ArrayList<>();
            for (Element element : elements) {
                // The owner id is the first argument of playPlaylist( in onclick:
                // "playPlaylist(-5, x)" gives "-5". A row without it throws, and the whole section
                // falls back to the default.
                String ownerId = element.select("div.audio_owner_item__play").attr("onclick").split("playPlaylist\\(")[1].split(",")[0];
                String name = element.select("div.audio_item__title").text();
                String cover = "";
                try {
                    // The cover is optional; a missing url( in the style leaves it "".
                    cover = element.select("div.audio_owner_item__img").attr("style").split("url\\(")[1].split("\\)")[0];
                } catch (Exception ignore) {
                }

                Artist artist = new Artist(1, ownerId, name, cover);
                items.add(artist);
            }
            // When isMore is true the token is dropped, but has-more is still derived from the
            // data-next attribute.
            SectionArtist section = new SectionArtist(sectionTitle, !isMore ? nextFrom : null, !nextFrom.isEmpty(), items);
            section.setSectionId(sectionId);
            return section;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionArtist();
    }

    /**
     * Element [0][0] is HTML used only for the title; element 1 holds nextFrom and the playlists.
     * If the playlists fail to parse, the section is built with a null list.
     */
    public SectionPlaylist loadSectionPlaylistAlbum(JSONArray response, boolean isFollowed) {
        try {
            String sectionStr = response.getJSONArray(0).getString(0);
            JSONObject jsonObject = response.getJSONObject(1);

            String sectionTitle = Jsoup.parse(sectionStr).select("h2.CatalogBlock__title").text();
            String nextFrom = jsonObject.getString("nextFrom");

            return new SectionPlaylist(1, sectionTitle, nextFrom, !nextFrom.isEmpty(), loadPlaylistFromJsonObj(jsonObject, isFollowed));
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionPlaylist();
    }

    public SectionPlaylist loadSectionPlaylistAlbumFromHtml(String sectionStr, boolean isMore) {
        try {
            Element elementDom = Jsoup.parse(sectionStr);
            Elements elements = elementDom.select("div.audio_pl_item2");
            if (elements.size() == 0) {
                return null;
            }

            String sectionTitle = elementDom.select("h2.CatalogBlock__title").text();
            String nextFrom = elementDom.select("div.CatalogBlock__content").attr("data-next");
            String sectionId = elementDom.select("div.CatalogBlock__content").attr("data-id");

            // A block whose data-type is music_playlists overrides the token and id taken from the
            // first block; with no such block the first block's values stay.
            Elements elementBlocks = elementDom.select("div.CatalogBlock__content");
            for (Element elementBlock : elementBlocks) {
                if (elementBlock.attr("data-type").equals("music_playlists")) {
                    nextFrom = elementBlock.attr("data-next");
                    sectionId = elementBlock.attr("data-id");
                    break;
                }
            }

            List<Playlist> items = new ArrayList<>();
            // A row that throws in getPlaylistFromHtmlElement aborts the whole method into its
            // default-section fallback.
            for (Element element : elements) {
                Playlist playlist = getPlaylistFromHtmlElement(element);
                items.add(playlist);
            }
            SectionPlaylist section = new SectionPlaylist(1, sectionTitle, !isMore ? nextFrom : null, !nextFrom.isEmpty(), items);
            section.setSectionId(sectionId);
            return section;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionPlaylist();
    }

    /**
     * For href "/music/album/12_34_ab", splitting on "_" gives ownerId "12", id "34", key "ab" and
     * fullId "music/album/12_34_ab". With fewer underscore parts, id and key fall back to the
     * first part. An empty href makes substring(1) throw to the caller.
     */
    private Playlist getPlaylistFromHtmlElement(Element element) {
        String link = element.select("a.audio_pl__cover").attr("href");
        String id = link.split("_").length > 1 ? link.split("_")[1] : link.split("_")[0];
        String ownerId = link.split("_")[0].split("/")[link.split("_")[0].split("/").length - 1];
        String accessKey = link.split("_").length > 2 ? link.split("_")[2] : link.split("_")[0];
        String trackCount = element.select("div.audio_pl__stats_count").text();
        String title = element.select("a.audio_item__title").text();
        String author = element.select("a.audio_pl_snippet__artist_link").text();
        String fullId = element.select("a.audio_pl__cover").attr("href").substring(1);
        String cover;
        try {
            // Takes the cover from url('…') in the style and falls back to the src of an inner
            // img, which is "" when none exists.
            cover = element.select("a.audio_pl__cover").attr("style").split("url\\('")[1].split("'\\)")[0];
        } catch (Exception err) {
            try {
                cover = element.select("a.audio_pl__cover").select("img").attr("src");
            } catch (Exception e) {
                e.printStackTrace();
                cover = "";
            }
        }
        return new Playlist(1, id, ownerId, accessKey, fullId, title, author, cover, trackCount);
    }

    /**
     * Same row parsing as loadSectionPlaylistAlbumFromHtml, but with search-result selectors. The
     * section never carries a token, while has-more still reflects the slider's data-next.
     */
    public SectionPlaylist loadSectionPlaylistAlbumFromSearchHtml(String sectionStr) {
        try {

            Element elementDom = Jsoup.parse(sectionStr);
            Elements elements = elementDom.select("div.audio_pl_item2");

            if (elements.size() == 0) {
                return null;
            }

            String sectionTitle = elementDom.select("h2.CatalogSearchGlobalAlbumsHeader").text();

            String nextFrom = elementDom.select("div.CatalogBlock__layout--slider").attr("data-next");
            String sectionId = elementDom.select("div.CatalogBlock__search_global_albums").attr("data-id");

            List<Playlist> items = new ArrayList<>();

            for (Element element : elements) {

                Playlist playlist = getPlaylistFromHtmlElement(element);

                items.add(playlist);
            }
            SectionPlaylist section = new SectionPlaylist(1, sectionTitle, null, !nextFrom.isEmpty(), items);
            section.setSectionId(sectionId);
            return section;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionPlaylist();
    }

    /**
     * The token comes from the top-level response, while title, id and hasMore come from the
     * nested "playlist"; hasMore stays false when absent. Tracks are parsed as section 9, so
     * tracks owned by others are cached under /AUDIOS_HOME.
     */
    public SectionAudio loadSectionAudio(JSONObject response) {
        try {
            JSONObject jsonObject = response.getJSONObject("playlist");
            String sectionTitle = jsonObject.getString("title");
            String nextFrom = response.getString("nextFrom");
            boolean hasMore = false;
            try {
                hasMore = jsonObject.getBoolean("hasMore");
            } catch (Exception err) {
                err.printStackTrace();
            }

            String playlistId = jsonObject.getString("id");
            return new SectionAudio(1, playlistId, sectionTitle, nextFrom, hasMore, loadAudiosFromJson(jsonObject, 9, "fromAudios"));
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionAudio();
    }

    /**
     * The cached pool has no thread limit, so a page with many rows can run that many parsing
     * tasks at once. A row whose data-audio is not a JSON array is skipped without advancing line.
     */
    public SectionAudio loadSectionAudioFromHtml(String sectionStr, int parentSection, boolean isPlaylist, boolean isMore, String from) {
        try {
            ExecutorService executorService = Executors.newCachedThreadPool();
            List<Future<Audio>> futures = new ArrayList<>();

            Element elementDom = Jsoup.parse(sectionStr);
            Elements elements = elementDom.select("div.audio_row");
            if (elements.size() == 0) {
                return null;
            }

            String sectionTitle = elementDom.select("h2.CatalogBlock__title").text();

            String nextFrom = elementDom.select("div.CatalogBlock__content").attr("data-next");
            String sectionId = elementDom.select("div.CatalogBlock__content").attr("data-id");

            // As with playlists, a block whose data-type is music_audios overrides the first
            // block's token and id.
            Elements elementBlocks = elementDom.select("div.CatalogBlock__content");
            for (Element elementBlock : elementBlocks) {
                if (elementBlock.attr("data-type").equals("music_audios")) {
                    nextFrom = elementBlock.attr("data-next");
                    sectionId = elementBlock.attr("data-id");
                    break;
                }
            }

            // For playlists, the id is the first quoted argument of playBlockPlaylist('…') on the
            // play button; if that is missing the method falls back to the default section.
            // Otherwise the block id is used.
            String playlistId = isPlaylist ? elementDom.select("button.MusicAuthor__playButton").attr("onclick").split("playBlockPlaylist\\('")[1].split("'")[0] : sectionId;
            int line = 0;
            List<Audio> items = new ArrayList<>();
            for (Element element : elements) {
                try {
                    String data = element.select("div.audio_row_with_cover").attr("data-audio");
                    JSONArray audioJSONData = new JSONArray(data);
                    futures.add(getFutureAudio(executorService, audioJSONData, line, parentSection, from));

                    line++;
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            for (Future<Audio> future : futures) {
                try {
                    Audio audio = future.get();
                    if (audio != null) {
                        audio.setLine(items.size());
                        items.add(audio);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            // Every future has been joined by now; shutdown lets the cached pool's threads end.
            executorService.shutdown();
            try {
                executorService.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Has-more is always false here, while the token is kept unless isMore is set.
            return new SectionAudio(1, playlistId, sectionTitle, !isMore ? nextFrom : null, false, items);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return new SectionAudio();
    }
}
