/*
 * Wraps a list of Explore items. The constructor and setter keep the caller's list reference, and
 * the type is not Parcelable.
 */
package ru.syvitro.skachat.dao;

import java.util.List;

public class SectionExplore {
    private List<Explore> explores;

    public SectionExplore() {
    }

    public SectionExplore(List<Explore> explores) {
        this.explores = explores;
    }

    public List<Explore> getExplores() {
        return explores;
    }

    public void setExplores(List<Explore> explores) {
        this.explores = explores;
    }

}
