/*
 * Wraps the app's VK audio calls in two styles. Retrofit requests through App.getAudioApi() send
 * the user's session cookie to the web audio endpoint and parse the JSON payload it returns. VK
 * SDK requests send an access token instead. Every request runs asynchronously. Read results reach
 * screens as Data events on the default EventBus, carrying the caller's tag and an event type
 * string, while write actions answer through OnSuccessListener or a Toast. Parse failures in the
 * cookie-based readers go through checkError. Cookie, user id and token are read from the default
 * SharedPreferences on each call, and two calls write values back into them.
 */
package ru.syvitro.skachat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Group;
import ru.syvitro.skachat.dao.SectionArtist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.dao.SectionFriend;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.helper.ApiHelper;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.OnAudioUrlUpdateListener;
import ru.syvitro.skachat.listener.OnSuccessListener;

public class ApiUtil {
    private final String TAG = "ApiUtil";
    public static final int CHECKED_MUSIC_SIZE = 0;
    public static final int CHECKED_MUSIC_DEFAULT_SIZE = 1;
    /**
     * Only getArtistPage hands this browser identification string to the audio API; the
     * cookie-based calls below do not pass it.
     */
    private final String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.198 Safari/537.36";
    /**
     * Read on every request for the cookie, user id and token, and written by checkMyMusicListSize
     * (login flag) and getUserData (profile name and photo).
     */
    private final SharedPreferences pref;
    /**
     * Used from the callbacks for dialogs, toasts and string resources. Because the shared
     * instance is built once, every getInstance caller gets the Context passed on the first call.
     */
    private final Context context;
    /**
     * Lazily filled by getInstance. Objects built directly with the public constructor are
     * separate and do not touch this field.
     */
    private static ApiUtil instance;
    /**
     * checkError looks for this text at the start of the exception message. A match posts the
     * empty Data without an error dialog, so changing the text changes which failures are silent.
     */
    private static final String EMPTY_ERROR_MESSAGE = "Value false at 0 of type java.lang.Boolean cannot be converted to ";
    /**
     * checkError looks for this text anywhere in the exception message, not only at its start. A
     * match calls the listener with false and posts no Data event, so the caller's listener is the
     * only thing told about the failure.
     */
    private static final String COOKIE_ERROR_MESSAGE = "java.lang.String cannot be converted to ";

