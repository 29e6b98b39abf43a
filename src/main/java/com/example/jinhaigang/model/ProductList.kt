package com.example.jinhaigang.model

/** One page of products. */
data class ProductList(val prolist: List<ProductBean>)
