package de.draneno.iarbeitsauftrag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Positions list of the order. While MainActivity is in "Ordnen" mode a long press picks a row
 * up; dragging it over a neighbouring row swaps the two entries in the list given to
 * setCheeseList, and lifting the finger drops it.
 */
public class DynamicListView extends ListView {

	private ArrayList<MainActivity.ArtikelTyp> cheeseList;
	private int mobilePosition = INVALID_POSITION;	// Position der aufgenommenen Zeile

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// nur im Modus "Ordnen" (Button zeigt "fertig")
				if (!((MainActivity) getContext()).ordneArtikel) return false;
				mobilePosition = position;
				// eine umgebende ScrollView soll das Ziehen nicht übernehmen
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
		});
	}

	/**
	 * Must be the same list the adapter shows, because the swaps are made directly in it.
	 */
	public void setCheeseList(ArrayList<MainActivity.ArtikelTyp> cheeseList) {
		this.cheeseList = cheeseList;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mobilePosition == INVALID_POSITION) return super.onTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) event.getX(), (int) event.getY());
				if (position == INVALID_POSITION || position == mobilePosition) return true;
				// bei schneller Bewegung über mehrere Zeilen schrittweise mit dem Nachbarn tauschen
				while (mobilePosition < position) {
					Collections.swap(cheeseList, mobilePosition, mobilePosition + 1);
					mobilePosition++;
				}
				while (mobilePosition > position) {
					Collections.swap(cheeseList, mobilePosition, mobilePosition - 1);
					mobilePosition--;
				}
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// ablegen
				mobilePosition = INVALID_POSITION;
				break;
		}
		return super.onTouchEvent(event);
	}
}
