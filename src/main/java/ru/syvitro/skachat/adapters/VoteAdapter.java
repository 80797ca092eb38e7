/*
 * Builds each poll-answer row in code rather than from a layout resource: a horizontal
 * LinearLayout holding a weighted answer TextView and a wrap-content percentage TextView, both
 * coloured white or black by Helper.isThemeDark. onCreateViewHolder creates those views once and
 * hands them to ViewHolder, so onBindViewHolder only fills the texts and attaches a click handler
 * that forwards the bound Answer to OnAnswerClickListener.
 */
package ru.syvitro.skachat.adapters;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.syvitro.skachat.dao.Answer;
import ru.syvitro.skachat.helper.Helper;

/**
 * Answers of a poll, one row each: the answer text and its share of the votes. Tapping a row
 * hands that answer to the listener.
 */
public class VoteAdapter extends RecyclerView.Adapter<VoteAdapter.ViewHolder> {

    /**
     * Receives the Answer of the tapped row; when the adapter was given a null listener, taps do
     * nothing.
     */
    public interface OnAnswerClickListener {
        void onAnswerClick(Answer answer);
    }

    private final List<Answer> answers;
    private final OnAnswerClickListener listener;

    public VoteAdapter(List<Answer> answers, OnAnswerClickListener listener) {
        this.answers = answers;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Sizes are given in dp and turned into pixels: with a density of 2.0 the 16 dp padding
        // becomes 32 px, and the vertical padding is half of that, 16 px.
        float density = parent.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        int textColor = Helper.isThemeDark() ? Color.WHITE : Color.BLACK;

        LinearLayout root = new LinearLayout(parent.getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(padding, padding / 2, padding, padding / 2);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TypedValue outValue = new TypedValue();
        // The ripple background is set only when the theme resolves selectableItemBackground;
        // otherwise the row keeps no background.
        if (parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            root.setBackgroundResource(outValue.resourceId);
        }

        TextView text = new TextView(parent.getContext());
        text.setTextColor(textColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Width 0 with weight 1 gives the answer text all the space the percentage leaves, so a
        // long answer wraps instead of pushing the rate off screen.
        root.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView rate = new TextView(parent.getContext());
        rate.setTextColor(textColor);
        rate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        rate.setPadding(padding / 2, 0, 0, 0);
        root.addView(rate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ViewHolder(root, text, rate);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Answer answer = answers.get(position);
        holder.text.setText(answer.getText());
        // Math.round on the double rate gives a whole number, so a rate of 33.5 shows as "34%" and
        // 33.4 as "33%".
        holder.rate.setText(Math.round(answer.getRate()) + "%");
        // The listener is set again on every bind and captures this position's Answer, so a
        // recycled row reports the answer it shows now.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onAnswerClick(answer);
        });
    }

    @Override
    public int getItemCount() {
        // A null answers list counts as empty, so no row is ever bound against it.
        return answers != null ? answers.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView rate;

        ViewHolder(LinearLayout itemView, TextView text, TextView rate) {
            super(itemView);
            this.text = text;
            this.rate = rate;
        }
    }
}
