package com.cymeren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutTouchEffect extends LinearLayout {
	public LinearLayoutTouchEffect(Context context, AttributeSet attrs) { super(context, attrs); }
	public static void setOnlineIndicator(View view, int drawableId) { throw new UnsupportedOperationException("TODO"); }
}
