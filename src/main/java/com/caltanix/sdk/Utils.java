package com.caltanix.sdk;

/**
 * Helpers shared by the setters.
 */
class Utils {

    /**
     * Joins path segments with "/" for Firebase.child().
     */
    static class PathBuilder {
        private final StringBuilder mBuilder = new StringBuilder();

        PathBuilder append(String segment) {
            if (mBuilder.length() > 0) {
                mBuilder.append('/');
            }
            mBuilder.append(segment);
            return this;
        }

        String build() {
            return mBuilder.toString();
        }
    }
}
