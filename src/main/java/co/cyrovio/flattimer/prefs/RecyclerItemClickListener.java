/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. Every intercepted
 * event is fed to a GestureDetector, whose tap and long-press handlers find the child under the
 * touch and pass its adapter position to the listener unless that row's view type equals
 * ignoredType.
 */
package co.cyrovio.flattimer.prefs;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;
    GestureDetector gestureDetector;
    /**
     * Rows whose holder getItemViewType() equals ignoredType get no click or long-click callback.
     */
    int ignoredType = 1;
    int reservedType = 2;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;


        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a row that
                // is being removed or not yet laid out, and that value is passed on as is.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && listener != null) {
                    if (recyclerView.getChildViewHolder(child).getItemViewType() != ignoredType)
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && listener != null)
                    if (recyclerView.getChildViewHolder(child).getItemViewType() != ignoredType)
                        listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));

                // Returning false keeps the detector's result false on the tap's up event, so
                // onInterceptTouchEvent does not report the same tap again.
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());

        // onItemClick is called here and the gesture claimed only when the detector reports the
        // event handled; returning true sends the rest of the gesture to the empty onTouchEvent
        // instead of the child views.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, view.getChildAdapterPosition(childView));
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
