package ru.syvitro.skachat.holder;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Back stack of one bottom tab: the tags of the fragments opened in it, each with the arguments
 * it was shown with. The top entry is the fragment shown now. An empty stack stands for the tab's
 * root fragment.
 */
public abstract class BaseFragmentHolder {

    private final String rootTag;
    private final List<String> tags = new ArrayList<>();
    private final List<Bundle> bundles = new ArrayList<>();

    protected BaseFragmentHolder(String rootTag) {
        this.rootTag = rootTag;
    }

    /**
     * Pushes the tag unless it is already on top, so showing the top fragment again (as Back
     * does) adds no entry.
     */
    public void addFragment(String tag) {
        if (tag == null) return;
        if (!tags.isEmpty() && tag.equals(tags.get(tags.size() - 1))) return;
        tags.add(tag);
        bundles.add(null);
    }

    /**
     * Removes the topmost entry with this tag, together with its bundle.
     */
    public void removeFragment(String tag) {
        int index = tags.lastIndexOf(tag);
        if (index >= 0) {
            tags.remove(index);
            bundles.remove(index);
        }
    }

    /**
     * The tag on top, or the tab's root tag when the stack is empty.
     */
    public String getLastFragmentTag() {
        return tags.isEmpty() ? rootTag : tags.get(tags.size() - 1);
    }

    public List<String> getFragmentTagList() {
        return tags;
    }

    /**
     * Stores the arguments of the fragment on top.
     */
    public void setBundle(Bundle bundle) {
        if (!bundles.isEmpty()) {
            bundles.set(bundles.size() - 1, bundle);
        }
    }

    /**
     * The arguments of the fragment on top; an empty Bundle when there are none.
     */
    public Bundle getLastBundle() {
        Bundle bundle = bundles.isEmpty() ? null : bundles.get(bundles.size() - 1);
        return bundle != null ? bundle : new Bundle();
    }

    /**
     * Forgets the arguments of the fragment on top (Back is leaving it).
     */
    public void removeBundle() {
        if (!bundles.isEmpty()) {
            bundles.set(bundles.size() - 1, null);
        }
    }

    public void resetList() {
        tags.clear();
        bundles.clear();
    }
}
