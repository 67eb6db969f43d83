/*
 * Builder collects title, text, MIME type and file URIs; shareBySystem turns them into one send
 * intent and opens the system chooser with it through the builder's activity. Nothing is checked
 * until shareBySystem runs.
 */
package com.belraria.videodownloader.thirdpackage.share2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Shares text, one file or several files through the system chooser. Content URIs (FileProvider)
 * are sent with read permission for the receiving app.
 */
public class Share2 {
    private final Builder mBuilder;

    /**
     * Only built through Builder.build, which passes the builder itself, so later setter calls
     * still affect shareBySystem.
     */
    private Share2(Builder builder) {
        mBuilder = builder;
    }

    /**
     * Several file URIs go as ACTION_SEND_MULTIPLE, otherwise ACTION_SEND with the one file or the
     * text.
     */
    public void shareBySystem() {
        Builder b = mBuilder;
        Intent intent = new Intent();
        ArrayList<Uri> uris = new ArrayList<>();
        // A set URI list wins over a single URI; the single one is then ignored.
        if (b.mShareFileUris != null) uris.addAll(b.mShareFileUris);
        else if (b.mShareFileUri != null) uris.add(b.mShareFileUri);
        // A list holding one URI still goes as a plain ACTION_SEND.
        if (uris.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        // Text is added alongside any files, not instead of them.
        if (b.mTextContent != null) intent.putExtra(Intent.EXTRA_TEXT, b.mTextContent);
        intent.setType(b.mContentType);
        // Only content scheme URIs get the grant; file URIs are sent without it.
        for (Uri uri : uris) {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        b.mActivity.startActivity(Intent.createChooser(intent, b.mTitle));
    }

    public static class Builder {
        private final Activity mActivity;
        private String mTitle;
        private String mTextContent;
        /**
         * Used when setContentType is never called.
         */
        private String mContentType = "*/*";
        private Uri mShareFileUri;
        private ArrayList<Uri> mShareFileUris;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTextContent(String textContent) {
            mTextContent = textContent;
            return this;
        }

        /**
         * MIME type of what is shared, e.g. "text/plain" or "image/*".
         */
        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            mShareFileUri = shareFileUri;
            return this;
        }

        /**
         * The list is kept as given, not copied, so later changes to it show up in the intent.
         */
        public Builder setShareFileUris(ArrayList<Uri> shareFileUris) {
            mShareFileUris = shareFileUris;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}
