package com.mivorio.dev230101.app308857;

/**
 * Hand-written attribute arrays for the app's own views, in place of R.styleable.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {

        private Styleable() {
        }

        /**
         * Index 0: the panel's animation duration in milliseconds.
         */
        static final int[] SlidingPanel = {R.attr.duration};

        /**
         * Index 0: the tint colour or colour state list.
         */
        static final int[] TintableImageView = {R.attr.tint};
    }
}
