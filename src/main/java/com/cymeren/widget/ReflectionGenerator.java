package com.cymeren.widget;

import android.graphics.Bitmap;

public class ReflectionGenerator {
	public static Bitmap getImageWithReflection(Bitmap bitmap) { throw new UnsupportedOperationException("TODO"); }
}
