package ru.syvitro.skachat.dao;

/**
 * One row of a sectioned list (HomeAdapter): holds a single section object plus the nextFrom
 * value used to load the rows after it. add replaces the held object.
 */
public class Item<T> {

    private T obj;
    private String nextFrom;

    public Item() {
    }

    public void add(T obj) {
        this.obj = obj;
    }

    public T get() {
        return obj;
    }

    public String getNextFrom() {
        return nextFrom;
    }

    public void setNextFrom(String nextFrom) {
        this.nextFrom = nextFrom;
    }
}
