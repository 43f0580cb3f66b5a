package androidx.viewpager.widget;

/** Reaches ViewPager's package-private scroll state and page population for the task that ends a scroll. */
public final class ViewPagerAccess {
    public static void setScrollState(ViewPager pager, int state) {
        pager.setScrollState(state);
    }

    public static void populate(ViewPager pager) {
        pager.populate();
    }
}
