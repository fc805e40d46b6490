package did.chicapps.onedirection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView recyclerView;
    private ColumnGridLayoutManager layoutManager;

    // the span count of a RecyclerView that fills an activity, once it is laid out
    private int spanCountOnScreen() {
        // Every call builds a new activity, so the fields always hold the latest one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        // Three columns is the count asked for; on screen it becomes the width a column gets in
        // portrait.
        layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // attached with width 0, the count is set once the view is laid out
        assertEquals(3, layoutManager.getSpanCount());
        // Layout is posted to the main looper and runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void portraitKeepsItsColumns() {
        // 360dp at mdpi is 360 pixels, the width the three columns were asked for, so the count
        // stays.
        assertEquals(3, spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void landscapeGetsMoreColumnsOfTheSameWidth() {
        // 360 / 3 = 120 pixels a column; 640 / 5 = 128 is nearest
        assertEquals(5, spanCountOnScreen());
        // detached and attached again, it keeps its columns
        activity.setContentView(new View(activity));
        // Setting the content view back attaches the same view and manager, which must keep five,
        // not fall back to three.
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }
}
