/*
 * Plain holder for a category's id and name, passed into and returned from the database's category
 * methods; it does no checking, so the name may be null and the id 0 until set.
 */
package com.synotra.pk.tapeit;

/**
 * One row of the categories table.
 */
public class CategoriesBean {
    private long id;
    private String category_name;

    public CategoriesBean() {
    }

    public CategoriesBean(long id, String category_name) {
        this.id = id;
        this.category_name = category_name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }
}
