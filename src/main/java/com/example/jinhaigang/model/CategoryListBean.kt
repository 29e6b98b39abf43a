/*
 * Wraps a reply's category list, each category with its sub-categories.
 */
package com.example.jinhaigang.model

data class CategoryListBean(val category: List<CategoryBean>)
