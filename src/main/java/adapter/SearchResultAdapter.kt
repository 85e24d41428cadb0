/*
 * Shows search hits as ExamItem rows. Each row has the searched text in red, blanks drawn as a
 * bracketed line, an optional image, and the title with the correct answer in green. The caller
 * supplies the row layout through layoutRes, and it must contain tv_topic, image_view and
 * tv_answers. setResults keeps the vector as given.
 */
package adapter

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.ExamItem
import com.garvavia.edu.lltexam.R
import java.util.Vector

class SearchResultAdapter(private val layoutRes: Int, private val query: String) :
    RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder?>() {
    /**
     * Null means zero rows.
     */
    private var results: Vector<ExamItem>? = null

    fun setResults(results: Vector<ExamItem>?) {
        this.results = results
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(layoutRes, null)
        return SearchResultViewHolder(item)
    }

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        val item = results!![position]

        // GONE removes the image's space when there is no bitmap. VISIBLE is set again because a
        // reused holder may have been hidden by an earlier row.
        if (item.image == null) {
            holder.imageView.visibility = View.GONE
        } else {
            holder.imageView.setImageBitmap(item.image)
            holder.imageView.visibility = View.VISIBLE
        }
        val topic = item.content
        // Plain, case-sensitive substring replacement of every match; with query "cell", "cell
        // wall" becomes "<font color=...>cell</font> wall".
        val formatTopic =
            topic.replace(query, "<font color=\"#dd2c00\">$query</font>") // 红色
        // 将 <fill> 占位符显示为空格
        val htmlForm = formatTopic.replace("<fill>".toRegex(), "【____】")
        // Html.fromHtml turns the font tags into coloured spans; the content is parsed as HTML, so
        // any tags already in it are treated as markup too.
        holder.topicView.text = Html.fromHtml(htmlForm)
        holder.answersView.text = Html.fromHtml(item.title + "<br/>正确答案:<font color=\"#2e7d32\">" + item.answer + "</font>") // 绿色
    }

    override fun getItemCount(): Int {
        return if (results == null) 0 else results!!.size
    }

    class SearchResultViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val topicView: TextView = itemView.findViewById<TextView>(R.id.tv_topic)
        val imageView: ImageView = itemView.findViewById<ImageView>(R.id.image_view)
        val answersView: TextView = itemView.findViewById<TextView>(R.id.tv_answers)

        /**
         * Both text views can be selected, so users can copy the question and the answer.
         */
        init {
            topicView.setTextIsSelectable(true)
            answersView.setTextIsSelectable(true)
        }
    }
}
