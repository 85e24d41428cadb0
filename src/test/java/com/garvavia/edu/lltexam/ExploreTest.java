package com.garvavia.edu.lltexam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garvavia.edu.lltexam.ui.activity.ExamClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    static void dump(View v, String indent) {
        String s = indent + v.getClass().getSimpleName() + (v.getId() > 0x7f000000 ? " id=" + v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility();
        if (v instanceof TextView) s += " text=" + ((TextView) v).getText();
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
    @Test
    public void explore() {
        Intent next = TestSupport.startFromLauncher();
        ExamClientActivity a = TestSupport.showWindow(Robolectric.buildActivity(ExamClientActivity.class, next).setup().get());
        try { java.lang.reflect.Field f = android.view.ViewRootImpl.class.getDeclaredField("mAppVisible"); f.setAccessible(true); System.out.println("appVisible=" + f.get(a.getWindow().getDecorView().getViewRootImpl())); } catch (Exception e) { e.printStackTrace(); }
        System.out.println("decor winvis=" + a.getWindow().getDecorView().getWindowVisibility() + " decorvis=" + a.getWindow().getDecorView().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        System.out.println("decor winvis after 100ms=" + a.getWindow().getDecorView().getWindowVisibility());
        androidx.lifecycle.LifecycleOwner iev0 = (androidx.lifecycle.LifecycleOwner) ((android.widget.ViewFlipper) a.findViewById(R.id.MainViewFlipper)).getChildAt(1);
        System.out.println("state after setup=" + iev0.getLifecycle().getCurrentState() + " attached=" + ((View) iev0).isAttachedToWindow() + " winvis=" + ((View) iev0).getWindowVisibility());
        GridView grid = a.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = a.findViewById(R.id.examViewPager);
        dump(pager, "");
        androidx.lifecycle.LifecycleOwner iev = (androidx.lifecycle.LifecycleOwner) ((android.widget.ViewFlipper) a.findViewById(R.id.MainViewFlipper)).getChildAt(1);
        System.out.println("state after grid=" + iev.getLifecycle().getCurrentState());
        TextView b = a.findViewById(R.id.tv_answerB);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("---- after click B state=" + iev.getLifecycle().getCurrentState());
        dump(a.findViewById(R.id.tv_topic_info), "");
        dump(pager, "");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        com.garvavia.edu.lltexam.ui.view.ExamViewModel vm = new androidx.lifecycle.ViewModelProvider(a).get(com.garvavia.edu.lltexam.ui.view.ExamViewModel.class);
        System.out.println("live=" + vm.getGetPositionLiveData().getValue() + " observers=" + vm.getGetPositionLiveData().hasActiveObservers());
        System.out.println("---- after 1.1s index=" + app.data.ExamEngine.getInstance().getIndex() + " pager=" + pager.getCurrentItem());
        dump(a.findViewById(R.id.tv_topic_info), "");
        dump(pager, "");
    }
}
