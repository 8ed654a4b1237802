// Stand-in for the social SDK's FacebookException.
package com.facebook;

/**
 * A failure reported by the social SDK.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
