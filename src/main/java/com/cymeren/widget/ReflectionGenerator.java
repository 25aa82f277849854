/*
 * Builds a new bitmap: the icon at the top, a one-pixel gap, then the icon's bottom quarter
 * flipped upside down and faded by a gradient mask.
 */
package com.cymeren.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Makes the tray icons stand on their shelves: the icon with a faded mirror image of its lower
 * part under it.
 */
public class ReflectionGenerator {

	private static final int REFLECTION_GAP = 1;

	/**
	 * The result is as wide as the icon and a quarter taller: the reflection starts at 44% alpha
	 * and fades out to nothing at its lower edge.
	 */
	public static Bitmap getImageWithReflection(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// A quarter of the height and at least one row: 64 gives 16, and 3 gives 1.
		int reflectionHeight = Math.max(1, height / 4);

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// Copies the bottom rows through a vertical flip, so the row nearest the icon's lower edge
		// comes first.
		Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height - reflectionHeight, width, reflectionHeight, matrix, false);

		// A 64-pixel icon gives 64 rows, plus the 1-row gap, plus 16 rows of reflection: 81 rows.
		Bitmap result = Bitmap.createBitmap(width, height + REFLECTION_GAP + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

		// DST_IN keeps the reflection's pixels with the gradient's alpha.
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height + REFLECTION_GAP, 0, result.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + REFLECTION_GAP, width, result.getHeight(), paint);

		// The flipped copy has been drawn into the result and is no longer needed; the input
		// bitmap is left to the caller.
		reflection.recycle();
		return result;
	}
}
