/*
 * Shows a list of CategoryEntity rows in a RecyclerView, each with a name and a summary, and
 * passes taps on a row or on its more icon to listeners the caller supplies. setItems swaps in the
 * whole list and rebinds it. The listeners are read only when a click happens, so they can be set
 * before or after rows are bound. Before a click is passed on, the row's current adapter position
 * is written into the clicked view's tag, so one shared listener can tell which row was hit.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import data.CategoryEntity
import com.garvavia.edu.lltexam.R

class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
    /**
     * Stays null until setItems runs; getItemCount then reports 0, so onBindViewHolder is not
     * called.
     */
    private var items: List<CategoryEntity>? = null
    private var itemClickListener: View.OnClickListener? = null
    private var moreClickListener: View.OnClickListener? = null

    /**
     * Keeps the reference it is given without copying it, then rebinds every visible row.
     */
    fun setItems(items: List<CategoryEntity>?) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setItemClickListener(itemClickListener: View.OnClickListener?) {
        this.itemClickListener = itemClickListener
    }

    fun setMoreClickListener(moreClickListener: View.OnClickListener?) {
        this.moreClickListener = moreClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        return CategoryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val item = items!![position]
        holder.categoryView.text = item.name
        holder.descView.text = item.summary
        // 点击时通过 tag 传递当前位置。
        holder.rootView.setOnClickListener { v -> itemClickListener?.let { it ->
            v.tag = holder.adapterPosition
            // Reads adapterPosition at click time rather than the bound position, so the position
            // stays right after rows above it move; if no listener is set, the tap does nothing.
            it.onClick(v)
        } }
        // The more icon follows the same scheme with its own listener, so the position goes on the
        // icon's tag, not on the row's tag.
        holder.moreView.setOnClickListener { v -> moreClickListener?.let { it ->
            v.tag = holder.adapterPosition
            it.onClick(v)
        } }
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    /**
     * Looks up the child views once per inflated row and reuses them on every bind.
     */
    class CategoryViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val categoryView: TextView = itemView.findViewById<TextView>(R.id.tv_category)
        val descView: TextView = itemView.findViewById<TextView>(R.id.tv_desc)
        val rootView: View = itemView
        val moreView: View = itemView.findViewById<View>(R.id.iv_more)
    }
}
