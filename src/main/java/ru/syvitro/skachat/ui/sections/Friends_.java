/*
 * Shows the signed-in user's friends in a two-column grid. getData checks the network and the
 * stored user token, shows a placeholder adapter under a shimmer and asks ApiUtil for friends. The
 * answer arrives later as an EventBus Data event tagged "Friends_", which onEvent handles on the
 * main thread by swapping in the real adapter. The subscription is active only between onStart and
 * onStop, so events posted while the fragment is stopped are not received. Login and logout events
 * trigger a fresh fetch.
 */
package ru.syvitro.skachat.ui.sections;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import ru.syvitro.skachat.adapters.FriendAdapter;
import ru.syvitro.skachat.dao.Data;
import ru.syvitro.skachat.dao.SectionFriend;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.FriendListener;
import ru.syvitro.skachat.util.ApiUtil;

public class Friends_ extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "Friends_";

    private FriendListener friendListener;
    private FriendAdapter friendAdapter;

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
        title.setText(getResources().getString(R.string.txt_my_friends));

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
        // Fetches only on the first show: loadAnimation sets friendAdapter, so later shows keep
        // the current list, and only a swipe or a login or logout event fetches again.
        if (!hidden && getActivity() != null && friendAdapter == null)
            getData();
    }

    private void getData() {
        if (getActivity() == null) return;
        if (Helper.isNetworkReady()) {
            // A token equal to the default "demo" means nothing is requested and the shimmer is
            // hidden.
            if (!pref.getString("pref_vk_user_token", "demo").equals("demo")) {
                loadAnimation();
                ApiUtil.getInstance(getActivity()).getFriends(TAG, true);
            } else shimmerView.setVisibility(View.INVISIBLE);
        } else {
            Toast.makeText(getActivity(), R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
            shimmerView.setVisibility(View.INVISIBLE);
        }
    }

    private void loadAnimation() {
        shimmerView.setVisibility(View.VISIBLE);
        shimmerView.showShimmer(true);
        // Placeholder adapter with an empty SectionFriend and no listener, shown while the request
        // runs.
        friendAdapter = new FriendAdapter(TAG, getActivity(), new SectionFriend(), false, null);
        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rvBase.setAdapter(friendAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids the exception EventBus throws when a subscriber that is already
        // registered registers again.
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
        // Each tag equal to TAG runs the action once, so a Data that carries the tag twice is
        // handled twice; events without an action are ignored.
        for (String tag : data.getTags())
            if (tag != null && tag.equals(TAG) && data.getAction() != null)
                switch (data.getAction()) {
                    case "friends":
                        Log.e(TAG, "onEvent: ----------->");
                        // Replaces the placeholder with an adapter that has the host's listener,
                        // then stops the shimmer animation.
                        friendAdapter = new FriendAdapter(TAG, getActivity(), data.getSectionFriend(), false, friendListener);
                        rvBase.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                        rvBase.setAdapter(friendAdapter);
                        shimmerView.hideShimmer();
                        break;
                    case "artistsMore":
                        // Further pages are appended to the current adapter; they are dropped if
                        // no adapter exists yet, and failures in addObj are only printed.
                        if (friendAdapter != null)
                            try {
                                friendAdapter.addObj(data.getSectionFriend());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        break;
                    case "loginVK":
                    case "logoutVK":
                        getData();
                        break;
                }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FriendListener) friendListener = (FriendListener) context;
        else throw new RuntimeException(context.toString() + " must implement FriendListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        friendListener = null;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is cleared at once, and the fetch runs 200 ms later through a Handler
        // bound to the current thread's looper, with the shimmer showing progress.
        refreshView.setRefreshing(false);
        new Handler().postDelayed(this::getData, 200);
    }
}
