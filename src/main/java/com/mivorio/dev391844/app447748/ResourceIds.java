package com.mivorio.dev391844.app447748;

/**
 * Resource ids that views look up by name, pointing at the generated R class.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleables {
        private Styleables() {
        }

        /** Indices: 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
