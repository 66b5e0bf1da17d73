package com.elrora.mmm.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;

/**
 * Helpers for styled text.
 */
public final class RichTextUtils {

    private RichTextUtils() {
    }

    /**
     * Returns a copy of the text, with its other spans, in which each span of the given type is
     * replaced by its converted span on the same range and with the same flags.
     */
    public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(CharSequence text, Class<A> type,
            SpanConverter<A, B> converter) {
        SpannableString result = new SpannableString(text);
        for (A span : result.getSpans(0, result.length(), type)) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }
        return result;
    }

    /**
     * Makes the span that takes the place of another.
     */
    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
        B convert(A from);
    }
}
