package com.bosch.measuringmaster.utils;

import android.content.Intent;
import android.net.Uri;

public class FileNameUtil {
    /**
     * Takes the URI from data, then EXTRA_STREAM, then EXTRA_TEXT parsed as a URI. As a last
     * resort it serializes the intent itself into an intent: URI.
     */
    public static Uri getUri(Intent intent) {
        if (intent == null) {
            return null;
        }

        if(intent.getData() != null) {
            return intent.getData();
        }

        // Try to get a streaming uri
        if(intent.hasExtra(Intent.EXTRA_STREAM)) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        // Try to parse a uri from the shared text
        if(intent.hasExtra(Intent.EXTRA_TEXT)) {
            return Uri.parse(intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        }

        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }
}
