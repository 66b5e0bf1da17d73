package com.elrora.mmm.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span that carries its URL but hands a tap to the given listener instead of opening the URL.
 * It keeps the default link look.
 */
public class ClickableSpanEx extends ClickableSpan {

    private final String url;
    private final View.OnClickListener onClickListener;

    public ClickableSpanEx(String url, View.OnClickListener onClickListener) {
        this.url = url;
        this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(View widget) {
        onClickListener.onClick(widget);
    }
}
