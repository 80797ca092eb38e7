package ru.syvitro.skachat.dao;

/**
 * One answer of a VK poll: answer id, vote count, share of the votes in percent (rate) and text.
 */
public class Answer {

    private int id, votes;
    private double rate;
    private String text;

    public Answer(int id, int votes, double rate, String text) {
        this.id = id;
        this.votes = votes;
        this.rate = rate;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public int getVotes() {
        return votes;
    }

    public double getRate() {
        return rate;
    }

    public String getText() {
        return text;
    }
}
