/*
 * Shows one audio's details and actions in a bottom sheet. newInstance puts the chosen audio and
 * two listeners into static fields. onCreateView inflates a layout picked by theme and fills it
 * through setData. If the link is already usable it calls continues() directly; otherwise
 * refreshUrl fetches a new link first. continues() starts the background size and bitrate tasks
 * and attaches the click handlers. onClick dispatches by view id to adding to or removing from the
 * user's music, download or cache, similar tracks, the album, or a playlist picker built from two
 * nested adapters. Because this state is static, an open dialog always reads whatever the latest
 * newInstance call stored.
 */
package ru.syvitro.skachat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.syvitro.skachat.CustomAsyncTask;
import ru.syvitro.skachat.R;
import ru.syvitro.skachat.app.App;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.AudioAlbum;
import ru.syvitro.skachat.dao.AudioArtist;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.dao.SectionPlaylist;
import ru.syvitro.skachat.db.DBContext;
import ru.syvitro.skachat.db.SQLiteDb;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.AudioListener;
import ru.syvitro.skachat.listener.OnAudioUrlUpdateListener;
import ru.syvitro.skachat.listener.PlaylistListener;
import ru.syvitro.skachat.util.ApiUtil;
import ru.syvitro.skachat.util.MediaUtil;

public class AudioActionDialog extends BottomSheetDialogFragment implements View.OnClickListener {
	private final String TAG = "AudioActionDialog";
	private static AudioActionDialog instance;
	/**
	 * The listeners are static, so every instance shares them and each newInstance call replaces
	 * them; onClick uses them for the similar-tracks and open-album actions.
	 */
	private static AudioListener audioListener;
	private static PlaylistListener playlistListener;

	/**
	 * The audio on display; it is static, so the object refreshUrl swaps in is the one every later
	 * handler reads, and a null value makes onCreateView return the bare layout.
	 */
	static Audio audio;
	SharedPreferences pref;
	private Helper helper;

	private ImageView audioCover;
	private TextView audioTitle;
	private TextView audioArtist;
	private TextView audioDuration;
	private TextView audioSize;
	private TextView audioBitrate;

	private ProgressBar sizeProgress;
	private ProgressBar bitrateProgress;
	private TextView txtCache;

	private LinearLayout btnAddToMyMusic;
	private LinearLayout btnRemoveFromMyMusic;
	private RecyclerView rvArtists;
	private LinearLayout btnDownload;
	private LinearLayout btnCache;
	private LinearLayout btnSimilar;
	private LinearLayout btnOpenAlbum;
	private LinearLayout btnAddToPlaylist;
	private TextView txtLyrics;

	/**
	 * Set in setData from type 2; it decides whether the cache button clears the cache or starts
	 * caching.
	 */
	private boolean isCached;
	/**
	 * Filled by parsePlaylistHash the first time "create new list" is picked; while it stays
	 * non-null, later picks show the create form without fetching the page again.
	 */
	String newPlaylistHash;

