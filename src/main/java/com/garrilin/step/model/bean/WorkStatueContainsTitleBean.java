/*
 * Groups PartStatueBean entries under a title.
 */
package com.garrilin.step.model.bean;

import java.util.List;

public class WorkStatueContainsTitleBean {
    private String title;
    private List<PartStatueBean> datas;

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to it show
     * through getDatas.
     */
    public WorkStatueContainsTitleBean(String title, List<PartStatueBean> datas) {
        this.title = title;
        this.datas = datas;
    }

    public List<PartStatueBean> getDatas() {
        return datas;
    }

    public String getTitle() {
        return title;
    }

    public void setDatas(List<PartStatueBean> datas) {
        this.datas = datas;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
