/*
 * Lists friends as rows of cover and full name, followed by one loading row while more pages
 * exist, or twelve shimmer rows while the section gives no list. getItemViewType marks the row
 * after the last friend as the loading type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills only rows backed by a friend. addObj appends the next page and updates
 * hasMore, which decides whether the loading row stays. Row clicks go to the FriendListener
 * together with the adapter's tag.
 */
package ru.syvitro.skachat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.Friend;
import ru.syvitro.skachat.dao.SectionFriend;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.FriendListener;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.ViewHolder> {

	/**
	 * View type of the trailing loading row; every other row is type 0.
	 */
	private final int typeLoading = 1;

	/**
	 * Not final: addObj replaces it with each new page's flag, which adds or removes the loading
	 * row.
	 */
	private boolean hasMore;
	private final String tag;
	private final Context context;
	private final FriendListener friendListener;
	private final List<Friend> friends;

	public FriendAdapter(String tag, Context context, SectionFriend sectionFriend, boolean hasMore, FriendListener friendListener) {

		this.tag = tag;
		this.context = context;
		this.hasMore = hasMore;
		this.friendListener = friendListener;
		this.friends = sectionFriend.getFriends();
	}

	@NonNull
	@Override
	public FriendAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		View view, viewShimmer;

		// The loading layout needs all three at once: a loaded list, the loading type and more
		// pages.
		if(this.friends != null && viewType == typeLoading && hasMore) {

			view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_artist_loading__dark :
					R.layout.lay_artist_loading__light, parent, false);

			return new ViewHolder(view);
		}

		else {
			view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_artist__dark :
					R.layout.lay_artist__light, parent, false);

			viewShimmer = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_artist_dark__shimmer :
					R.layout.lay_artist_light__shimmer, parent, false);
		}

		// While friends is null, every row gets the shimmer layout.
		return this.friends != null ? new ViewHolder(view) : new ViewHolder(viewShimmer);
	}

	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

		if(this.friends == null) return;

		// the trailing loading row has no friend to bind
		if(position >= this.friends.size()) return;

		Glide.with(this.context)
				.load(this.friends.get(position).getCover()).centerInside().skipMemoryCache(false)
				.placeholder(Helper.isThemeDark() ? ContextCompat.getDrawable(this.context, R.drawable.ic_def_artist_dark) : ContextCompat.getDrawable(this.context, R.drawable.ic_def_artist_light))
				.into(holder.cover.get());

		// The name and surname are joined by a single space.
		holder.title.get().setText(this.friends.get(position).getName() + " " + this.friends.get(position).getSurname());

		if(this.friendListener != null) holder.root.get().setOnClickListener(v -> friendListener.onClickFriendItem(this.friends.get(position), this.tag));

		// The play button stays visible only when no listener is set.
		if(this.friendListener != null) {
			holder.btnPlayAll.get().setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemViewType(int position) {

		// With 20 friends and hasMore set, rows 0 to 19 are friends and row 20 is the loading row.
		if(this.friends != null && position == this.friends.size() && this.hasMore)
			return typeLoading;

		return 0;
	}

	@Override
	public int getItemCount() {
		int viewNext = hasMore ? 1 : 0;
		// A null list gives 12 shimmer rows, and 20 friends with hasMore give 21 rows.
		return this.friends != null ? this.friends.size() + viewNext : 12;
	}

	/**
	 * friends must be non-null here, or addAll throws. notifyDataSetChanged rebinds every row, and
	 * a page whose hasMore is false drops the trailing loading row.
	 */
	public void addObj(SectionFriend sectionFriend) {
		this.hasMore = sectionFriend.isHasMore();
		this.friends.addAll(sectionFriend.getFriends());
		notifyDataSetChanged();
	}

	/**
	 * Holds weak references to the views looked up by id; get() returns null for any id the
	 * inflated layout lacks.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		private final WeakReference<LinearLayout> root;
		private final WeakReference<TextView> title;
		private final WeakReference<ImageView> cover, btnPlayAll;

		ViewHolder(View v) {
			super(v);
			this.root = new WeakReference<>(v.findViewById(R.id.root));
			this.title = new WeakReference<>(v.findViewById(R.id.title));
			this.cover = new WeakReference<>(v.findViewById(R.id.cover));
			this.btnPlayAll = new WeakReference<>(v.findViewById(R.id.btn_play_all));
		}
	}
}
