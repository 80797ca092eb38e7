/*
 * Shows the user's groups in a two-column grid. getData checks the network and the stored token,
 * sets a placeholder GroupAdapter under a shimmer and asks ApiUtil for groups. The result comes
 * back as an EventBus Data event tagged "Groups_" with the action "groups", handled on the main
 * thread while the fragment is started. A click on the back button posts a "goBack" event
 * addressed to "MainActivity".
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.adapters.GroupAdapter;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.GroupListener;
import ru.syvitro.skachat.util.ApiUtil;

public class Groups_ extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "Groups_";

    private GroupListener groupListener;
    private GroupAdapter groupAdapter;

    private SwipeRefreshLayout refreshView;
    private ImageView goBack;
    private RecyclerView rvBase;
    private SharedPreferences pref;
    private ShimmerFrameLayout shimmerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Helper.isThemeDark() ? R.layout.fragment_artists_dark_ : R.layout.fragment_artists_light_, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initComponents(v);
        setOnClickListeners(goBack);
    }

    private void initComponents(View v) {
        if (getActivity() == null) return;
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        refreshView = v.findViewById(R.id.refresh);
        refreshView.setOnRefreshListener(this);

        shimmerView = v.findViewById(R.id.shimmer_view_container);
        shimmerView.setVisibility(View.INVISIBLE);

        TextView title = v.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.txt_groups));

        rvBase = v.findViewById(R.id.rv_base);
        goBack = v.findViewById(R.id.btn_back_playlist);
        // The back button is hidden, and the title's left margin is set to 36 pixels (setMargins
        // takes raw pixels) to take its place.
        goBack.setVisibility(View.GONE);
        if (title.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            params.setMargins(36, 0, 0, 0);
            title.requestLayout();
        }
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) view.setOnClickListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fetches only while groupAdapter is null; loadAnimation sets it, so later shows keep the
        // current list until a swipe or a login or logout event.
        if (!hidden && getActivity() != null && groupAdapter == null)
            getData();
    }

    private void getData() {
        if (getActivity() == null) return;
        if (Helper.isNetworkReady()) {
            // With the default token "demo" no request is sent and the shimmer is hidden.
            if (!pref.getString("pref_vk_user_token", "demo").equals("demo")) {
                loadAnimation();
                ApiUtil.getInstance(getActivity()).getGroups(TAG);
            } else shimmerView.setVisibility(View.INVISIBLE);
        } else {
            Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
            shimmerView.setVisibility(View.INVISIBLE);
        }
    }

    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);
        // Placeholder adapter with a null group list and no listener, replaced when the "groups"
        // event arrives.
        groupAdapter = new GroupAdapter(TAG, getActivity(), null, false, null);
        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvBase.setAdapter(groupAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids the exception EventBus throws on a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Data data) {
        if (data.getTags() == null) return;
        // Each matching tag runs the action once; events without tags or without an action do
        // nothing.
        for (String tag : data.getTags())
            if (tag != null && tag.equals(TAG) && data.getAction() != null)
                switch (data.getAction()) {
                    case "groups":
                        // Builds the real adapter with the host's GroupListener and stops the
                        // shimmer animation.
                        groupAdapter = new GroupAdapter(TAG, getActivity(), data.getGroups(), false, groupListener);
                        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                        rvBase.setAdapter(groupAdapter);
                        shimmerView.hideShimmer();
                        break;
                    case "loginVK":
                    // A login or logout fetches again, which first puts the placeholder back.
                    case "logoutVK":
                        getData();
                        break;
                }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof GroupListener) groupListener = (GroupListener) context;
        else throw new RuntimeException(context.toString() + " must implement GroupListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        groupListener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; the event is addressed to "MainActivity" by its tag.
        if (v.getId() == R.id.btn_back_playlist)
            EventBus.getDefault().post(new Data(new String[]{"MainActivity"}, "goBack"));
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is cleared at once, and the fetch runs 200 ms later, with the shimmer
        // showing progress.
        refreshView.setRefreshing(false);
        new Handler().postDelayed(this::getData, 200);
    }
}
