// Stand-in for the social SDK's Sharer.
package com.facebook.share;

/**
 * Something that shares content; holds the result type of a share.
 */
public interface Sharer {
    /** A completed share; the post id may be null (messages have none). */
    final class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() {
            return mPostId;
        }
    }
}
