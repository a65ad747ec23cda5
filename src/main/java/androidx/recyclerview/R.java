package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130968764;
        public static int fastScrollHorizontalThumbDrawable = 2130968765;
        public static int fastScrollHorizontalTrackDrawable = 2130968766;
        public static int fastScrollVerticalThumbDrawable = 2130968767;
        public static int fastScrollVerticalTrackDrawable = 2130968768;
        public static int layoutManager = 2130968805;
        public static int recyclerViewStyle = 2130968874;
        public static int reverseLayout = 2130968877;
        public static int spanCount = 2130968906;
        public static int stackFromEnd = 2130968912;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165345;
        public static int fastscroll_margin = 2131165346;
        public static int fastscroll_minimum_range = 2131165347;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165355;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165356;
        public static int item_touch_helper_swipe_escape_velocity = 2131165357;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131361990;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968805, 2130968877, 2130968906, 2130968912};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
