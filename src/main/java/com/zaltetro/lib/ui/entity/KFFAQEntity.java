package com.zaltetro.lib.ui.entity;

/**
 * One FAQ item: a question and its answer.
 */
public class KFFAQEntity {

    private int id;
    private String question;
    private String answer;
    // not in the FAQ items the server sends; the detail screen takes them as extras
    private String like;
    private String hate;
    private String kefu_name;

    public KFFAQEntity(int id, String question, String answer) {
        this.id = id;
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    // passed on as the String extra "id"
    public String getId() {
        return String.valueOf(id);
    }

    public String getLike() {
        return like;
    }

    public String getHate() {
        return hate;
    }

    public String getKefu_name() {
        return kefu_name;
    }
}
