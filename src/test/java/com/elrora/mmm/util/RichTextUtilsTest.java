package com.elrora.mmm.util;

import static org.junit.Assert.assertEquals;

import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.elrora.mmm.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class RichTextUtilsTest {

    @Test
    public void replaceAllPutsTheListenerSpanOnTheLinkRange() {
        final int[] clicks = {0};
        Spannable text = RichTextUtils.replaceAll(Html.fromHtml("Read <a href=\"terms\">the terms</a> now"), URLSpan.class,
                new URLSpanConverter(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clicks[0]++;
                    }
                }));

        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(ClickableSpanEx.class, spans[0].getClass());
        assertEquals("the terms", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        spans[0].onClick(null);
        assertEquals(1, clicks[0]);
    }
}
