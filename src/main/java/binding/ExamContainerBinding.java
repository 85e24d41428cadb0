/*
 * Holds typed references to the views of the exam_container_view layout so callers can reach them
 * without looking them up by hand. `inflate` builds the layout, attaches it to a parent only if
 * asked, and passes the root to `bind`. `bind` finds each of the twenty-five child views by
 * resource id, then hands them to the private constructor together with the root cast to
 * `RelativeLayout`. Every field is final, so a binding keeps pointing at the one view tree it was
 * built from.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.garvavia.edu.lltexam.R;

/**
 * Only `bind` creates instances, through the private constructor, and it returns only after every
 * lookup has succeeded. So each public view field of a returned binding is non-null and belongs to
 * the same inflated tree.
 */
public final class ExamContainerBinding implements ViewBinding {
  /**
   * Kept private and exposed through `getRoot`, which returns it as a `RelativeLayout` because
   * `bind` casts the root to that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnAnswer;

  @NonNull
  public final Button btnJump;

  @NonNull
  public final Button btnMarkCorrect;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnPrev;

  @NonNull
  public final Button btnRate;

  @NonNull
  public final Button btnRead;

  @NonNull
  public final Button btnResolution;

  @NonNull
  public final View divider;

  @NonNull
  public final ViewPager2 examViewPager;

  @NonNull
  public final AppCompatImageView ivPlay;

  @NonNull
  public final AppCompatImageView ivPlayNext;

  @NonNull
  public final AppCompatImageView ivPlayPrev;

  @NonNull
  public final AppCompatImageView ivPlayStop;

  @NonNull
  public final LinearLayout layoutOpr;

  @NonNull
  public final LinearLayout layoutRead;

  @NonNull
  public final LinearLayout layoutResolution;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView resultImage;

  @NonNull
  public final TextView score;

  @NonNull
  public final ImageView speakImg;

  @NonNull
  public final TextView tvResolution;

  @NonNull
  public final TextView tvSubType;

  @NonNull
  public final TextView tvTopicCounter;

  @NonNull
  public final LinearLayout tvTopicInfo;

  /**
   * Receives the views in the same order as the field declarations. A view added to the layout
   * needs a field, a parameter here and a lookup in `bind`, all kept in matching positions.
   */
  private ExamContainerBinding(@NonNull RelativeLayout rootView, @NonNull Button btnAnswer,
      @NonNull Button btnJump, @NonNull Button btnMarkCorrect, @NonNull Button btnNext,
      @NonNull Button btnPrev, @NonNull Button btnRate, @NonNull Button btnRead,
      @NonNull Button btnResolution, @NonNull View divider, @NonNull ViewPager2 examViewPager,
      @NonNull AppCompatImageView ivPlay, @NonNull AppCompatImageView ivPlayNext,
      @NonNull AppCompatImageView ivPlayPrev, @NonNull AppCompatImageView ivPlayStop,
      @NonNull LinearLayout layoutOpr, @NonNull LinearLayout layoutRead,
      @NonNull LinearLayout layoutResolution, @NonNull ProgressBar progressBar,
      @NonNull ImageView resultImage, @NonNull TextView score, @NonNull ImageView speakImg,
      @NonNull TextView tvResolution, @NonNull TextView tvSubType, @NonNull TextView tvTopicCounter,
      @NonNull LinearLayout tvTopicInfo) {
    this.rootView = rootView;
    this.btnAnswer = btnAnswer;
    this.btnJump = btnJump;
    this.btnMarkCorrect = btnMarkCorrect;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnRate = btnRate;
    this.btnRead = btnRead;
    this.btnResolution = btnResolution;
    this.divider = divider;
    this.examViewPager = examViewPager;
    this.ivPlay = ivPlay;
    this.ivPlayNext = ivPlayNext;
    this.ivPlayPrev = ivPlayPrev;
    this.ivPlayStop = ivPlayStop;
    this.layoutOpr = layoutOpr;
    this.layoutRead = layoutRead;
    this.layoutResolution = layoutResolution;
    this.progressBar = progressBar;
    this.resultImage = resultImage;
    this.score = score;
    this.speakImg = speakImg;
    this.tvResolution = tvResolution;
    this.tvSubType = tvSubType;
    this.tvTopicCounter = tvTopicCounter;
    this.tvTopicInfo = tvTopicInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same view that was passed to `bind`, not a copy.
    return rootView;
  }

  @NonNull
  public static ExamContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets the inflater use the parent only for layout parameters, while attaching
    // happens separately below. When `attachToParent` is true, `parent` must not be null, because
    // `addView` is called on it.
    View root = inflater.inflate(R.layout.exam_container_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Fails with the exception thrown in `bind` if the inflated layout lacks any required id.
    return bind(root);
  }

