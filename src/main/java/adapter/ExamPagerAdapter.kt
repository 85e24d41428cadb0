/*
 * Pages through every question held by the shared ExamEngine, with one full-size page per
 * question, and picks the layout and view class from the question's ExamType. getItemViewType
 * turns each position into its type's ordinal. onCreateViewHolder inflates the matching layout,
 * and bindExam wraps the page in the matching exam view, sets it up and links its trigger to the
 * ExamCallback. Any type without its own branch falls back to the choice layout and
 * ChoiceExamView. The finished exam view is stored in the page's tag.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.callback.ExamCallback
import app.data.ExamEngine
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.engine.ExamType
import com.garvavia.edu.lltexam.ui.view.BaseExamView
import com.garvavia.edu.lltexam.ui.view.ChoiceExamView
import com.garvavia.edu.lltexam.ui.view.ExamViewModel
import com.garvavia.edu.lltexam.ui.view.FillBlanksExamView
import com.garvavia.edu.lltexam.ui.view.QandAExamView
import com.garvavia.edu.lltexam.utils.Logger

/**
 * 按题型显示考试题目的分页适配器
 */
class ExamPagerAdapter(
    private val host: ExamViewModel?,
    private val callback: ExamCallback
) :
    RecyclerView.Adapter<ExamPagerAdapter.ExamViewHolder>() {
    /**
     * Set once in init. The count, the types and the bound data are read from the engine on each
     * call rather than copied.
     */
    private val engine: ExamEngine

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamViewHolder {
        var itemView: View
        // viewType is the ordinal returned by getItemViewType, so the branches compare ordinals;
        // for example, a QA question gives ExamType.QA.ordinal and gets the Q&A layout.
        if (viewType == ExamType.CHOICE.ordinal) {
            // 选择题
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.exam_choice_view, parent, false)
        } else if (viewType == ExamType.QA.ordinal) {
            // 答疑
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.exam_qanda_view, parent, false)
        } else if (viewType == ExamType.FILL_BLANKS.ordinal) {
            // 填空题
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.exam_fillblanks_view, parent, false)
        } else {
            // 默认使用选择题界面
            itemView = LayoutInflater.from(parent.context).inflate(R.layout.exam_choice_view, parent, false)
        }
        // Makes each page fill the pager in both directions, replacing the params set during
        // inflation.
        itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)
        return ExamViewHolder(host, callback, itemView)
    }

    override fun onBindViewHolder(holder: ExamViewHolder, position: Int) {
        holder.bindExam(engine, position)
    }

    override fun getItemCount(): Int {
        return engine.size()
    }

    override fun getItemViewType(position: Int): Int {
        // getType must return a type for every position in range, because the !! throws on null.
        return engine.getType(position)!!.ordinal
    }

    class ExamViewHolder(
        private val host: ExamViewModel?,
        val callback: ExamCallback,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Builds a new exam view on every bind, even for a reused holder. It switches on the same
         * type as onCreateViewHolder, so the view class matches the inflated layout.
         */
        fun bindExam(engine: ExamEngine, position: Int) {
            Logger.logError("ExamViewPagerAdapter", "bind position=$position")
            val examView: BaseExamView = when (engine.getType(position)) {
                ExamType.CHOICE -> ChoiceExamView(host, position, itemView)
                ExamType.QA -> QandAExamView(host, position, itemView)
                ExamType.FILL_BLANKS -> FillBlanksExamView(host, position, itemView)
                else -> ChoiceExamView(host, position, itemView)
            }
            // Setup runs in a fixed order: clear selection and text, bind to the page, show the
            // image, refresh, then attach the listener.
            examView.isSelected = false
            examView.text = ""
            examView.bindView(itemView)
            examView.showImage()
            examView.refresh()
            examView.setListener(object : BaseExamView.Listener {
                override fun onTriggered() {
                    // While getStatus() returns 1, triggers are dropped and the callback is not
                    // called.
                    if (examView.getStatus() == 1) {
                        return
                    }
                    val correct = examView.isAnswerable()
                    // Whatever isAnswerable returns is passed to the callback as the result.
                    callback.invoke(correct)
                }
            })
            itemView.tag = examView
        }
    }

    init {
        engine = ExamEngine.getInstance()
    }

    companion object {
    }
}
