package com.zaltetro.lib.ui.entity;

/**
 * One FAQ item: a question and its answer.
 */
public class KFFAQEntity {

    private int id;
    private String question;
    private String answer;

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
}