  @NonNull
  public static ExamContainerBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the id of the view that was not
    // found.
    int id;
    // A break from this labeled block skips the constructor call and goes straight to the error
    // path below. This keeps one shared failure exit instead of repeating the throw after each
    // lookup.
    missingId: {
      // Lookups run in a fixed order and stop at the first view that is absent. For example, if
      // `btn_answer` is found but `btn_jump` is not, `id` stays `R.id.btn_jump`, the later views
      // are never searched, and only `btn_jump` is reported.
      id = R.id.btn_answer;
      Button btnAnswer = ViewBindings.findChildViewById(rootView, id);
      if (btnAnswer == null) {
        break missingId;
      }

      id = R.id.btn_jump;
      Button btnJump = ViewBindings.findChildViewById(rootView, id);
      if (btnJump == null) {
        break missingId;
      }

      id = R.id.btn_mark_correct;
      Button btnMarkCorrect = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkCorrect == null) {
        break missingId;
      }

      id = R.id.btn_next;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_prev;
      Button btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btn_rate;
      Button btnRate = ViewBindings.findChildViewById(rootView, id);
      if (btnRate == null) {
        break missingId;
      }

      id = R.id.btn_read;
      Button btnRead = ViewBindings.findChildViewById(rootView, id);
      if (btnRead == null) {
        break missingId;
      }

      id = R.id.btn_resolution;
      Button btnResolution = ViewBindings.findChildViewById(rootView, id);
      if (btnResolution == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.examViewPager;
      ViewPager2 examViewPager = ViewBindings.findChildViewById(rootView, id);
      if (examViewPager == null) {
        break missingId;
      }

      id = R.id.iv_play;
      AppCompatImageView ivPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPlay == null) {
        break missingId;
      }

      id = R.id.iv_play_next;
      AppCompatImageView ivPlayNext = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayNext == null) {
        break missingId;
      }

      id = R.id.iv_play_prev;
      AppCompatImageView ivPlayPrev = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayPrev == null) {
        break missingId;
      }

      id = R.id.iv_play_stop;
      AppCompatImageView ivPlayStop = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayStop == null) {
        break missingId;
      }

      id = R.id.layout_opr;
      LinearLayout layoutOpr = ViewBindings.findChildViewById(rootView, id);
      if (layoutOpr == null) {
        break missingId;
      }

      id = R.id.layout_read;
      LinearLayout layoutRead = ViewBindings.findChildViewById(rootView, id);
      if (layoutRead == null) {
        break missingId;
      }

      id = R.id.layout_resolution;
      LinearLayout layoutResolution = ViewBindings.findChildViewById(rootView, id);
      if (layoutResolution == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.result_image;
      ImageView resultImage = ViewBindings.findChildViewById(rootView, id);
      if (resultImage == null) {
        break missingId;
      }

      id = R.id.score;
      TextView score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }

      id = R.id.speak_img;
      ImageView speakImg = ViewBindings.findChildViewById(rootView, id);
      if (speakImg == null) {
        break missingId;
      }

      id = R.id.tv_resolution;
      TextView tvResolution = ViewBindings.findChildViewById(rootView, id);
      if (tvResolution == null) {
        break missingId;
      }

      id = R.id.tv_subType;
      TextView tvSubType = ViewBindings.findChildViewById(rootView, id);
      if (tvSubType == null) {
        break missingId;
      }

      id = R.id.tv_topic_counter;
      TextView tvTopicCounter = ViewBindings.findChildViewById(rootView, id);
      if (tvTopicCounter == null) {
        break missingId;
      }

      id = R.id.tv_topic_info;
      LinearLayout tvTopicInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvTopicInfo == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups returned views. The cast throws
      // `ClassCastException` if the given root is not a `RelativeLayout`.
      return new ExamContainerBinding((RelativeLayout) rootView, btnAnswer, btnJump,
          btnMarkCorrect, btnNext, btnPrev, btnRate, btnRead, btnResolution, divider,
          examViewPager, ivPlay, ivPlayNext, ivPlayPrev, ivPlayStop, layoutOpr, layoutRead,
          layoutResolution, progressBar, resultImage, score, speakImg, tvResolution, tvSubType,
          tvTopicCounter, tvTopicInfo);
    }
    // `getResourceName` turns the numeric id into its "package:type/entry" form, so the message
    // shows the view name rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, which keeps the non-null contract on the returned binding
    // and its fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
