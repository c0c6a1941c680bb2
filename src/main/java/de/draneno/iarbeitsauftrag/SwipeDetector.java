package de.draneno.iarbeitsauftrag;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a list that remembers whether the last touch was a sideways swipe. It
 * never consumes the event, so the list still fires its item click, and onItemClick asks
 * swipeDetected() afterwards.
 */
public class SwipeDetector implements View.OnTouchListener {

	private static final int MIN_DISTANCE = 100;	// px seitwärts
	private float downX, downY;
	private boolean swiped = false;

	public boolean swipeDetected() {
		return swiped;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				swiped = false;
				break;
			case MotionEvent.ACTION_UP:
				float deltaX = Math.abs(event.getX() - downX);
				float deltaY = Math.abs(event.getY() - downY);
				// waagerecht weit genug und mehr als senkrecht
				swiped = deltaX > MIN_DISTANCE && deltaX > deltaY;
				break;
		}
		return false;
	}
}
