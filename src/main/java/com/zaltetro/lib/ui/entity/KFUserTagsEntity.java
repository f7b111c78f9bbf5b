/*
 * Carries the visitor's tags as a Smack IQ packet. getChildElementXML writes a query-user-tag2
 * element with one item whose attributes are the set fields, each built by attribute. Fields left
 * null are omitted, so an empty entity gives <query-user-tag2><item/></query-user-tag2>. Mobile,
 * qq and email can be set but are never written into the XML and have no getters here.
 */
package com.zaltetro.lib.ui.entity;

import org.jivesoftware.smack.packet.IQ;

/**
 * The visitor's tags, as the tag service answers them to query-user-tag2.
 */
public class KFUserTagsEntity extends IQ {

    private String nickname;
    private String sex;
    private String language;
    private String city;
    private String province;
    private String country;
    private String other;
    private String mobile;
    private String qq;
    private String email;

    @Override
    public String getChildElementXML() {
        // Attribute order is fixed: nickname, sex, language, city, province, country, other.
        return "<query-user-tag2><item"
                + attribute("nickname", nickname) + attribute("sex", sex) + attribute("language", language)
                + attribute("city", city) + attribute("province", province) + attribute("country", country)
                + attribute("other", other) + "/></query-user-tag2>";
    }

    private static String attribute(String name, String value) {
        // The leading space separates attributes and the value is XML-escaped. For example, city
        // with value a&b gives city="a&amp;b". An empty string still yields the attribute with an
        // empty value; only null drops it.
        return value == null ? "" : " " + name + "=\"" + org.jivesoftware.smack.util.StringUtils.escapeForXML(value) + "\"";
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
