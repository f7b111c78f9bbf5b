/*
 * Immutable FAQ section; getSection and getContent both return the title. Equality uses id and
 * title, while hashing uses the id alone.
 */
package com.zaltetro.lib.ui.entity;

/**
 * One FAQ section: its id and its title.
 */
public class KFFAQSectionEntity {

    private String id;
    private String content;

    public KFFAQSectionEntity(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getSection() {
        return content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KFFAQSectionEntity)) {
            return false;
        }
        KFFAQSectionEntity other = (KFFAQSectionEntity) o;
        // String.valueOf turns a null field into "null", so nulls compare without throwing and two
        // null ids count as equal.
        return String.valueOf(id).equals(String.valueOf(other.id))
                && String.valueOf(content).equals(String.valueOf(other.content));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }
}
