/*
 * Plain holder for one recording: the database fills it from a stored row, and the recording
 * screen and tests read its title, date, duration, category and file path. Setters do no checking,
 * so any field may stay null or zero until set.
 */
package com.synotra.pk.tapeit;

import java.util.Date;

/**
 * One row of the recordings table, with the name of its category from the join.
 */
public class RecordingBean {
    private long id;
    private String title;
    private Date date;
    /**
     * Kept as display text such as "00:03", not as a number.
     */
    private String duration;
    /**
     * Stays 0 unless set, as in the tests that add recordings without a category.
     */
    private long category_id;
    private String category_name;
    private String file_path;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getCategory_id() {
        return category_id;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }
}
