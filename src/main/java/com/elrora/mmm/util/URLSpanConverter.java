/*
 * Converts each URLSpan into a ClickableSpanEx with the same URL, sharing one click listener
 * across every converted span, for use with RichTextUtils.
 */
package com.elrora.mmm.util;

import android.text.style.URLSpan;
import android.view.View;

public class URLSpanConverter implements RichTextUtils.SpanConverter<URLSpan, ClickableSpanEx> {

    private final View.OnClickListener onClickListener;

    public URLSpanConverter(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public ClickableSpanEx convert(URLSpan from) {
        return new ClickableSpanEx(from.getURL(), onClickListener);
    }
}
