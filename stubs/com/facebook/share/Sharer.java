// Stand-in for the social SDK's Sharer.
package com.facebook.share;

/**
 * Something that shares content; holds the result type of a share.
 */
public interface Sharer {
    /** A completed share. */
    final class Result {
    }
}
