package de.draneno.iarbeitsauftrag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Signature pad: the finger draws black lines. Unterschreiben reads isSigned and saves the
 * view's drawing cache as PNG.
 */
public class bemalImageView extends ImageView {

	/**
	 * Set by the first drawn line, reset by clearSignature.
	 */
	public boolean isSigned = false;
	private Path path = new Path();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public bemalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5f);
	}

	// löscht die Unterschrift
	public void clearSignature() {
		path.reset();
		isSigned = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// eine umgebende ScrollView soll den Strich nicht übernehmen
				getParent().requestDisallowInterceptTouchEvent(true);
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				isSigned = true;
				invalidate();
				break;
		}
		return true;
	}
}
