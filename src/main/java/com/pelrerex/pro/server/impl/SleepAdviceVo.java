/*
 * Serializable holder for one sleep advice entry: name, title, factor and what texts with their
 * titles, risk and advice lists with their titles, and an icon URL. It has plain getters and
 * setters and no logic.
 */
package com.pelrerex.pro.server.impl;

import java.io.Serializable;
import java.util.List;

public class SleepAdviceVo implements Serializable {

    /**
     * Every field starts null, and the setters store values without checks.
     */
    private String risksTitle, advicesTitle;

    private String name;

    private String title;

    private String factor;
    private String what;

    private String factorTitle, whatTitle;

    /**
     * The lists are stored and returned by reference, so a caller that changes a returned list
     * changes this object too.
     */
    private List<String> risks, advices;

    private String iconUrl;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    public String getFactor() {
        return factor;
    }

    public void setWhat(String what) {
        this.what = what;
    }

    public String getWhat() {
        return what;
    }

    public void setFactorTitle(String factorTitle) {
        this.factorTitle = factorTitle;
    }

    public String getFactorTitle() {
        return factorTitle;
    }

    public void setWhatTitle(String whatTitle) {
        this.whatTitle = whatTitle;
    }

    public String getWhatTitle() {
        return whatTitle;
    }

    public void setRisksTitle(String risksTitle) {
        this.risksTitle = risksTitle;
    }

    public String getRisksTitle() {
        return risksTitle;
    }

    public void setAdvicesTitle(String advicesTitle) {
        this.advicesTitle = advicesTitle;
    }

    public String getAdvicesTitle() {
        return advicesTitle;
    }

    public List<String> getRisks() {
        return risks;
    }

    public void setRisks(List<String> risks) {
        this.risks = risks;
    }

    public List<String> getAdvices() {
        return advices;
    }

    public void setAdvices(List<String> advices) {
        this.advices = advices;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public String toString() {
        return "SleepAdviceVo [name=" + name + ", title=" + title + ", factor=" + factor + ", what=" + what + ", risks=" + risks + ", advices="
                + advices + ", factorTitle=" + factorTitle + ", whatTitle=" + whatTitle + ", risksTitle=" + risksTitle + ", advicesTitle="
                + advicesTitle + ", iconUrl=" + iconUrl + "]";
    }

}
