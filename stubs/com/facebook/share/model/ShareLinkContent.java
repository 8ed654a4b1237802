// Stand-in for the social SDK's ShareLinkContent.
package com.facebook.share.model;

import android.net.Uri;

/**
 * A link to share, with its title and description.
 */
public final class ShareLinkContent {
    private final String mContentTitle;
    private final String mContentDescription;
    private final Uri mContentUrl;

    private ShareLinkContent(Builder builder) {
        mContentTitle = builder.mContentTitle;
        mContentDescription = builder.mContentDescription;
        mContentUrl = builder.mContentUrl;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    public static final class Builder {
        private String mContentTitle;
        private String mContentDescription;
        private Uri mContentUrl;

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            mContentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
