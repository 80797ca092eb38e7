/*
 * Lists the audio files in the download folder as a playable list, but only once storage
 * permission is granted. Each time the fragment is shown, checkPermissions runs: without
 * permission it reveals the permission button, otherwise it shows a shimmer placeholder and calls
 * getData. On a background thread, getData keeps only names shaped like "Artist - Title.ext",
 * sorts them by the stored preference and reads each file's duration. It then posts an
 * AudioAdapter back to the main thread. filesSize is shared by that worker and setRefreshing, and
 * it lets an unchanged count of valid files skip the rebuild unless force is set.
 */
package ru.syvitro.skachat.ui.sections;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.AudioAdapter;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.SectionAudio;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.AudioListener;

public class Downloads_ extends Fragment implements View.OnClickListener {

    private static final String TAG = "Downloads_";

    private AudioListener audioListener;
    private AudioAdapter audioAdapter;

    private TextView btnPermission;
    private RecyclerView rvBase;
    private SharedPreferences pref;
    private ShimmerFrameLayout shimmerView;

    /**
     * Entry count of the list last shown; getData compares it with the new count of valid files to
     * decide whether to rebuild, and setRefreshing overwrites it.
     */
    private int filesSize;
    /**
     * Count of files skipped during the current build, reset at the start of every getData so that
     * the ids and line numbers of kept entries stay consecutive.
     */
    private int falseIndex;
    /**
     * Holds the raw folder listing first, then is replaced inside the worker by the filtered and
     * sorted files.
     */
    private DocumentFile[] filesInFolder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_downloads_dark : R.layout.fragment_downloads_light, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initComponents(v);
        setOnClickListeners(btnPermission);
    }

    private void setOnClickListeners(View... views) {
        for (View view: views) view.setOnClickListener(this);
    }

    private void initComponents(View v) {
        // Without an activity, pref, rvBase, shimmerView and btnPermission stay null, and every
        // later method that uses them depends on this setup.
        if(getActivity() == null) return;
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        TextView title = v.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.txt_downloads));

        shimmerView = v.findViewById(R.id.shimmer_view_container);
        // Kept hidden until loadAnimation shows it during a load.
        shimmerView.setVisibility(View.INVISIBLE);
        rvBase = v.findViewById(R.id.rv_base);
        rvBase.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL,false));
        btnPermission = v.findViewById(R.id.btn_permission);
    }

    /**
     * update is passed on to getData as force; onHiddenChanged, its only caller here, passes
     * false.
     */
    private void checkPermissions(boolean update) {
        if (!Helper.checkStoragePermission(getActivity())) {
            btnPermission.setVisibility(View.VISIBLE);
        } else {
            loadAnimation();
            getData(update);
        }
    }

    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);
        // This placeholder adapter is local, so the audioAdapter field keeps the previous full
        // list for the unchanged-count path in getData.
        AudioAdapter audioAdapter = new AudioAdapter(TAG, getActivity(), new SectionAudio(), false, false, null, null);
        rvBase.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL,false));
        rvBase.setAdapter(audioAdapter);
    }

    private void getData(boolean force) {
        btnPermission.setVisibility(View.INVISIBLE);

        falseIndex = 0;
        shimmerView.showShimmer(true);

        DocumentFile dir;
        // The folder preference defaults to Helper's default path, and either branch wraps the
        // chosen path in a file-backed DocumentFile.
        String path = pref.getString("pref_download_folder", Helper.getInstance().getDefaultDownloadPath());
        if (path.equals(Helper.getInstance().getDefaultDownloadPath())) {
            dir = DocumentFile.fromFile(new File(Helper.getInstance().getDefaultDownloadPath()));
        } else {
            dir = DocumentFile.fromFile(new File(path));
        }

        // The folder is listed on the calling main thread; only the name checks and the metadata
        // reading below run in the worker.
        filesInFolder = dir.listFiles();
        List<Audio> listAudio = new ArrayList<>();
        // A new single-thread executor runs each scan; the per-file name checks fan out to
        // Helper's shared executor service and are joined below.
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            List<Future> result = new ArrayList<>();
            List<DocumentFile> files = new ArrayList<>();

            for (DocumentFile f : filesInFolder) {
                Future future = Helper.getExecutorService()
                        .submit(() -> {
                            try {
                                //Just for check if name of file has correct format
                                String artist = f.getName().split(" - ")[0];
                                // For "Artist - Song.mp3" the artist is "Artist" and the title
                                // "Song", and for "A - B.C.mp3" the title is "B". A name without "
                                // - " throws ArrayIndexOutOfBoundsException, the task returns null
                                // and the file is dropped.
                                String title = f.getName().split(" - ")[1].split("\\.")[0];
                                return f;
                            } catch (Exception ignored) {
                            }
                            return null;
                        });
                result.add(future);
            }

            // Futures are read in the order they were submitted, so kept files keep the listing's
            // order; get blocks this worker thread, and null or failed results are skipped.
            for (Future future : result) {
                try {
                    if (future.get() != null) files.add((DocumentFile) future.get());
                } catch (Exception ignored) {
                }
            }

            // Only counts are compared. A change that leaves the number of valid files equal to
            // filesSize is not picked up unless force is true; the list built before is shown
            // again in place of loadAnimation's placeholder.
            if (filesSize == files.size() && !force) {
                handler.post(() -> {
                    rvBase.setAdapter(audioAdapter);
                    setRefreshing(files.size());
                });
                return;
            } else {
                filesSize = files.size();
            }

            // From here the indices refer only to the files whose names passed the check.
            filesInFolder = files.toArray(new DocumentFile[files.size()]);

            if (filesInFolder.length > 0) {

                // Sort id 1 orders by title; any other value, including the default 0, orders by
                // modification time.
                int sortId = pref.getInt("pref_sorted_id", 0);

                // If a comparator throws, the exception is swallowed and the files keep whatever
                // order they had reached.
                try {
                    if (sortId == 1) {
                        Arrays.sort(filesInFolder, new SortByNameASC());
                    } else {
                        Arrays.sort(filesInFolder, new SortFileByLastModifiedASC());
                    }
                } catch (Exception ignored) {
                }

                for (int i = 0; i < filesInFolder.length; i++) {
                    try {
                        Audio audio = new Audio();
                        // Ids and line numbers subtract the failures so far: with four files where
                        // the second fails, the kept ones get 0, 1 and 2.
                        audio.setId(String.valueOf(i - falseIndex));
                        audio.setType(3);
                        audio.setLine(i - falseIndex);
                        audio.setLink(filesInFolder[i].getUri().getPath());
                        audio.setArtist(Objects.requireNonNull(filesInFolder[i].getName()).split(" - ")[0]);
                        audio.setTitle(Objects.requireNonNull(filesInFolder[i].getName()).split(" - ")[1].split("\\.")[0]);
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(getActivity(), filesInFolder[i].getUri());
                        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // METADATA_KEY_DURATION gives milliseconds as a string, so "215000" stores
                        // 215 seconds in durationMS, while the short time string is built from the
                        // raw milliseconds. A missing duration makes parseInt throw, and the file
                        // counts as skipped.
                        audio.setDurationMS(Integer.parseInt(durationStr) / 1000);
                        audio.setDuration(Helper.getInstance().makeShortTimeString(Integer.parseInt(durationStr)));
                        listAudio.add(audio);
                    } catch (Exception e) {
                        falseIndex++;
                        e.printStackTrace();
                    }
                }
            }

            handler.post(() -> {

                // An empty result, or a detached fragment whose audioListener onDetach has
                // cleared, shows no list and goes to setRefreshing(0).
                if (listAudio.size() > 0 && audioListener != null) {

                    audioAdapter = new AudioAdapter(TAG, getActivity(), listAudio, false, audioListener, null);
                    rvBase.setAdapter(audioAdapter);
                    // Lets a long press on a row of the list open the fragment's context menu.
                    registerForContextMenu(rvBase);
                    if (getActivity() != null) {
                        //Load animation
                        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_fall_down);
                        rvBase.setLayoutAnimation(animation);
                    }

                    setRefreshing(listAudio.size());
                } else {
                    setRefreshing(0);
                }
            });
        });
    }

    private void setRefreshing(int size) {
        // filesSize becomes the number of entries shown; when some valid-named files fail metadata
        // reading, this differs from the next count of valid files, so the list is rebuilt on the
        // next show.
        this.filesSize = size;
        // The shimmer container stays visible with its animation stopped when there are entries,
        // and is removed from the layout when there are none.
        shimmerView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        shimmerView.hideShimmer();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) checkPermissions(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A load starts only for request code 1001, the code onClick uses, and only the first
        // grant result is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1001) {
            getData(false);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement AudioListener; any other context makes attachment fail.
        if (context instanceof AudioListener) {
            audioListener = (AudioListener) context;
        } else throw new RuntimeException(context.toString() + " must implement AudioListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        audioListener = null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_permission) {
            if(getActivity() == null) return;
            // Loads only when both read and write storage permissions are held; otherwise both are
            // requested together.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                getData(false);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            }
        }
    }

    /**
     * Compares the text after the first " - " without regard to case, extension included, so "X -
     * alpha.mp3" comes before "A - Zed.mp3"; if either name lacks " - ", the whole names are
     * compared.
     */
    private static class SortByNameASC implements Comparator<DocumentFile> {
        @Override
        public int compare(DocumentFile o1, DocumentFile o2) {
            //Just for check if name of file has correct format
            if (o1.getName().split(" - ").length > 1 && o2.getName().split(" - ").length > 1)
                return (o1.getName().split(" - ")[1].toLowerCase()).compareTo(o2.getName().split(" - ")[1].toLowerCase());
            else
                return (o1.getName().toLowerCase()).compareTo(o2.getName().toLowerCase());
        }
    }

    /**
     * Compares o2 with o1, so the most recently modified file comes first.
     */
    private static class SortFileByLastModifiedASC implements Comparator<DocumentFile> {
        @Override
        public int compare(DocumentFile o1, DocumentFile o2) {
            return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
        }
    }
}
