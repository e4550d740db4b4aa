/*
 * Builds a vertical RecyclerView grid of the favourites held in P.iconCache and attaches an
 * ItemTouchHelper so cells can be dragged into a new order. ReorderCallback reads the shared
 * P.layoutEditing flag on each gesture. On each move it calls P.iconCache.moveFavorite before
 * notifying the adapter, so the stored favourites and the shown grid keep the same order.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

class AppGridFactory {
    /**
     * Builds the favourites grid. Drag-to-reorder is enabled only while P.layoutEditing is set.
     */
    View createAppGrid(Context context, View view) {
        View appsView = View.inflate(context, R.layout.view_apps, null);
        RecyclerView recyclerView = appsView.findViewById(R.id.app_grid);

        // The column count is stored as a string preference with "4" as the default, so the value
        // must parse as an integer or parseInt throws here.
        int column = Integer.parseInt(P.defaultPrefs.getString("column_of_apps", "4"));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, column, GridLayoutManager.VERTICAL, false);
        // Favourite mode with labels shown; both callbacks are left empty, so opening an item or
        // long-pressing one reports nothing back here.
        AppListAdapter appListAdapter = new AppListAdapter(P.iconCache.getFavorites(), appsView, true, true, view) {
            @Override
            void onItemOpened(ItemData itemData) {
            }

            @Override
            void onDataChanged() {
            }
        };
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(appListAdapter);

        ReorderCallback callback = new ReorderCallback();
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        appsView.setAlpha(P.letterAlpha);
        return appsView;
    }
    private static class ReorderCallback extends ItemTouchHelper.Callback {
        int fromPosition, toPosition;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Zero means no drag and no swipe directions, so outside edit mode the helper starts
            // no gesture for this holder.
            if (!P.layoutEditing) {
                return 0;
            }
            // Drag in all four directions, no swipe
            int ACTION_STATE_DRAG = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                    | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            // Swipe directions are 0, which is why onSwiped has nothing to do.
            return makeMovementFlags(ACTION_STATE_DRAG, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Positions are read from the holders on every call, because one drag across several
            // cells arrives as several one-step moves.
            fromPosition = viewHolder.getAdapterPosition();
            toPosition = target.getAdapterPosition();
            // The data moves first, so any rebind triggered by notifyItemMoved already sees the
            // new order; returning true tells the helper the move happened.
            P.iconCache.moveFavorite(fromPosition, toPosition);
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }
}
