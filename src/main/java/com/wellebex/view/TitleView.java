package com.wellebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.htprfund.R;

/** A title bar: the back area (ly_back) and the title text (tv_title), both given by its layout. */
public class TitleView extends LinearLayout {

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both getters look the child up on every call. They return null if the inflated layout lacks
     * that id.
     */
    public TextView getTitleTV() {
        return findViewById(R.id.tv_title);
    }

    public View getBackView() {
        return findViewById(R.id.ly_back);
    }
}
