/*
 * Runs the launch path a first-time user takes through TestSupport.startFromLauncher and checks
 * that it hands over to ExamClientActivity. It then builds that activity from the returned intent
 * and reads its toolbar title and grid labels. The printed lines show the screen's state in the
 * test output, while the assertions pin the built-in bank's name and the six grid entries in
 * order.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garvavia.edu.lltexam.ui.activity.ExamClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app from its launcher activity as a new user would and prints what the main screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void agreeingToTheTermsOpensTheGridOfTheBuiltInBank() {
        Intent next = TestSupport.startFromLauncher();
        assertEquals(ExamClientActivity.class.getName(), next.getComponent().getClassName());

        ExamClientActivity activity = Robolectric.buildActivity(ExamClientActivity.class, next).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        String title = ((TextView) toolbar.findViewById(R.id.tv_title)).getText().toString();
        GridView grid = activity.findViewById(R.id.gridview);
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a map, and its "ItemText" value is the label shown in the cell.
            entries.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText"));
        }
        System.out.println("activity: " + activity.getClass().getSimpleName());
        System.out.println("title: " + title);
        System.out.println("grid: " + entries);

        assertEquals("安全常识题库", title);
        assertEquals(List.of("顺序练习", "随机练习", "错题练习", "模拟考试", "设置", "生活服务"), entries);
    }
}