    public ApiUtil(Context context) {
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The context argument matters only on the first call. For example, if screen A calls first
     * and screen B calls later, B receives the object built with A's context.
     */
    public static ApiUtil getInstance(Context context) {
        if (instance == null) instance = new ApiUtil(context);
        return instance;
    }

    /**
     * Fetches the artist page and posts its raw text unparsed as event "artistPage" with the fixed
     * tag "ArtistPage_", not a caller-chosen tag. When the request or read fails, no event is
     * posted and only an error dialog appears.
     */
    public void getArtistPage(String artistId) {
        // One-element arrays let the anonymous callback write values while the captured local
        // stays effectively final. The same pattern is used in the other request methods.
        final String[] tags = new String[1];
        final String[] body = new String[1];
        App.getAudioApi().artist(userAgent, artistId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for a non-2xx reply, so this line throws and the
                    // catch shows the dialog instead of posting.
                    body[0] = response.body().string();
                    tags[0] = "ArtistPage_";
                    EventBus.getDefault().post(new Data(tags, "artistPage", body[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.showErrorDialog(context, e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Helper.showErrorDialog(context, t.getMessage());
            }
        });
    }

    /**
     * Loads one page of a catalog section and turns it into a SectionAudio via ApiHelper. The
     * section id is stamped on the result so receivers know which section it belongs to. The
     * result is posted under the caller's eventType, so one method can feed several screens.
     */
    public void getSectionAudioSongs(String tag, String sectionId, String startFrom, String eventType, OnSuccessListener onSuccessListener) {
        final String[] tags = new String[]{tag};
        final String[] body = new String[1];
        // The saved preference wins. The WebView cookie for vk.com is only the fallback when no
        // preference is stored.
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("al", "1");
        // A null startFrom leaves out the key and asks for the first page; any other value is sent
        // as the paging position.
        if (startFrom != null) {
            params.put("start_from", startFrom);
        }
        params.put("act", "load_catalog_section");
        params.put("section_id", sectionId);

        App.getAudioApi().alAudio(userCookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    // The reply begins with an HTML comment marker that JSONObject cannot parse.
                    // Removing every "<!--" turns, for example, "<!--{"payload":[0,[…]]}" into a
                    // parseable object. Any occurrence inside string values is removed as well.
                    JSONArray jsonArray = new JSONObject(body[0].replace("<!--", ""))
                            .getJSONArray("payload")
                            .getJSONArray(1);
                    // The expected shape is payload = [x, [a, sectionObject, …]], so element 1 of
                    // payload[1] is the section object. A missing element or a different type
                    // throws and routes to checkError.
                    SectionAudio sectionAudio = ApiHelper.getInstance().loadSectionAudio(jsonArray.getJSONObject(1));
                    sectionAudio.setSectionId(sectionId);
                    EventBus.getDefault().post(new Data(tags, eventType, sectionAudio));

                } catch (Exception e) {
                    // Apart from the cookie case, a parse failure posts an empty SectionAudio with
                    // the same tags and eventType. The receiver can then clear its loading state.
                    checkError(e, onSuccessListener, new Data(tags, eventType, new SectionAudio()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure posts the same empty result as a parse failure and also shows
                // the failure text in a dialog.
                EventBus.getDefault().post(new Data(tags, eventType, new SectionAudio()));
                Helper.showErrorDialog(context, t.getMessage());
            }
        });
    }

    /**
     * Sends the same catalog request as getSectionAudioSongs, but hands the whole payload[1] array
     * to the playlist parser. isMyPlaylist is passed through so the parser can treat the user's
     * own playlists differently.
     */
    public void getPlaylists(String tag, String sectionId, String startFrom, boolean isMyPlaylist, String eventType, OnSuccessListener onSuccessListener) {
        final String[] tags = new String[]{tag};
        final String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("al", "1");
        if (startFrom != null) {
            params.put("start_from", startFrom);
        }
        params.put("act", "load_catalog_section");
        params.put("section_id", sectionId);

        App.getAudioApi().alAudio(userCookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    JSONArray jsonArray = new JSONObject(body[0].replace("<!--", ""))
                            .getJSONArray("payload")
                            .getJSONArray(1);
                    // Unlike the audio variant, the parser receives the whole inner array rather
                    // than its element 1.
                    SectionPlaylist sectionPlaylist = ApiHelper.getInstance().loadSectionPlaylistAlbum(jsonArray, isMyPlaylist);
                    sectionPlaylist.setSectionId(sectionId);
                    EventBus.getDefault().post(new Data(tags, eventType, sectionPlaylist));

                } catch (Exception e) {
                    checkError(e, onSuccessListener, new Data(tags, eventType, new SectionPlaylist()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                EventBus.getDefault().post(new Data(tags, eventType, new SectionPlaylist()));
                Helper.showErrorDialog(context, t.getMessage());
            }
        });
    }

    /**
     * Loads a further page of the fixed explore section and posts the parsed reply as
     * "exploreMore" without checking its inner structure. Receivers must walk payload themselves.
     */
    public void getExploreMore(String tag, String startFrom, OnSuccessListener onSuccessListener) {
        final String[] tags = new String[]{tag};
        final String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("al", "1");
        // startFrom is put unconditionally here, unlike the null check in getSectionAudioSongs.
        params.put("start_from", startFrom);
        params.put("act", "load_catalog_section");
        // This section id must stay identical to the one in getExplore so that paging continues
        // the same section.
        params.put("section_id", "PUldVA8FR0RzSVNUUEwbCikZDFQZFlJEfFpFVA0WUVJwWFpBBgVeVzs");

        App.getAudioApi().alAudio(userCookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""));
                    EventBus.getDefault().post(new Data(tags, "exploreMore", jsonObject));

                } catch (Exception e) {
                    checkError(e, onSuccessListener, new Data(tags, "exploreMore", new JSONObject()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                EventBus.getDefault().post(new Data(tags, "exploreMore", new JSONObject()));
                Helper.showErrorDialog(context, t.getMessage());
            }
        });
    }

    /**
     * Loads the first page of the fixed explore section. It posts the parsed reply as "explore"
     * only after checking that payload[1] holds an array at 0 and an object at 1.
     */
    public void getExplore(String tag, OnSuccessListener onSuccessListener) {
        final String[] tags = new String[]{tag};
        final String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("al", "1");
        params.put("act", "load_catalog_section");
        params.put("section_id", "PUldVA8FR0RzSVNUUEwbCikZDFQZFlJEfFpFVA0WUVJwWFpBBgVeVzs");

        App.getAudioApi().alAudio(userCookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""));
                    JSONArray jsonArray = jsonObject
                            .getJSONArray("payload")
                            .getJSONArray(1);
                    // Throws if the payload doesn't have the expected structure
                    jsonArray.getJSONArray(0);
                    jsonArray.getJSONObject(1);
                    // Posts the whole reply object, not the checked inner array, so receivers
                    // index into payload[1] again.
                    EventBus.getDefault().post(new Data(tags, "explore", jsonObject));

                } catch (Exception e) {
                    checkError(e, onSuccessListener, new Data(tags, "explore", new JSONObject()));
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                EventBus.getDefault().post(new Data(tags, "explore", new JSONObject()));
                Helper.showErrorDialog(context, t.getMessage());
            }
        });
    }

    /**
     * Requests the owner's playlist section with playlist_id "-1" and offset 0, then posts the
     * first object of payload[1] as "artistSongs". fromId and ownerId are sent as given.
     */
    public void getUserSongs(String fromId, String ownerId, String tag, OnSuccessListener onSuccessListener) {
        final String[] tags = new String[]{tag};
        final String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("act", "load_section");
        params.put("al", "1");
        params.put("claim", "1");
        params.put("from_id", fromId);
        params.put("is_loading_all", "1");
        params.put("offset", "0");
        params.put("owner_id", ownerId);
        params.put("playlist_id", "-1");
        params.put("type", "playlist");

        App.getAudioApi().alAudio(userCookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""))
                            .getJSONArray("payload").getJSONArray(1)
                            .getJSONObject(0);
                    EventBus.getDefault().post(new Data(tags, "artistSongs", jsonObject));

                } catch (Exception e) {
                    checkError(e, onSuccessListener, new Data(tags, "artistSongs", new JSONObject()));
                }
                // Runs on both the success and the checkError path. When Retrofit returned no body
                // (a non-2xx reply), this is skipped.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                EventBus.getDefault().post(new Data(tags, "artistSongs", new JSONObject()));
                Helper.showErrorDialog(context, t.getMessage());
            }
        });
    }

    /**
     * Does the same as getUserSongs but for one named playlist. access_hash is sent along with the
     * playlist id, and the result goes out under "playlistSongs".
     */
    public void getPlaylistSongs(String fromId, String ownerId, String playlistId, String accessHash, String tag, OnSuccessListener onSuccessListener) {
        final String[] tags = new String[]{tag};
        final String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("access_hash", accessHash);
        params.put("act", "load_section");
        params.put("al", "1");
        params.put("claim", "1");
        params.put("from_id", fromId);
        params.put("is_loading_all", "1");
        params.put("offset", "0");
        params.put("owner_id", ownerId);
        params.put("playlist_id", playlistId);
        params.put("type", "playlist");

        App.getAudioApi().alAudio(userCookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""))
                            .getJSONArray("payload").getJSONArray(1).getJSONObject(0);
                    EventBus.getDefault().post(new Data(tags, "playlistSongs", jsonObject));

                } catch (Exception e) {
                    checkError(e, onSuccessListener, new Data(tags, "playlistSongs", new JSONObject()));
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                EventBus.getDefault().post(new Data(tags, "playlistSongs", new JSONObject()));
                Helper.showErrorDialog(context, t.getMessage());
            }
        });
    }

    /**
     * Unlike the JSON readers, this reply is page script. The playlist object is cut out of a "new
     * PlayList(…);" call and posted under "playlistSongs", the same event type getPlaylistSongs
     * uses, so one receiver handles both.
     */
    public void getAlbumSongs(String query, String tag, OnSuccessListener onSuccessListener) {
        final String[] tags = new String[]{tag};
        final String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("__query", query);
        params.put("al", "-1");

        App.getAudioApi().alAudio(userCookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    // Keeps the text after the first "new PlayList" up to the next ");". It then
                    // turns escaped slashes and quotes into plain ones and removes newlines. For
                    // example, …new PlayList(7, {\"url\":\"a\/b\"});… becomes (7, {"url":"a/b"}.
                    String result = body[0].split("new PlayList")[1].split("\\);")[0]
                            .replace("\\/", "/")
                            .replace("\\/", "/")
                            .replace("\\/", "/")
                            .replace("\n", "")
                            .replace("\\\"", "\"")
                            .replace("FEDUK,", "FEDUK");
                    // Drops the first call argument, then every ", " that remains, then
                    // surrounding spaces. Tracing the example, "(7" is removed and then ", ",
                    // which leaves {"url":"a/b"}. Any ", " inside a string value is deleted too.
                    JSONObject jsonObject = new JSONObject(result.replace(result.split(", ")[0], "").replace(", ", "").trim());
                    EventBus.getDefault().post(new Data(tags, "playlistSongs", jsonObject));

                } catch (Exception e) {
                    checkError(e, onSuccessListener, new Data(tags, "playlistSongs", new JSONObject()));
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                EventBus.getDefault().post(new Data(tags, "playlistSongs", new JSONObject()));
                Helper.showErrorDialog(context, t.getMessage());
            }
        });
    }

    /**
     * Asks the server to delete a playlist and reports through the listener. The result is true
     * only when payload[0] reads as 0; a parse error or network failure gives false. page_owner_id
     * is the saved user id, or "demo" when none is saved.
     */
    public void deletePlaylist(String hash, String playlistId, String playlistOwnerId, OnSuccessListener onSuccessListener) {
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        final String myId = pref.getString("pref_vk_user_id", "demo");
        Map<String, String> params = new HashMap<>();
        params.put("act", "delete_playlist");
        params.put("al", "1");
        params.put("hash", hash);
        params.put("page_owner_id", myId);
        params.put("playlist_id", playlistId);
        params.put("playlist_owner_id", playlistOwnerId);

        // This overload takes the action name as an extra argument, as do the other write calls in
        // this class.
        App.getAudioApi().alAudio(userCookie, params, "delete_playlist").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string()
                            .replace("<!--", ""));
                    // For example, {"payload":[0,…]} gives true and {"payload":[8,…]} gives false.
                    // A non-numeric first element makes getInt throw, which also reports false.
                    int success = jsonObject.getJSONArray("payload").getInt(0);
                    onSuccessListener.onSuccess(success == 0);

                } catch (Exception e) {
                    onSuccessListener.onSuccess(false);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                onSuccessListener.onSuccess(false);
            }
        });
    }

    /**
     * Saves a playlist with the given title, audios and playlist id under the saved user id, with
     * cover "0" and an empty description. The result is read from payload[0] the same way as in
     * deletePlaylist.
     */
    public void createPlaylist(String audios, String title, String hash, String playlistId, OnSuccessListener onSuccessListener) {
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        final String userId = pref.getString("pref_vk_user_id", "demo");
        Map<String, String> params = new HashMap<>();
        params.put("Audios", audios);
        params.put("act", "save_playlist");
        params.put("al", "1");
        params.put("cover", "0");
        params.put("description", "");
        params.put("hash", hash);
        params.put("no_discover", "0");
        params.put("owner_id", userId);
        params.put("playlist_id", playlistId);
        params.put("title", title);

        App.getAudioApi().alAudio(userCookie, params, "save_playlist").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string()
                            .replace("<!--", ""));
                    int success = jsonObject.getJSONArray("payload").getInt(0);
                    onSuccessListener.onSuccess(success == 0);

                } catch (Exception e) {
                    onSuccessListener.onSuccess(false);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                onSuccessListener.onSuccess(false);
            }
        });
    }

    /**
     * Deletes one track from the owner's list, with "restore" set to "1". It has no listener, so
     * feedback is a toast. Only a payload[0] of 0 shows the success toast and posts the refresh
     * event; any other code shows nothing.
     */
    public void removeFromMyMusic(String ownerId, Audio audio) {
        String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("act", "delete_audio");
        params.put("aid", audio.getId());
        params.put("al", "1");
        params.put("hash", audio.getAccessHash());
        params.put("oid", ownerId);
        params.put("restore", "1");

        App.getAudioApi().alAudio(userCookie, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    JSONArray jsonArray = new JSONObject(body[0].replace("<!--", ""))
                            .getJSONArray("payload");
                    int success = jsonArray.getInt(0);
                    if (success == 0) {
                        Toast.makeText(context, context.getResources().getString(R.string.msj_successful), Toast.LENGTH_SHORT).show();
                        // The second slot stays null; only the first carries the "UserMusic_" tag.
                        String[] tags = new String[2];
                        tags[0] = "UserMusic_";
                        // A sticky post keeps this Data in EventBus, so a subscriber that
                        // registers later still receives it. EventBus keeps one sticky event per
                        // class, so a later sticky Data replaces it.
                        EventBus.getDefault().postSticky(new Data(tags, "updateList"));
                    }

                } catch (Exception e) {
                    Toast.makeText(context, context.getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(context, context.getResources().getString(R.string.msj_something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Searches the audio section and checks that the HTML in payload[1][0] parses into a
     * SectionPlaylist. The parsed object is not posted. Receivers get the whole reply under
     * "search" when parsing gave a result, and an empty object when it gave null.
     */
    public void search(String query, String tag, OnSuccessListener onSuccessListener) {
        final String[] tags = new String[]{tag};
        final String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        final String userId = pref.getString("pref_vk_user_id", "demo");
        Map<String, String> params = new HashMap<>();
        params.put("act", "section");
        params.put("al", "1");
        params.put("claim", "0");
        params.put("is_layer", "0");
        params.put("q", query);
        params.put("section", "search");
        params.put("owner_id", userId);

        App.getAudioApi().alAudio(userCookie, params, "section").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""));
                    // getString also converts a non-string element to its text, so this line
                    // throws only when the element is missing.
                    String content = jsonObject.getJSONArray("payload").getJSONArray(1).getString(0);

                    SectionPlaylist result = ApiHelper.getInstance().loadSectionPlaylistAlbumFromSearchHtml(content);
                    if (result == null) {
                        Log.e(TAG, "***** empty list");
                        EventBus.getDefault().post(new Data(tags, "search", new JSONObject()));
                        return;
                    } else {
                        EventBus.getDefault().post(new Data(tags, "search", jsonObject));
                    }

                } catch (Exception e) {
                    checkError(e, onSuccessListener, new Data(tags, "search", new JSONObject()));
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Unlike the other readers, a network failure here posts the empty object without
                // an error dialog.
                tags[0] = tag;
                EventBus.getDefault().post(new Data(tags, "search", new JSONObject()));
            }
        });
    }

    /**
     * Follows another owner's playlist. The listener gets true as soon as any response arrives,
     * because the body is not read, and false only on a network failure.
     */
    public void addPlaylist(String hash, String playlistId, String playlistOwnerId, OnSuccessListener onSuccessListener) {
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        Map<String, String> params = new HashMap<>();
        params.put("act", "follow_playlist");
        params.put("al", "1");
        params.put("hash", hash);
        params.put("playlist_id", playlistId);
        params.put("playlist_owner_id", playlistOwnerId);
        params.put("showcase", "0");

        App.getAudioApi().alAudio(userCookie, params, "follow_playlist").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                onSuccessListener.onSuccess(true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onSuccessListener.onSuccess(false);
            }
        });
    }

    /**
     * Fetches the add-to-playlist menu for one track and pulls out the playlist list and the hash
     * from script text in payload[1][2]. The listener gets "list_hash". On any parse or network
     * failure no listener is called.
     */
    public void getAlbums(String ownerId, String audioId, String audioOwnerId, OnSuccessListener onSuccessListener) {
        String[] body = new String[1];
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        final String myId = pref.getString("pref_vk_user_id", "demo");
        Map<String, String> params = new HashMap<>();
        params.put("act", "more_playlists_add");
        params.put("al", "1");
        params.put("audio_id", audioId);
        params.put("audio_owner_id", audioOwnerId);
        params.put("owner_id", myId);

        App.getAudioApi().alAudio(userCookie, params, "more_playlists_add").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body[0] = response.body().string();
                    JSONObject jsonObject = new JSONObject(body[0].replace("<!--", ""));
                    String result = jsonObject.getJSONArray("payload").getJSONArray(1).getString(2);
                    // The hash is the text between the first pair of single quotes after the first
                    // "]]". For example, "x]]y 'abc' z" gives "abc".
                    String hash = result.split("]]")[1].split("'")[1].split("'")[0];
                    // Takes the text after the first "AudioUtils", then after its first "[[" up to
                    // the next "]]", and wraps it again. For example, AudioUtils.f([[1,2],[3,4]]
                    // gives [[1,2],[3,4]].
                    String playlistIds = "[[" + result.split("AudioUtils")[1].split("\\[\\[")[1].split("]]")[0] + "]]";
                    // With the examples above, the listener receives "[[1,2],[3,4]]_abc".
                    String data = playlistIds + "_" + hash;
                    onSuccessListener.onSuccess(data);

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Adds one track to the playlists named in addPlaylistIds for the saved user, using the
     * caller's hash. The listener gets true on any response and false on a network failure.
     */
    public void addToPlaylist(String addPlaylistIds, String audioId, String audioOwnerId, String hash, OnSuccessListener onSuccessListener) {
        final String userCookie = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));
        final String myId = pref.getString("pref_vk_user_id", "demo");
        Map<String, String> params = new HashMap<>();
        params.put("act", "save_audio_in_playlists");
        params.put("al", "1");
        params.put("add_pl_ids", addPlaylistIds);
        params.put("audio_id", audioId);
        params.put("audio_owner_id", audioOwnerId);
        params.put("hash", hash);
        params.put("owner_id", myId);

        App.getAudioApi().alAudio(userCookie, params, "save_audio_in_playlists").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                onSuccessListener.onSuccess(true);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                onSuccessListener.onSuccess(false);
            }
        });
    }

    /**
     * Uses the VK SDK count call with API version 5.95. A count of 0 stores pref_is_test_login as
     * true. Any other count leaves the stored flag as it was, since this method never writes
     * false.
     */
    public void checkMyMusicListSize(String token, String ownerId) {
        VKApi.audio().getCount(VKParameters.from("access_token", token, "owner_id", ownerId, "v", 5.95)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObject = response.json;
                    // An error reply without an integer "response" makes getInt throw; the
                    // exception is only printed.
                    int res = jsonObject.getInt("response");
                    if (res == 0) {
                        pref.edit().putBoolean("pref_is_test_login", true).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.e(TAG, "onError: " + error.errorMessage);
            }
        });
    }

    /**
     * Loads the user's communities with the saved token and user id, each defaulting to "demo". It
     * posts the list built by ApiHelper as "groups", or an empty list when parsing or the request
     * fails.
     */
    public void getGroups(String tag) {
        final String[] tags = new String[]{tag};
        String token = pref.getString("pref_vk_user_token", "demo");
        String userId = pref.getString("pref_vk_user_id", "demo");
        VKApi.groups().get(VKParameters.from("access_token", token, "user_id", userId, "extended", 1, "fields", "id", "name", "photo_200")).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObject = response.json;
                    List<Group> result = ApiHelper.getInstance().loadGroups(jsonObject);
                    EventBus.getDefault().post(new Data(tags, "groups", result));
                } catch (Exception e) {
                    EventBus.getDefault().post(new Data(tags, "groups", new ArrayList<>()));
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                EventBus.getDefault().post(new Data(tags, "groups", new ArrayList<>()));
            }
        });
    }

    /**
     * Loads the token owner's friends sorted by name. isFriend chooses both the parser and the
     * empty fallback type, but both cases post under "friends". The receiver must expect
     * SectionFriend or SectionArtist to match the flag it passed.
     */
    public void getFriends(String tag, boolean isFriend) {
        final String[] tags = new String[]{tag};
        String token = pref.getString("pref_vk_user_token", "demo");
        VKApi.friends().get(VKParameters.from("access_token", token, "fields", "photo_200", "order", "name")).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jsonObject = response.json;
                    if (isFriend) {
                        SectionFriend result = ApiHelper.getInstance().loadSectionFriend(jsonObject);
                        EventBus.getDefault().post(new Data(tags, "friends", result));

                    } else {
                        SectionArtist result = ApiHelper.getInstance().loadSectionArtist(jsonObject);
                        EventBus.getDefault().post(new Data(tags, "friends", result));
                    }
                } catch (Exception e) {
                    if (isFriend) {
                        EventBus.getDefault().post(new Data(tags, "friends", new SectionFriend()));
                    } else {
                        EventBus.getDefault().post(new Data(tags, "friends", new SectionArtist()));
                    }

                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                if (isFriend) {
                    EventBus.getDefault().post(new Data(tags, "friends", new SectionFriend()));
                } else {
                    EventBus.getDefault().post(new Data(tags, "friends", new SectionArtist()));
                }
            }
        });
    }

    /**
     * Copies the track into myId's list through the VK SDK. The only feedback is a toast, and the
     * failure text names the track by artist and title.
     */
    public void addToMyMusic(String token, String myId, Audio audio) {
        VKApi.audio().add(VKParameters.from("access_token", token, "user_id", myId,
                "owner_id", audio.getOwnerId(), "audio_id", audio.getId())).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Toast.makeText(context, context.getResources().getString(R.string.msj_successful), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                String msg = context.getResources().getString(R.string.msj_online_audio_no_access)
                        + ": " + audio.getArtist() + " - " + audio.getTitle();
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks VK for the track's current stream address using the "ownerId_id" key, for example owner
     * 123 and id 456 give "123_456". The url of the first result is written into the passed Audio
     * itself, and that same object goes to the listener.
     */
    public void getAudioData(Audio audio, String token, OnAudioUrlUpdateListener listener) {
        VKApi.audio().getById(VKParameters.from("audios", audio.getOwnerId() + "_" + audio.getId(),
                "access_token", token)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                String url;
                try {
                    JSONObject jsonObject = response.json.getJSONArray("response").getJSONObject(0);
                    url = jsonObject.getString("url");
                    audio.setLink(url);
                    listener.onSuccess(audio);

                } catch (Exception e) {
                    Toast.makeText(context, "Json error: " + e.getMessage() + ", " + audio.getOwnerId() + ", " + audio.getId(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    listener.onFailed();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                listener.onFailed();
                // The failure toast appears only when the error carries an API error; the listener
                // is told in every case.
                if (error.apiError != null) {
                    Toast.makeText(context, "Api error: " + error.apiError.errorMessage + ", "
                            + audio.getOwnerId() + ", " + audio.getId(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetches the token owner's first name, last name and 200-pixel photo. It saves them to
     * preferences, then calls the listener with true. A VK error also calls the listener with
     * true, and a parse failure calls no listener.
     */
    public void getUserData(String vkAccessToken, String vkOwnerId, OnSuccessListener listener) {
        VKApi.users().get(VKParameters.from("fields", "photo_200", "count", 1, "access_token", vkAccessToken, "owner_id", vkOwnerId))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        try {
                            JSONObject jsonObject = response.json.getJSONArray("response").getJSONObject(0);
                            String img = jsonObject.getString("photo_200");
                            String name = jsonObject.getString("first_name");
                            String surname = jsonObject.getString("last_name");

                            // One editor writes all three keys together. apply() updates the
                            // in-memory values at once and writes to disk later, so reads right
                            // after this see the new profile.
                            pref.edit().putString("pref_photo_200", img)
                                    .putString("pref_name", name)
                                    .putString("pref_surname", surname).apply();
                            listener.onSuccess(true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        listener.onSuccess(true);
                    }
                });
    }

    /**
     * Fetches one poll with the caller's API version and passes a successful reply straight to the
     * caller's listener. On error only a toast is shown, and the caller's listener hears nothing.
     */
    public void getPollData(String version, String vkAccessToken, String vkOwnerId, int pollId, VKRequest.VKRequestListener vkRequestListener) {
        VKApi.polls().getById(VKParameters.from("v", version,
                "poll_id", pollId,
                "name_case", "nom",
                "access_token", vkAccessToken,
                "owner_id", vkOwnerId
        )).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                vkRequestListener.onComplete(response);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Toast.makeText(context, R.string.msj_no_access_vote, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a single-answer vote for the poll. Neither outcome is reported to the caller or the
     * user.
     */
    public void addVote(String version, String vkAccessToken, String vkOwnerId, int pollId, int answerId) {
        VKApi.polls().addVote(VKParameters.from("v", version,
                "answer_ids", answerId,
                "count", 1,
                "poll_id", pollId,
                "access_token", vkAccessToken,
                "owner_id", vkOwnerId
        )).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }
        });
    }

    /**
     * Sorts a failed parse by its exception message and decides what the UI is told. A null
     * message posts the empty Data. A message containing COOKIE_ERROR_MESSAGE only calls the
     * listener with false, and no event is posted. A message starting with EMPTY_ERROR_MESSAGE
     * posts the empty Data without a dialog. Any other message posts the empty Data and also shows
     * an error dialog.
     */
    private void checkError(Exception e, OnSuccessListener onSuccessListener, Data emptyData) {
        if (e.getMessage() == null) {
            EventBus.getDefault().post(emptyData);
        } else if (e.getMessage().contains(COOKIE_ERROR_MESSAGE)) {
            onSuccessListener.onSuccess(false);
        } else if (e.getMessage().startsWith(EMPTY_ERROR_MESSAGE)) {
            EventBus.getDefault().post(emptyData);
        } else {
            EventBus.getDefault().post(emptyData);
            Helper.showErrorDialog(context, e.getMessage());
        }
    }
}
