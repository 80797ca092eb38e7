/*
 * Lists recent search queries, at most six, each with a remove button and a tap action that both
 * report the entry to a listener. replaceList swaps in a new list and redraws.
 */
package ru.syvitro.skachat.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.syvitro.skachat.R;
import ru.syvitro.skachat.dao.SearchHistory;
import ru.syvitro.skachat.helper.Helper;
import ru.syvitro.skachat.listener.OnSearchHistoryListener;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder> {

    /**
     * Not final so that replaceList can swap it. It must be non-null, because getItemCount reads
     * its size.
     */
    private List<SearchHistory> items;
    private final OnSearchHistoryListener onSearchHistoryListener;

    public SearchHistoryAdapter(List<SearchHistory> items, OnSearchHistoryListener onSearchHistoryListener) {
        this.items = items;
        this.onSearchHistoryListener = onSearchHistoryListener;
    }

    @NonNull
    @Override
    public SearchHistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(Helper.isThemeDark() ? R.layout.lay_search_history_dark : R.layout.lay_search_history_light, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both lambdas look up the entry at the position used when the row was bound, and check
        // the listener for null only when clicked.
        holder.query.get().setText(items.get(position).getQuery());

        holder.remove.get().setOnClickListener(v -> {
            if (onSearchHistoryListener != null)
                onSearchHistoryListener.onRemoveSearchHistoryItem(items.get(position));
        });

        holder.root.get().setOnClickListener(v -> {
            if (onSearchHistoryListener != null)
                onSearchHistoryListener.onClickSearchHistoryItem(items.get(position));
        });
    }

    @Override
    public int getItemCount() {
        // Caps the rows at six. For example, 10 entries show positions 0 to 5, and 4 entries show
        // all four.
        return Math.min(items.size(), 6);
    }

    /**
     * The new list is kept by reference, and every row is redrawn.
     */
    public void replaceList(List<SearchHistory> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    static
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are held weakly, and the row's itemView keeps them alive while the holder exists.
         */
        private final WeakReference<LinearLayout> root;
        private final WeakReference<TextView> query;
        private final WeakReference<ImageView> remove;

        ViewHolder(View itemView) {
            super(itemView);

            root = new WeakReference<>(itemView.findViewById(R.id.root));
            query = new WeakReference<>(itemView.findViewById(R.id.txt_query));
            remove = new WeakReference<>(itemView.findViewById(R.id.btn_remove));
        }
    }
}
