/*
 * Shows a settings list whose rows each add a sub-screen fragment over the activity's content
 * container and push it onto the activity's back stack. While a sub-screen is open, the list is
 * hidden and the title names that sub-screen. Both the back-stack listener and the back icon
 * restore the list and the settings title. The listener is added in initComponents and removed in
 * onDestroyView, so back-stack changes after the view is gone do not reach dropped views. Two rows
 * are hidden when Helper.isVkEnable returns false.
 */
package ru.syvitro.skachat.ui.sections;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.helper.Helper;

public class Settings_ extends Fragment implements View.OnClickListener {

    private LinearLayout audioSettings;
    private LinearLayout vkSettings;
    private ImageView btnBack;
    private TextView txtTitle;
    private LinearLayout list;
    private LinearLayout telegram;
    private LinearLayout notification;
    private LinearLayout permission;

    /**
     * This is the activity's fragment manager, not a child one, so its back-stack count includes
     * every entry on the activity's stack, not only the sub-screens added here.
     */
    private FragmentManager fragmentManager;

    // A sub-screen can also be popped by the activity's own back handling, not only by the back
    // icon, so the list and title come back whenever the back stack empties.
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> {
        // The list and title are restored only once the stack is fully empty. Popping one of two
        // stacked entries leaves them as they are.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            list.setVisibility(View.VISIBLE);
            txtTitle.setText(R.string.txt_settings);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Always inflates the dark layout, whatever the theme setting.
        return inflater.inflate(R.layout.fragment_settings_dark_, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initComponents(view);
        setOnClickListeners(telegram, vkSettings, audioSettings, btnBack, notification, permission);

        // The rows are hidden after their click listeners are set, so hiding them does not change
        // the wiring.
        if (!Helper.isVkEnable(getActivity())) {
            telegram.setVisibility(View.GONE);
            vkSettings.setVisibility(View.GONE);
        }
    }

    private void initComponents(View view) {
        // When detached, this returns before any lookup, which leaves fragmentManager null and the
        // view fields unset.
        if (getActivity() == null) {
            return;
        }

        fragmentManager = getActivity().getSupportFragmentManager();
        // Added each time a view is created and removed in onDestroyView, so re-creating the view
        // does not stack up duplicate listeners.
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        // ImageView
        btnBack = view.findViewById(R.id.ic_settings_back);
        // LinearLayout
        telegram = view.findViewById(R.id.telegram);
        notification = view.findViewById(R.id.notification);
        permission = view.findViewById(R.id.permission);
        // TextView
        txtTitle = view.findViewById(R.id.title);
        TextView txtVersion = view.findViewById(R.id.txt_version);
        // The version label is the app name followed by a fixed suffix, not a value read from the
        // package.
        String version = getResources().getString(R.string.app_name) + " v2.0.9";
        txtVersion.setText(version);
        // LinearLayout
        list = view.findViewById(R.id.list);
        vkSettings = view.findViewById(R.id.vk_settings);
        audioSettings = view.findViewById(R.id.audio_settings);
    }

    @Override
    public void onDestroyView() {
        // The null check covers an initComponents call that returned early and never set the
        // manager or added the listener.
        if (fragmentManager != null) {
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        }
        super.onDestroyView();
    }

    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(Settings_.this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vk_settings) {
            // Transaction
            FragmentTransaction fragmentTransaction_vk = fragmentManager.beginTransaction();
            fragmentTransaction_vk.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
            fragmentTransaction_vk.add(R.id.content, new VKSettings_(), "VKSettings_");
            fragmentTransaction_vk.addToBackStack("VKSettings_");
            fragmentTransaction_vk.commitAllowingStateLoss();
            // UI
            list.setVisibility(View.INVISIBLE);
            txtTitle.setText(R.string.txt_vk);
        }
        else if (id == R.id.audio_settings) {
            // Transaction
            FragmentTransaction fragmentTransaction_audio = fragmentManager.beginTransaction();
            fragmentTransaction_audio.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
            fragmentTransaction_audio.add(R.id.content, new AudioSettings_(), "AudioSettings_");
            fragmentTransaction_audio.addToBackStack("AudioSettings_");
            fragmentTransaction_audio.commitAllowingStateLoss();
            // UI
            list.setVisibility(View.INVISIBLE);
            txtTitle.setText(R.string.txt_audio);
        }
        else if (id == R.id.notification) {
            // Transaction
            FragmentTransaction fragmentTransaction_notification = fragmentManager.beginTransaction();
            fragmentTransaction_notification.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
            fragmentTransaction_notification.add(R.id.content, new NotificationSettings_(), "NotificationSettings_");
            fragmentTransaction_notification.addToBackStack("NotificationSettings_");
            fragmentTransaction_notification.commitAllowingStateLoss();
            // UI
            list.setVisibility(View.INVISIBLE);
            txtTitle.setText(R.string.txt_notification);
        }
        else if (id == R.id.permission) {
            // Transaction
            FragmentTransaction fragmentTransaction_permission = fragmentManager.beginTransaction();
            fragmentTransaction_permission.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
            fragmentTransaction_permission.add(R.id.content, new PermissionSettings_(), "PermissionSettings_");
            fragmentTransaction_permission.addToBackStack("PermissionSettings_");
            fragmentTransaction_permission.commitAllowingStateLoss();
            // UI
            list.setVisibility(View.INVISIBLE);
            txtTitle.setText(R.string.txt_permission);
        }
        else if (id == R.id.ic_settings_back) {
            if (getActivity() == null) {
                return;
            }

            // With entries on the stack, the top one is popped. With none, the press goes to the
            // activity's own back handling.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                // backStackListener brings the list and title back once the pop has run; this
                // sets them again 250 ms after the pop is requested.
                new Handler().postDelayed(() -> {
                    list.setVisibility(View.VISIBLE);
                    txtTitle.setText(R.string.txt_settings);
                }, 250);
            }
            else {
                getActivity().onBackPressed();
            }
        }
    }

}
