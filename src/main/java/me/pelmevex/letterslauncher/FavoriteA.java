/*
 * Lets the user mark apps as favorites in a four-column grid that lists every app from
 * P.iconCache, each cell showing an icon and a title. Tapping a cell toggles that app in the
 * favorites held by P.iconCache, and the cell's row background doubles as the on-screen marker of
 * that state. When the screen stops, the favorites are written out and P.favoritesChanged is
 * raised so other code can reload them.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Objects;

public class FavoriteA extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favoritea);
        this.initRecyclerView();
        // getActionBar() returns null when the theme has no action bar, and requireNonNull then
        // throws here rather than at a later use.
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate reports android.R.id.home and is handled as a back
        // press; every item is still passed on to the superclass.
        if(item.getItemId() == android.R.id.home){
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Runs on every stop, whether or not any favorite was toggled, so the flag is set and the
        // favorites are saved each time the screen leaves view.
        P.favoritesChanged = true;
        P.iconCache.saveFavorites();
        super.onStop();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false);
        // Each cell gets 15 px on all four sides, so neighbouring cells sit 30 px apart and the
        // outer cells 15 px from the grid edge.
        recyclerView.addItemDecoration(new FavoriteSpacingDecoration(15, 4));
        // Lists every app from the cache, not only the current favorites, so any app can be added
        // or removed here.
        FavoritesAdapter adapter = new FavoritesAdapter(P.iconCache.getApps());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Define the inner adapter for the RecyclerView
     */
    private class FavoritesAdapter extends RecyclerView.Adapter<FavoriteA.FavoritesAdapter.FavoritesViewHolder> {
        private List<ItemData> items;
        /**
         * Define the view holder for each RecyclerView item
         */
        class FavoritesViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleView;
            LinearLayout rowLayout;
            FavoritesViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.icon);
                titleView = view.findViewById(R.id.title);
                rowLayout =  view.findViewById(R.id.row);
                // Starts unmarked; onBindViewHolder then sets the real state for whatever item the
                // holder shows.
                rowLayout.setBackground(null);
            }
        }
        /**
         * Initial the adapter
         */
        public FavoritesAdapter(List<ItemData> items) {
            this.items = items;
        }
        @Override
        public FavoriteA.FavoritesAdapter.FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.favoriteitem, null);
            FavoriteA.FavoritesAdapter.FavoritesViewHolder holder = new FavoriteA.FavoritesAdapter.FavoritesViewHolder(view);
            this.bindClickListener(holder);
            return holder;
        }
        private void bindClickListener(FavoriteA.FavoritesAdapter.FavoritesViewHolder holder) {
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than at bind, so a recycled holder
                    // acts on the item it currently shows.
                    int index = holder.getAdapterPosition();
                    ItemData item = items.get(index);
                    // A non-null background means the row is shown as a favorite, so this tap
                    // removes it; a null background means the tap adds it.
                    if(holder.rowLayout.getBackground() != null) {
                        P.iconCache.removeFavorite(item);
                        holder.rowLayout.setBackground(null);
                    }else{
                        // The row is marked only when addFavorite returns true; a refused add
                        // leaves the background null.
                        if(P.iconCache.addFavorite(item)){
                            holder.rowLayout.setBackgroundResource(R.drawable.bgcolor);
                        }
                    }
                }
            });
        }
        @Override
        public void onBindViewHolder(final FavoriteA.FavoritesAdapter.FavoritesViewHolder holder, int position) {
            ItemData item = items.get(position);
            holder.iconView.setImageDrawable(item.icon);
            holder.titleView.setText(item.title);
            // Recycled holders keep the previous item's background, so both branches are needed to
            // reset it from the cache's state.
            if(P.iconCache.isFavorite(item)){
                holder.rowLayout.setBackgroundResource(R.drawable.bgcolor);
            }else{
                holder.rowLayout.setBackground(null);
            }
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Define the inner spacing decoration for the RecyclerView
     */
    private class FavoriteSpacingDecoration extends RecyclerView.ItemDecoration {

        private int columns;
        private int spacing;

        public FavoriteSpacingDecoration(int spacing,int columns) {
            this.spacing = spacing;
            this.columns =columns;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Every item gets the same offset whatever its column or position in the grid.
            outRect.left=spacing;
            outRect.bottom=spacing;
            outRect.right=spacing;
            outRect.top=spacing;
        }
    }
}
