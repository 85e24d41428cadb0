/*
 * Shows a list of strings in a RecyclerView as numbered rows, all in one text colour fixed at
 * construction. setItems copies the given strings into the adapter's own list. Each row shows its
 * 1-based number followed by a period, then the body text.
 */
package textmodel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvavia.edu.lltexam.R

class TermsAdapter(private val textColor: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class TermsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(color: Int, position: Int, body: String) {
            itemView.findViewById<TextView>(R.id.numberTextView)
                .apply {
                    text = "$position."
                    setTextColor(color)
                }
            itemView.findViewById<TextView>(R.id.bodyTextView)
                .apply {
                    text = body
                    setTextColor(color)
                }
        }
    }

    private val items = ArrayList<String>()

    fun setItems(items: List<String>) {
        // This method sends no change notification, so callers must trigger one before the list
        // redraws.
        this.items.clear()
        this.items.addAll(items)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? TermsViewHolder)?.bind(textColor, position + 1, items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.terms_of_service_item, parent, false)
        return TermsViewHolder(v)
    }
}
