/*
 * Lists groups as rows of cover and name, with a trailing loading row when hasMore was true at
 * construction, or twelve shimmer rows while the group list is null. getItemViewType marks the row
 * after the last group as the loading type, onCreateViewHolder inflates the loading, regular or
 * shimmer layout, and onBindViewHolder fills only rows backed by a group. Row clicks go to the
 * GroupListener together with the adapter's tag.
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
import ru.syvitro.skachat.dao.Group;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.GroupListener;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

	private final String tag;
	private final Context context;
	/**
	 * Final, so a loading row shown because this was true stays for as long as the adapter lives.
	 */
	private final boolean hasMore;
	private final GroupListener groupListener;
	private final List<Group> groups;

	/**
	 * View type of the trailing loading row; other rows use 0.
	 */
	private final int typeLoading = 1;

	public GroupAdapter(String tag, Context context, List<Group> groups, boolean hasMore, GroupListener groupListener) {

		this.tag = tag;
		this.context = context;
		this.groups = groups;
		this.hasMore = hasMore;
		this.groupListener = groupListener;
	}

	@NonNull
	@Override
	public GroupAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

		View view, viewShimmer;

		// The loading layout needs a non-null list, the loading type and hasMore all at once.
		if(this.groups != null && viewType == typeLoading && hasMore) {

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

		// Both views are inflated and one is thrown away: the shimmer while groups is null, the
		// regular row otherwise.
		return this.groups != null ? new ViewHolder(view) : new ViewHolder(viewShimmer);
	}

	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

		// Shimmer rows carry no data and get no listener.
		if(this.groups == null) return;

		// the trailing loading row has no group to bind
		if(position >= this.groups.size()) return;

		Glide.with(this.context)
				.load(this.groups.get(position).getCover()).centerInside().skipMemoryCache(false)
				.placeholder(Helper.isThemeDark() ? ContextCompat.getDrawable(this.context, R.drawable.ic_def_artist_dark) : ContextCompat.getDrawable(this.context, R.drawable.ic_def_artist_light))
				.into(holder.cover.get());

		holder.title.get().setText(this.groups.get(position).getName());

			if(this.groupListener != null) holder.root.get().setOnClickListener(v -> groupListener.onClickGroupItem(this.groups.get(position), this.tag));

		// The play button stays visible only when no listener is set.
		if(this.groupListener != null) {

			holder.btnPlayAll.get().setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemViewType(int position) {

		// With 8 groups and hasMore set, rows 0 to 7 are groups and row 8 is the loading row.
		if(this.groups != null && position == this.groups.size() && this.hasMore)
			return typeLoading;

		return 0;
	}

	@Override
	public int getItemCount() {

		int viewNext = hasMore ? 1 : 0;

		// A null list gives 12 shimmer rows, and 8 groups with hasMore give 9 rows.
		return this.groups != null ? this.groups.size() + viewNext : 12;
	}

	/**
	 * Holds weak references to the views looked up by id; get() returns null for any id the
	 * inflated layout lacks.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {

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
