package com.brineno.savvydev;

/**
 * Resource arrays that the views read by name.
 */
public final class AppResources {

    public static final class Styleable {

        /**
         * The attributes of the three ScrimInsets*Layout views; index 0 is insetForeground, the
         * scrim drawable.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
