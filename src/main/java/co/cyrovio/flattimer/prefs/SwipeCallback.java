/*
 * Handles swipe and drag on a RecyclerView through ItemTouchHelper: a swipe toward START reports a
 * delete and one toward END an edit, with a coloured strip and icon painted under the moving row
 * while its background and favourite badge stay hidden until it rests again or clearView runs.
 * Drags move only up or down, pass every step to moveListener, and keep the first and last
 * positions of the whole drag in fromPosition and toPosition.
 */
package co.cyrovio.flattimer.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;

public class SwipeCallback extends ItemTouchHelper.Callback {
    /**
     * Reassigned on every onChildDraw to the badge of the row being drawn.
     */
    ImageView favoriteBadge;
    public OnItemMoveListener moveListener;
    public OnSwipeListener swipeListener;
    /**
     * -1 means no onMove has happened yet in the current drag.
     */
    int fromPosition = -1;
    int toPosition = -1;
    boolean badgeWasFavorite = false;
    boolean swipeEnabled = true;
    Context context;

    /**
     * The context is used only to load the swipe icons in onChildDraw.
     */
    public SwipeCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // While dragging, the holder's itemView is recoloured.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row has already left the
        // adapter.
        int swipedPosition = viewHolder.getAdapterPosition();
        Log.d("로그", "onSwiped" + direction);
        // START goes to delete and END goes to edit. swipeListener must be set before any
        // swipe.
        if (direction == ItemTouchHelper.START) {
            swipeListener.onDeleteSwiped(swipedPosition);
        } else if (direction == ItemTouchHelper.END) {
            swipeListener.onEditSwiped(swipedPosition);
        }
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView runs when any swipe or drag ends, so the row background is made visible again
        // here whatever happened during the gesture.
        viewHolder.itemView.findViewById(R.id.list_bg).setVisibility(View.VISIBLE);
        if (badgeWasFavorite) {
            viewHolder.itemView.findViewById(R.id.badge_favorite).setVisibility(View.VISIBLE);
        }
        badgeWasFavorite = false;

        // Both positions are -1 unless onMove ran during this gesture. The end callback fires only for
        // a net move, and both are reset for the next drag.
        if (fromPosition != -1 && toPosition != -1) {
            // A drag from 2 to 5 through steps 2→3, 3→4 and 4→5 leaves fromPosition 2 and
            // toPosition 5; dragging back to 2 ends with both equal and no call.
            if (fromPosition != toPosition) {
                notifyMoveEnded(fromPosition, toPosition);
            }
        }
        toPosition = -1;
        fromPosition = -1;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags move only vertically, leaving left and right to swiping.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // END is allowed only while swipeEnabled; START is always allowed.
        int swipeFlags = swipeEnabled ? ItemTouchHelper.START | ItemTouchHelper.END : ItemTouchHelper.START;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        favoriteBadge = viewHolder.itemView.findViewById(R.id.badge_favorite);
        View itemView = viewHolder.itemView;

        // While swiping, the row's background and badge are hidden and a coloured strip
        // with an icon is drawn under it. badgeWasFavorite records whether the badge was showing
        // so it can be restored; it is reset once restored, so it never carries over to another row.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            itemView.findViewById(R.id.list_bg).setVisibility(View.INVISIBLE);
            if (favoriteBadge != null) {
                if (favoriteBadge.getVisibility() == View.VISIBLE)
                    badgeWasFavorite = true;
                viewHolder.itemView.findViewById(R.id.badge_favorite).setVisibility(View.INVISIBLE);
            }
            Paint paint = new Paint();
            Drawable drawable;
            Drawable drawableEdit;

            // A third of the row height serves as icon size and as inset from top, bottom and
            // side: a row 180 px high and 1080 px wide gives 60, the delete icon spans x 960 to
            // 1020 and the edit icon x 60 to 120, both y 60 to 120.
            int height = ((itemView.getBottom() - itemView.getTop()) / 3);
            RectF rectF = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_delete_white);
            drawableEdit = ContextCompat.getDrawable(context, R.drawable.ic_edit4);

            drawable.setBounds(itemView.getRight() - (height * 2), itemView.getTop() + height,
                    itemView.getRight() - height, itemView.getBottom() - height);
            drawableEdit.setBounds(itemView.getLeft() + height, itemView.getTop() + height,
                    itemView.getLeft() + (height * 2), itemView.getBottom() - height);

            // In a left-to-right layout negative dX moves the row left, uncovering the red delete
            // strip on the right; positive dX moves it right and uncovers the blue edit strip on
            // the left.
            if (dX < 0) {
                paint.setColor(Color.parseColor("#D32F2F"));
            }
            if (dX > 0) {
                paint.setColor(Color.parseColor("#283593"));
            }
            c.drawRect(rectF, paint);
            if (dX < 0) {
                drawable.draw(c);
            }
            if (dX > 0) {
                drawableEdit.draw(c);
            }
            // dX is back at 0 once the row has settled, for example after a cancelled swipe, so
            // the row is restored here as well as in clearView.
            if (dX == 0) {
                viewHolder.itemView.findViewById(R.id.list_bg).setVisibility(View.VISIBLE);
                if (badgeWasFavorite)
                    viewHolder.itemView.findViewById(R.id.badge_favorite).setVisibility(View.VISIBLE);
                badgeWasFavorite = false;
            }
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int startPosition = viewHolder.getAdapterPosition();
        int endPosition = target.getAdapterPosition();
        // Only the first step of a drag sets fromPosition, while toPosition follows every step, so
        // together they span the whole drag.
        if (fromPosition == -1)
            fromPosition = startPosition;
        toPosition = endPosition;

        // moveListener has no setter and must be assigned to the public field before any drag;
        // returning true tells ItemTouchHelper the move was made.
        moveListener.onItemMove(startPosition, endPosition);
        return true;
    }
    private void notifyMoveEnded(int fromPos, int toPos) {
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // A swipe can start from a touch anywhere on the row; the allowed directions come from
        // getMovementFlags.
        return true;
    }
    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press drag off, a drag begins only when ItemTouchHelper.startDrag is called
        // for a holder.
        return false;
    }
    public interface OnSwipeListener {
        void onDeleteSwiped(int position);

        void onEditSwiped(int position);
    }

    public interface OnItemMoveListener {
        void onItemMove(int fromPos, int toPos);
    }
}
