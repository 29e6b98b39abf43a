/*
 * Takes a search term and opens SearchListActivity with it. The search button and the keyboard's
 * search action both call search. search sends the trimmed text as "searchContent" and an empty
 * "classif".
 */
package com.example.jinhaigang.home.activity

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.startActivity

/** The search box: a search opens the matching products. */
class SearchForActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_for)
    }

    override fun setListeners() {
        findViewById<ImageView>(R.id.img_search_for_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_search_for_search).setOnClickListener { search() }
        findViewById<EditText>(R.id.edt_search_for_search).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
            // Returning true only for the search action consumes that action; other actions go on
            // to the default handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    private fun search() {
        val intent = Intent()
        // The text is trimmed but not checked, so an empty box is sent as an empty term.
        intent.putExtra("searchContent", findViewById<EditText>(R.id.edt_search_for_search).text.toString().trim())
        intent.putExtra("classif", "")
        startActivity(SearchListActivity::class.java, intent)
    }
}
