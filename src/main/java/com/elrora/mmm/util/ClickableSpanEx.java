package com.elrora.mmm.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span that hands a tap to the given listener instead of opening the URL it is made for.
 * It keeps the default link look.
 */
public class ClickableSpanEx extends ClickableSpan {

    private final View.OnClickListener onClickListener;

    public ClickableSpanEx(String url, View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(View widget) {
        onClickListener.onClick(widget);
    }
}
