/*
 * Screen that searches the loaded question bank through ResourceManager and lists the hits. The
 * text comes first from the launching intent and later from the toolbar search box. Each search
 * sets the query as the title and builds a new adapter over fresh items, one per matched question
 * index.
 */
package com.garvavia.edu.lltexam.ui.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.SearchResultAdapter
import app.data.ExamItem
import app.data.ResourceManager
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.base.BaseActivity
import com.garvavia.edu.lltexam.engine.ExamType
import com.garvavia.edu.lltexam.utils.ImageIdResolver
import java.util.Vector

/**
 * 在当前题库中按题目文字搜索，列出题目、图片、解析和正确答案
 */
class SearchActivity : BaseActivity() {
    private var recyclerView: RecyclerView? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun initViews(savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.rv_search)
        recyclerView?.layoutManager = LinearLayoutManager(this)

        // A missing extra searches for the empty string.
        search(intent.getStringExtra("searchText") ?: "")
    }

    private fun search(text: String) {
        title = text
        val adapter = SearchResultAdapter(R.layout.search_result_item, text)
        val items = Vector<ExamItem>()
        val resourceManager = ResourceManager.getInstance()
        // Results are question indexes; each one builds an item from the option text, picture,
        // explanation and correct answer at that index.
        for (index in resourceManager.findQuestions(text)) {
            val item = ExamItem()
            item.content = resourceManager.getOptionText(index as Int)
            item.image = resourceManager.getBitmap(index)
            item.title = resourceManager.getExplanation(index)
            item.answer = correctAnswer(index)
            items.add(item)
        }
        adapter.setResults(items)
        recyclerView?.adapter = adapter
    }

    /**
     * 选择题列出正确选项的字母和内容，其他题型列出全部答案
     */
    private fun correctAnswer(index: Int): String {
        val resourceManager = ResourceManager.getInstance()
        // A bitmask with bit i set when option i is correct.
        val mask = resourceManager.getCorrectAnswer(index)
        val answers = ArrayList<String>()
        for (i in 0 until resourceManager.getOptionCount(index)) {
            val text = resourceManager.getQuestionText(index, i)
            // For non-choice types every option text is listed, whatever the mask says.
            if (resourceManager.getQuestionType(index) != ExamType.CHOICE) {
                answers.add(text)
            } else if (mask and (1 shl i) != 0) {
                answers.add(ImageIdResolver.flagsToLetters(1 shl i) + ". " + text)
            }
        }
        // Joined with a full-width semicolon; no matching options give an empty string.
        return answers.joinToString("；")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        val searchView = menu.findItem(R.id.search).actionView as SearchView
        searchView.queryHint = getString(R.string.search_hint)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                // Returning false leaves SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
