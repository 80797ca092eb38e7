/*
 * Shows a bottom sheet of actions for one playlist: rename it, delete it, or switch to removing
 * tracks from it. The rename and delete actions need a host activity and a ready network; they
 * call ApiUtil, whose callback result goes to check. On success, check shows a toast, closes the
 * screens and posts a sticky "updateList" event tagged "UserPlaylist_". The remove action only
 * closes the sheet and posts a sticky "editList" event tagged "Audios_". The playlist and track
 * list given to the constructor are kept and read when a button is clicked.
 */
package ru.syvitro.skachat.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Audio;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.Playlist;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.util.ApiUtil;

public class PlaylistActionDialog  extends BottomSheetDialogFragment implements View.OnClickListener {

    private final String TAG = "PlaylistActionDialog";
    private LinearLayout btnEdit, btnDelete, btnRemoveAudio;

    private final Playlist playlist;
    private final List<Audio> audios;

    public PlaylistActionDialog(Playlist playlist, List<Audio> audios) {
        this.playlist = playlist;
        this.audios = audios;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and theme 0 keep the default sheet theme; the window background is replaced in
        // onCreateView.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is styled here, before the content view is inflated and returned.
        getDialog()
                .getWindow()
                .setWindowAnimations(R.style.BottomDialogAnimation);
        getDialog()
                .getWindow()
                .setBackgroundDrawable(getResources().getDrawable(R.color.colorTransBlack));
        getDialog().setCanceledOnTouchOutside(true);
        // The layout is picked by the current theme and inflated with no parent, so the sheet
        // supplies the container.
        View view = View.inflate(getActivity(),
                Helper.isThemeDark() ? R.layout.lay_playlist_bottom_action_dark : R.layout.lay_playlist_bottom_action_light, null);
        initComponents(view);
        // This only registers a show listener; the expand step runs later, when the dialog is
        // shown.
        setDialogStateExpanded(this.getDialog());
        setOnClickListeners(btnEdit, btnDelete, btnRemoveAudio);

        // Edit and delete are hidden only when the edit hash is an empty string; a null hash
        // leaves them visible.
        if (playlist.getEditHash() != null && playlist.getEditHash().isEmpty()) {
            btnDelete.setVisibility(View.GONE);
            btnEdit.setVisibility(View.GONE);
        }

        return view;
    }

    private void initComponents(View view) {
        btnEdit = view.findViewById(R.id.edit);
        btnDelete = view.findViewById(R.id.delete);
        btnRemoveAudio = view.findViewById(R.id.remove_audio);
    }

    private void setOnClickListeners(View... views) {
        for (View view : views)
            view.setOnClickListener(this);
    }

    /**
     * On show, the sheet is forced to the expanded state, so it opens at full height rather than
     * at its peek height. A null sheet view skips this step.
     */
    private void setDialogStateExpanded(final Dialog dialog) {
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every branch below needs an activity for toasts, the API instance or the edit dialog.
        if (getActivity() == null)
            return;

        int id = v.getId();
        if (id == R.id.edit) {
            if (getActivity() != null && Helper.isNetworkReady())
                showEditDialog();
            else
                Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();

        } else if (id == R.id.delete) {
            if (getActivity() != null && Helper.isNetworkReady()) {
                // The callback's Object is cast to Boolean. There is no edit dialog to close here,
                // so null is passed.
                ApiUtil.getInstance(getActivity()).deletePlaylist(playlist.getEditHash(), playlist.getId(),
                        playlist.getOwnerId(), o -> check((Boolean) o, null));
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.msj_no_internet_connection), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.remove_audio) {
            // The sheet is closed before the event is posted, so the track editing view that
            // reacts to it is not covered.
            if (getDialog() != null)
                getDialog().dismiss();

            // The event is sticky, so a subscriber that registers later still receives it.
            EventBus.getDefault().postSticky(new Data(new String[]{"Audios_"}, "editList"));
        }
    }

    /**
     * Handles results of both delete (dialog is null) and rename (dialog is the edit dialog). On
     * success it closes the edit dialog first, then calls onBackPressed on the host, then closes
     * this sheet, and finally asks the user playlists to refresh.
     */
    private void check(boolean success, MaterialDialog dialog) {
        if (success) {
            Toast.makeText(getActivity(), R.string.msj_successful, Toast.LENGTH_SHORT).show();
            if (dialog != null)
                dialog.dismiss();
            if (getActivity() != null)
                getActivity().onBackPressed();
            if (getDialog() != null)
                getDialog().dismiss();

            EventBus.getDefault().postSticky(new Data(new String[]{"UserPlaylist_"}, "updateList"));

        } else {
            Toast.makeText(getActivity(), R.string.msj_something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses the create-playlist dialog layout for renaming: the list and progress bar are hidden,
     * the create section is shown with the current title filled in, and the button is relabelled
     * OK.
     */
    private void showEditDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.lay_dialog_my_playlists, false)
                .show();
        // If the dialog has no custom view, nothing is wired up and the dialog stays as shown.
        RelativeLayout vw = (RelativeLayout) dialog.getCustomView();
        if (vw == null)
            return;

        RecyclerView myPlaylistsRecyclerView = vw.findViewById(R.id.rv);
        ProgressBar progressBar = vw.findViewById(R.id.progress);
        RelativeLayout mySectionCreateList = vw.findViewById(R.id.sec_create_list);
        TextView titleSection = vw.findViewById(R.id.txt_title);
        Button btnCreate = vw.findViewById(R.id.btn_create);
        EditText mtEditTextView = vw.findViewById(R.id.et_title);

        titleSection.setText(R.string.txt_edit_name);
        myPlaylistsRecyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        mySectionCreateList.setVisibility(View.VISIBLE);
        mtEditTextView.setText(playlist.getTitle());
        btnCreate.setText(R.string.txt_ok);
        btnCreate.setOnClickListener(v -> {
            if (Helper.isNetworkReady()) {
                StringBuilder builder = new StringBuilder();
                for (Audio audio : audios) {
                    builder.append(audio.getOwnerId()).append("_").append(audio.getId()).append("_")
                            .append(audio.getAccessHash()).append(",");
                }
                // Drops the trailing comma. For example, two tracks (5, 7, "a") and (5, 9, "b")
                // give "5_7_a,5_9_b". With no tracks an empty list is sent.
                String audios = builder.length() == 0 ? "" : builder.substring(0, builder.length() - 1);
                // The existing edit hash and id are passed with the typed title and the joined
                // track string, so the call rewrites this playlist.
                ApiUtil.getInstance(getActivity()).createPlaylist(audios, mtEditTextView.getText().toString(), playlist.getEditHash(),
                        playlist.getId(), o -> check((Boolean) o, dialog));
            } else {
                Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }
}