	/**
	 * The audio is songs.get(position), so position must lie within the list or an
	 * IndexOutOfBoundsException is thrown; with five songs, position 2 shows the third.
	 */
	public static AudioActionDialog newInstance(int position, List<Audio> songs, AudioListener audioListener,
			PlaylistListener playlistListener) {
		AudioActionDialog.audioListener = audioListener;
		AudioActionDialog.playlistListener = playlistListener;

		audio = songs.get(position);
		instance = new AudioActionDialog();
		return instance;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, 0);
		helper = Helper.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Relies on the fragment's dialog already existing here to set its window animation and
		// translucent background.
		getDialog().getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
		getDialog().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
		getDialog().setCanceledOnTouchOutside(true);
		View v = View.inflate(getActivity(), Helper.isThemeDark() ? R.layout.lay_audio_bottom_action_dark
				: R.layout.lay_audio_bottom_action_light, null);
		initComponents(v);
		// The expand is deferred to a show listener because the sheet container can only be looked
		// up once the dialog is shown.
		setDialogStateExpanded(getDialog());
		if (audio == null)
			return v;
		setData();
		// Types 0 and 3 and links that are already https are used as they are; others get a fresh url first
		if (audio.getType() == 0 || audio.getType() == 3
				|| audio.getLink() == null || audio.getLink().startsWith("https://")) {
			continues();
		} else {
			// refreshUrl reaches continues() only when the new link is non-empty, so until then
			// the buttons have no click handlers and the size and bitrate are not loaded.
			refreshUrl();
		}
		return v;
	}

	private void initComponents(View root) {
		// The preferences are read by setData for the owner check, so initComponents must run
		// before setData.
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		audioCover = root.findViewById(R.id.audio_cover);
		audioTitle = root.findViewById(R.id.audio_title);
		audioArtist = root.findViewById(R.id.audio_artist);
		audioDuration = root.findViewById(R.id.audio_duration);
		audioSize = root.findViewById(R.id.size);
		audioBitrate = root.findViewById(R.id.bitrate);

		sizeProgress = root.findViewById(R.id.size_progress);
		bitrateProgress = root.findViewById(R.id.bitrate_progress);

		txtCache = root.findViewById(R.id.txt_cache);

		btnAddToMyMusic = root.findViewById(R.id.add_to_my_music);
		btnRemoveFromMyMusic = root.findViewById(R.id.remove_from_my_music);
		rvArtists = root.findViewById(R.id.rv_artists);
		rvArtists.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
		btnDownload = root.findViewById(R.id.download);
		btnCache = root.findViewById(R.id.cache);
		btnOpenAlbum = root.findViewById(R.id.open_album);
		btnSimilar = root.findViewById(R.id.find_similar);
		btnAddToPlaylist = root.findViewById(R.id.add_to_playlist);
	}

	private void setOnClickListeners(View... views) {
		for (View view : views) {
			view.setOnClickListener(this);
		}
	}

	/**
	 * Runs only once the audio has a usable link, because the size and bitrate tasks read
	 * audio.getLink(); the action buttons do nothing before this call.
	 */
	private void continues() {
		calculate();
		setOnClickListeners(btnAddToMyMusic, btnRemoveFromMyMusic,
				btnDownload, btnCache, btnSimilar,
				btnOpenAlbum, btnAddToPlaylist);
	}

	private void setDialogStateExpanded(Dialog dialog) {
		dialog.setOnShowListener(dialogInterface -> {
			// design_bottom_sheet is the Material container that holds the sheet; the cast assumes
			// the dialog is a BottomSheetDialog.
			FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
			if (bottomSheet != null) {
				BottomSheetBehavior bsb = BottomSheetBehavior.from(bottomSheet);
				bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});
	}

	/**
	 * Types 0 and 3 get a local-style view: duration from milliseconds (type 3 keeps seconds) and
	 * every network action hidden. Other types use the preformatted duration and URL cover.
	 */
	private void setData() {
		audioTitle.setText(audio.getTitle());
		audioArtist.setText(audio.getArtist());

		int def = Helper.isThemeDark() ? R.drawable.ic_def_audio_dark : R.drawable.ic_def_audio_dark;

		if (audio.getType() != 0 && audio.getType() != 3) {
			// Remote items carry an already formatted duration string, so it is shown as is.
			audioDuration.setText(audio.getDuration());

			Glide.with(App.get()).load(audio.getCover())
					.centerInside()
					.skipMemoryCache(false)
					.placeholder(Helper.isThemeDark() ? def : R.drawable.ic_def_audio_light).into(audioCover);

			isCached = audio.getType() == 2;
			txtCache.setText(isCached ? getResources().getText(R.string.txt_clear_audio_cache)
					: getResources().getText(R.string.txt_cache));

			// artistIds is a JSON array string of objects with "id" and "name"; for example
			// [{"id":"5","name":"A"}] gives one artist row.
			if (audio.getArtistIds() == null) {
				rvArtists.setVisibility(View.GONE);
			} else {
				List<AudioArtist> artists = new ArrayList<>();
				try {
					JSONArray array = new JSONArray(audio.getArtistIds());
					for (int i = 0; i < array.length(); i++) {
						String id = array.getJSONObject(i).getString("id");
						String name = array.getJSONObject(i).getString("name");
						artists.add(new AudioArtist(id, name));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ArtistAudioAdapter adapter = new ArtistAudioAdapter(getActivity(), artists, artist -> {
					if (audio.getArtistIds() == null) {
						Toast.makeText(getActivity(), R.string.msj_no_artist_data, Toast.LENGTH_SHORT).show();
						return;
					}
					String[] strings = new String[]{"MainActivity"};
					// Posts an event aimed at "MainActivity" with action "artistPage" and the
					// artist, then closes the sheet.
					EventBus.getDefault().post(new Data(strings, "artistPage", artist));
					getDialog().dismiss();
				});
				rvArtists.setAdapter(adapter);
			}

			// An item owned by the saved user id can only be removed and any other item only
			// added; with no saved id, the "demo" default matches only owner "demo".
			if (audio.getOwnerId().equals(pref.getString("pref_vk_user_id", "demo"))) {
				btnAddToMyMusic.setVisibility(View.GONE);
			} else {
				btnRemoveFromMyMusic.setVisibility(View.GONE);
			}

		} else {
			// Device songs carry duration in milliseconds, downloaded files (type 3) in seconds.
			String time = helper.makeShortTimeString(audio.getType() == 3 ? audio.getDurationMS() * 1000 : audio.getDurationMS());
			// For example, a downloaded file storing 200 is passed on as 200000, while a device
			// song's value is used unchanged.
			audioDuration.setText(time);

			// Of the action buttons, only open album is left visible for device and downloaded
			// items.
			rvArtists.setVisibility(View.GONE);
			btnDownload.setVisibility(View.GONE);
			btnRemoveFromMyMusic.setVisibility(View.GONE);
			btnAddToMyMusic.setVisibility(View.GONE);
			btnCache.setVisibility(View.GONE);
			btnSimilar.setVisibility(View.GONE);
			btnAddToPlaylist.setVisibility(View.GONE);

			// Local items take their cover from the bitmap, not a URL.
			Glide.with(App.get()).load(audio.getBitmapCover())
					.centerInside()
					.skipMemoryCache(false)
					.placeholder(Helper.isThemeDark() ? def : R.drawable.ic_def_audio_light)
					.into(audioCover);
		}
	}

	/**
	 * Known values are shown at once; a null size or bitrate is computed by a background task
	 * whose onPostExecute writes it back onto the audio, so a later opening shows it directly.
	 * Each start has its own try block, so if one fails the other still runs.
	 */
	private void calculate() {
		try {
			if (audio.getSize() == null) {
				new SizeProcess(audio).executeOnThreadPool();
			} else {
				audioSize.setText(audio.getSize());
				sizeProgress.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (audio.getBitrate() == null) {
				new QualityProcess(audio).executeOnThreadPool();
			} else {
				audioBitrate.setText(audio.getBitrate());
				bitrateProgress.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the saved user token, or "demo" if none is stored. On success the static audio is
	 * replaced with the returned object, so later handlers use the new link. onFailed does
	 * nothing, so both progress bars stay shown.
	 */
	private void refreshUrl() {
		ApiUtil.getInstance(getActivity()).getAudioData(audio,
				pref.getString("pref_vk_user_token", "demo"),
				new OnAudioUrlUpdateListener() {
			@Override
			public void onSuccess(Audio audio) {
				// This parameter shadows the static field; only the returned object's link is
				// checked.
				if (audio.getLink() == null || audio.getLink().isEmpty()) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "Audio not found", Toast.LENGTH_SHORT).show();
					return;
				}

				AudioActionDialog.audio = audio;
				continues();
			}
			@Override
			public void onFailed() {
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Without an attached activity there is no context for toasts or resources, so clicks are
		// ignored.
		if (getActivity() == null)
			return;

		int id = view.getId();
		if (id == R.id.add_to_my_music) {
			if (!Helper.isNetworkReady()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
				return;
			}

			// Both values fall back to "default" when unset.
			String accessToken = pref.getString("pref_vk_user_token", "default");
			String userId = pref.getString("pref_vk_user_id", "default");

			// No result is awaited; the sheet closes right after the request is made.
			ApiUtil.getInstance(getActivity()).addToMyMusic(accessToken, userId, audio);

			if (getDialog() == null)
				return;
			getDialog().dismiss();

		} else if (id == R.id.remove_from_my_music) {

			if (!Helper.isNetworkReady()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
				return;
			}

			String userId = pref.getString("pref_vk_user_id", "default");

			ApiUtil.getInstance(getActivity()).removeFromMyMusic(userId, audio);

			if (getDialog() == null)
				return;
			getDialog().dismiss();

		} else if (id == R.id.cache) {

			// isCached came from setData, so type 2 items clear their cache and the rest start
			// caching.
			if (isCached) {
				removeFromCache();
				return;
			}

			startDownload(getResources().getString(R.string.txt_cache));

		} else if (id == R.id.download) {

			startDownload(getResources().getString(R.string.txt_download));

		} else if (id == R.id.find_similar) {

			if (getDialog() != null)
				getDialog().dismiss();

			SectionAudio category = new SectionAudio();
			category.setType(1);
			// The seed is "ownerId_id"; owner 10 and id 42 give "10_42".
			category.setNextFrom(audio.getOwnerId() + "_" + audio.getId());
			category.setTitle("Similar to " + audio.getTitle());

			audioListener.onClickSectionAudioItem(category);

		} else if (id == R.id.open_album) {

			if (getDialog() != null)
				getDialog().dismiss();

			// The album string is parsed into id, owner and access hash, which become a type 1
			// playlist opened through playlistListener with source "Audios_".
			AudioAlbum album = new AudioAlbum(audio.getAlbumStr());

			Playlist playlist = new Playlist();
			playlist.setType(1);
			playlist.setCover(audio.getCover());
			playlist.setId(album.getId());
			playlist.setOwnerId(album.getOwnerId());
			playlist.setAccessHash(album.getAccessHash());
			playlistListener.onClickPlaylistItem(playlist, "Audios_");

		} else if (id == R.id.add_to_playlist) {
			if (!Helper.isNetworkReady()) {
				Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
				return;
			}

			getPlaylists();
		}
	}

	/**
	 * Loads the user's playlists, then shows a picker with a "create new list" row first. Any
	 * exception while parsing or building the dialog is caught, and a toast says so instead.
	 */
	private void getPlaylists() {
		ApiUtil.getInstance(getContext()).getAlbums("TAG", audio.getId(), audio.getOwnerId(),
				result -> {
					try {
						// Response is "<json array>_<hash>"
						String response = (String) result;
						// The hash follows the last "_"; the titles in the array may hold "_" too.
						String hash = response.substring(response.lastIndexOf("_") + 1);
						// For "[[\"1\",\"7\",\"Road\",\"12\"]]_abc" this gives hash "abc" and an
						// array holding one playlist.
						String strArray = response.substring(0, response.lastIndexOf("_"));

						JSONArray jsonArray = new JSONArray(strArray);

						List<Playlist> playlists = new ArrayList<>();

						for (int i = 0; i < jsonArray.length(); i++) {
							Playlist playlist = new Playlist();

							// Each inner array holds ownerId, id, title and total count at indexes
							// 0 to 3.
							JSONArray array = jsonArray.getJSONArray(i);
							playlist.setTitle(array.getString(2));
							playlist.setOwnerId(array.getString(0));
							playlist.setId(array.getString(1));
							playlist.setTotalCount(array.getString(3));

							playlists.add(playlist);
						}

						// The activity is captured now so that the playlist click handler can
						// still show a toast after getActivity() turns null.
						Context context = getActivity();
						// show() is called here so the custom view exists to be wired up; the same
						// dialog is shown again at the end once the adapter is set.
						MaterialDialog dialog = new MaterialDialog.Builder(context)
															.customView(R.layout.lay_dialog_my_playlists, false)
															.show();

						RelativeLayout customView = (RelativeLayout) dialog.getCustomView();
						if (customView == null)
							return;

						RecyclerView rv = customView.findViewById(R.id.rv);
						ProgressBar progress = customView.findViewById(R.id.progress);
						RelativeLayout secCreate = customView.findViewById(R.id.sec_create_list);
						TextView txtTitle = customView.findViewById(R.id.txt_title);
						Button btnCreate = customView.findViewById(R.id.btn_create);
						EditText etTitle = customView.findViewById(R.id.et_title);

						// Needs a non-empty title and a network. The track key is
						// "ownerId_id_accessHash", and the request sends newPlaylistHash, which
						// parsePlaylistHash sets before the create form appears.
						btnCreate.setOnClickListener(v -> {
							if (getActivity() == null)
								return;
							if (etTitle.getText().toString().isEmpty()) {
								Toast.makeText(getActivity(), R.string.msj_title_is_empty, Toast.LENGTH_SHORT).show();
								return;
							}

							if (!Helper.isNetworkReady()) {
								Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
								return;
							}

							ApiUtil.getInstance(getActivity()).createPlaylist(audio.getOwnerId() + "_" + audio.getId() + "_" + audio.getAccessHash(),
									etTitle.getText().toString(), newPlaylistHash, "0",
									success -> {
										// The callback result is cast to boolean; on success both
										// the picker and the sheet close.
										if ((boolean) success) {
											Toast.makeText(getActivity(), R.string.msj_successful, Toast.LENGTH_SHORT).show();
											dialog.dismiss();
											if (getDialog() == null)
												return;
											getDialog().dismiss();
										} else
											Toast.makeText(getActivity(), R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
									});
						});

						// Only onClickPlaylistItem does anything; the other two callbacks are left
						// empty.
						PlaylistAdapter adapter = new PlaylistAdapter(getActivity(), playlists, new PlaylistListener() {
							@Override
							public void onClickSectionPlaylistItem(SectionPlaylist category) {
							}
							@Override
							public void onClickPlayPlaylistItem(Playlist playlist, String from) {
							}
							@Override
							public void onClickPlaylistItem(Playlist playlist, String from) {
								if (getActivity() == null) {
									Toast.makeText(context, R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
									return;
								}

								if (!Helper.isNetworkReady()) {
									Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
									return;
								}

								// A null playlist comes from the adapter's leading create row; the
								// list is swapped for the create form, and the page is fetched
								// first if no hash is held yet.
								if (playlist == null) {
									txtTitle.setText(R.string.txt_create_new_list);
									rv.setVisibility(View.GONE);

									if (newPlaylistHash == null)
										parsePlaylistHash();
									else {
										progress.setVisibility(View.GONE);
										secCreate.setVisibility(View.VISIBLE);
									}
								} else {
									// Adding uses the hash taken from the getAlbums response, not
									// newPlaylistHash.
									ApiUtil.getInstance(getActivity()).addToPlaylist(playlist.getId(), audio.getId(),
											audio.getOwnerId(), hash, success -> {
												if ((boolean) success) {
													Toast.makeText(getActivity(), R.string.msj_successful, Toast.LENGTH_SHORT).show();
													dialog.dismiss();
													if (getDialog() == null)
														return;
													getDialog().dismiss();
												} else
													Toast.makeText(getActivity(), R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
											});
								}
							}
							// Fetches the user's audio page on a fresh single-thread executor and
							// posts the visibility change back through a main-looper Handler,
							// since views may only be touched on the UI thread.
							private void parsePlaylistHash() {
								progress.setVisibility(View.VISIBLE);

								Executor executor = Executors.newSingleThreadExecutor();
								Handler handler = new Handler(Looper.getMainLooper());

								executor.execute(() -> {
									try {
										String userId = pref.getString("pref_vk_user_id", "demo");
										// Saved cookies come first; the CookieManager cookie is
										// only the default used when none are saved.
										String cookies = pref.getString("pref_vk_user_cookies", CookieManager.getInstance().getCookie("https://vk.com/"));

										Document doc = Jsoup.connect(App.server("https://vk.com/audios" + userId + "?section=all"))
																.header("Cookie", cookies)
																.get();

										// Takes the text between newPlaylistHash":" and the next
										// quote. If the marker is missing, index [1] throws and is
										// caught, the hash stays null, and the form is still
										// shown.
										newPlaylistHash = doc.body().toString().split("newPlaylistHash\":\"")[1].split("\"")[0];
									} catch (Exception e) {
										e.printStackTrace();
									}
									handler.post(() -> {
										progress.setVisibility(View.GONE);
										secCreate.setVisibility(View.VISIBLE);
									});
								});
							}
						});

						rv.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
						rv.setAdapter(adapter);

						dialog.show();
					} catch (Exception e) {
						if (getActivity() != null)
							Toast.makeText(getActivity(), R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Lists the user's playlists with one extra leading row for creating a new list, so every
	 * index is shifted by one.
	 */
	private static class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
		private final String TAG = "PlaylistAdapter";
		private final Context context;
		private final List<Playlist> playlists;
		private final PlaylistListener playlistListener;

		public PlaylistAdapter(Context context, List<Playlist> playlists, PlaylistListener playlistListener) {
			this.context = context;
			this.playlists = playlists;
			this.playlistListener = playlistListener;
		}

		@NonNull
		@Override
		public PlaylistAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_playlist_dialog_item, parent, false);
			return new PlaylistAdapter.ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull final PlaylistAdapter.ViewHolder holder, final int adapterPosition) {
			// First row is the "create new list" entry
			int position = adapterPosition - 1;

			// Adapter position 0 maps to -1, the create row, and passes null to the listener;
			// adapter position 3 maps to playlists.get(2).
			if (position == -1) {
				holder.txtTitle.get().setText(context.getResources().getString(R.string.txt_create_new_list));
				holder.icon.get().setImageResource(R.drawable.ic_add_grey);

				holder.root.get().setOnClickListener(view -> playlistListener.onClickPlaylistItem(null, TAG));
				return;
			}

			// The title is followed by its total count in grey, built as HTML and rendered with
			// Html.fromHtml.
			holder.txtTitle.get().setText(Html.fromHtml(playlists.get(position).getTitle() + " <font color='#939393'>"
					+ playlists.get(position).getTotalCount() + "</font>"));
			// The listener gets the playlist at the index captured when this row was bound.
			holder.root.get().setOnClickListener(view -> playlistListener.onClickPlaylistItem(playlists.get(position), TAG));
		}

		@Override
		public int getItemCount() {
			// One more than the playlist count, for the create row; an empty list still shows that
			// row.
			return playlists.size() + 1;
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {
			private final WeakReference<LinearLayout> root;
			private final WeakReference<ImageView> icon;
			private final WeakReference<TextView> txtTitle;

			public ViewHolder(View view) {
				super(view);
				root = new WeakReference<>(view.findViewById(R.id.root));
				icon = new WeakReference<>(view.findViewById(R.id.icon));
				txtTitle = new WeakReference<>(view.findViewById(R.id.txt_title));
			}
		}
	}

	/**
	 * Shows one clickable row per artist parsed from the audio's artistIds.
	 */
	private static class ArtistAudioAdapter extends RecyclerView.Adapter<ArtistAudioAdapter.ViewHolder> {
		private final Context context;
		private final List<AudioArtist> artistIds;
		private final ArtistAudioListener artistAudioListener;

		public ArtistAudioAdapter(Context context, List<AudioArtist> artistIds,
				ArtistAudioListener artistAudioListener) {
			this.artistIds = artistIds;
			this.context = context;
			this.artistAudioListener = artistAudioListener;
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			int layId = Helper.isThemeDark() ? R.layout.lay_artist_audio_dark : R.layout.lay_artist_audio_light;
			View view = LayoutInflater.from(parent.getContext()).inflate(layId, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
			// The artist name is put into a formatted string resource.
			String text = context.getResources().getString(R.string.txt_artist_page_placeholder, artistIds.get(position).getName());
			holder.text.get().setText(text);
			holder.root.get().setOnClickListener(view -> {
				// A null listener makes the row do nothing when clicked.
				if (artistAudioListener == null)
					return;
				artistAudioListener.onClickArtistAudio(artistIds.get(position));
			});
		}

		@Override
		public int getItemCount() {
			return artistIds.size();
		}

		private static class ViewHolder extends RecyclerView.ViewHolder {
			private final WeakReference<LinearLayout> root;
			private final WeakReference<TextView> text;

			public ViewHolder(View view) {
				super(view);
				root = new WeakReference<>(view.findViewById(R.id.root));
				text = new WeakReference<>(view.findViewById(R.id.text));
			}
		}
	}
	private interface ArtistAudioListener {
		void onClickArtistAudio(AudioArtist artist);
	}

	/**
	 * Queues the audio for download or cache, keyed by id, owner and action, only if no matching
	 * entry is already pending. If one is pending, nothing happens and the sheet stays open.
	 */
	private void startDownload(String action) {
		if (getActivity() == null)
			return;

		if (Helper.isNetworkReady()) {
			// The action must be set before the lookup, which matches on getAction().
			audio.setAction(action);

			// Room is built with main-thread queries allowed, because the lookup and insert run on
			// the UI thread.
			DBContext db = Room.databaseBuilder(getActivity(), DBContext.class, "frogo")
											   .fallbackToDestructiveMigration().allowMainThreadQueries()
											   .build();

			if (db.dbActions().getDownloadingAudio(audio.getId(), audio.getOwnerId(), audio.getAction()) == null) {
				// The counter update and insert happen in the permission callback; the sheet is
				// dismissed right after the request, whether or not the callback has run yet.
				Helper.checkPermissionsForStartDownService(getActivity(), action.equals(getResources().getString(R.string.txt_cache)), input -> {
					String countKey = action.equals(getResources().getString(R.string.txt_cache)) ? "total_caching_count" : "total_downloading_count";
					int count = pref.getInt(countKey, 0);
					// The prefix increment stores one more than the read value; a stored 4 becomes
					// 5.
					pref.edit().putInt(action.equals(getResources().getString(R.string.txt_cache)) ? "total_caching_count" : "total_downloading_count", ++count).apply();
					db.dbActions().addDownloadingAudio(audio);
				});

				if (getDialog() == null)
					return;
				getDialog().dismiss();
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Needs storage permission; it deletes the database record and then the directory at the
	 * item's cache path, then closes the sheet.
	 */
	private void removeFromCache() {
		if (!Helper.checkStoragePermission(getActivity()))
			return;

		SQLiteDb.getInstance().deleteCacheItem(audio);
		String path = helper.getCachePath(audio);
		helper.deleteDir(path);

		if (getDialog() != null)
			getDialog().dismiss();

		Toast.makeText(getActivity(), getResources().getString(R.string.msj_deleted),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Works out the bitrate in the background. Type 0 reads the device file's full path and type 3
	 * treats its link as a file path. Other types use the cached file if it exists and otherwise
	 * the remote link. The result is shown with a "kbps" suffix, so 320 becomes "320kbps".
	 */
	private class QualityProcess extends CustomAsyncTask {
		private final Audio audio;

		public QualityProcess(Audio audio) {
			this.audio = audio;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground() {
			// The duration is passed to each quality helper, which uses it together with the size
			// to compute the rate.
			long duration = audio.getDurationMS();

			if (audio.getType() == 0) {
				String path = MediaUtil.getInstance(getActivity()).getLocalAudioFullPath(audio);

				return helper.getQualityUri(path, duration);

			} else if (audio.getType() == 3) {

				return helper.getQualityUri(audio.getLink(), duration);
			}

			String path = helper.getCachePath(audio);
			if (new File(path).exists()) {
				return helper.getQualityUri(path, duration);
			}

			return helper.getQuality(audio.getLink(), duration);
		}

		@Override
		protected void onPostExecute(Object bit) {
			audio.setBitrate(bit + "kbps");
			audioBitrate.setText(audio.getBitrate());
			bitrateProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Works out the size with the same source order as QualityProcess; the result is cast to
	 * String and stored on the audio, then shown.
	 */
	private class SizeProcess extends CustomAsyncTask {
		private final Audio audio;

		public SizeProcess(Audio audio) {
			this.audio = audio;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground() {
			if (audio.getType() == 0) {
				String path = MediaUtil.getInstance(getActivity()).getLocalAudioFullPath(audio);

				return helper.getSizeUri(path);

			} else if (audio.getType() == 3) {

				return helper.getSizeUri(audio.getLink());
			}

			String path = helper.getCachePath(audio);
			if (new File(path).exists()) {
				return helper.getSizeUri(path);
			}
			return helper.getSize(audio.getLink());
		}

		@Override
		protected void onPostExecute(Object mb) {
			audio.setSize((String) mb);
			audioSize.setText(audio.getSize());
			sizeProgress.setVisibility(View.INVISIBLE);
		}
	}
}
