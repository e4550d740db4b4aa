/*
 * Lets the user rename any app and replace its icon. A four-column grid lists every app from
 * P.iconCache, and tapping one opens a popup editor with its icon and title. Tapping the editor's
 * icon starts an image picker, whose result is scaled to 150x150 and waits in pendingBitmap until
 * Save. Save stores the title in P.appPrefs and writes the image to the icons folder on a worker
 * thread before refreshing the row. The reset button deletes both and rebuilds the default icon
 * and label, with editorPopup and pendingBitmap shared between the editor, the picker result and
 * the save step.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import me.pelmevex.utils.IconMaskRenderer;
import me.pelmevex.utils.LauncherItemHelper;
import me.pelmevex.utils.PopupHelper;

public class IconA extends Activity {
    private RecyclerView recyclerView;
    /**
     * The editor now open; onActivityResult applies a picked image only while this is set.
     */
    private PopupHelper editorPopup;
    private IconAdapter adapter;
    /**
     * The image picked for the open editor, already cropped to 150x150, and written to disk only
     * when Save is pressed.
     */
    private Bitmap pendingBitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iconsa);
        initRecyclerView();
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the stream cannot be opened or read, since IOException is caught, or when
     * the data does not decode as an image.
     */
    private Bitmap loadBitmap(Uri contentURI) {
        Bitmap bitmap = null;
        ContentResolver resolver = this.getContentResolver();
        try (InputStream stream = resolver.openInputStream(contentURI)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Reads the icon saved for key from the icons folder under the external files directory;
     * returns null when that PNG is missing or does not decode.
     */
    private Drawable loadIconDrawable(Context context, String key) {
        Bitmap bitmap;
        Drawable drawable = null;
        File imgFile = new File(context.getExternalFilesDir(null) + "/icons/" + key + ".png");
        if(imgFile.exists()){
            bitmap = BitmapFactory.decodeFile(imgFile.getPath());
            if(bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        }
        return drawable;
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.iconRecyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false);
        recyclerView.addItemDecoration(new IconSpacingDecoration(15, 4));
        // Lists every app from the cache, and the adapter edits those same ItemData objects in
        // place.
        adapter = new IconAdapter(P.iconCache.getApps());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Define the inner adapter for the RecyclerView
     */
    private class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> {
        private List<ItemData> items;
        /**
         * Define the view holder for each RecyclerView item
         */
        class IconViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView titleView;
            LinearLayout rowLayout;
            IconViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.icon);
                titleView = view.findViewById(R.id.title);
                rowLayout =  view.findViewById(R.id.row);
            }
        }
        /**
         * Initial the adapter
         */
        public IconAdapter(List<ItemData> items) {
            this.items = items;
        }

        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.favoriteitem, null);
            IconViewHolder holder = new IconViewHolder(view);
            this.bindClickListener(holder);
            return holder;
        }

        private void showEditDialog(View anchor, ItemData item, final int position) {
            // Each call builds a new popup and content view, and the listener below captures item
            // and position, so it acts on the row that was tapped.
            View contentView = View.inflate(IconA.this, R.layout.editor, null);
            ImageView iconView = contentView.findViewById(R.id.editorIcon);
            EditText titleView = contentView.findViewById(R.id.editorTitle);
            TextView cancelBtn = contentView.findViewById(R.id.cancel_button);
            TextView saveBtn = contentView.findViewById(R.id.save_button);
            iconView.setImageDrawable(item.icon);
            titleView.setText(item.title);
            editorPopup = new PopupHelper();
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    switch (id) {
                        case R.id.save_button:
                            editorPopup.dismiss();
                            String title = titleView.getText().toString();
                            // The title is stored under the item's key only when it changed, so
                            // saving an untouched editor leaves no override in P.appPrefs.
                            if(!item.title.equals(title)) {
                                P.appPrefs.edit().putString(item.getKey(), title).apply();
                                item.title = title;
                            }
                            if(pendingBitmap != null){
                                // The file is written on a worker thread, and saveIcon refreshes
                                // the row itself when that finishes.
                                saveIcon(item, pendingBitmap, position);
                            }
                            // editorPopup and pendingBitmap are cleared at once, so an editor opened
                            // within the 300 ms before the row refresh keeps its own.
                            editorPopup = null;
                            pendingBitmap = null;
                            // Redraws the row 300 ms later, using the position captured when the
                            // editor opened.
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshItem(position);
                                }
                            }, 300);
                            P.settingsChanged = true;
                            break;
                        case R.id.editorIcon:
                            // The request code is position + 1, so the first row sends 1;
                            // onActivityResult does not check it and applies any successful pick
                            // to the open editor.
                            pickImage(position + 1);
                            break;
                        case R.id.cancel_button:
                            // Reset removes the stored icon file and the title override, then
                            // rebuilds the default icon, masked when P.iconMask is on, and the
                            // default label.
                            deleteIconFile(item.getKey());
                            P.appPrefs.edit().remove(item.getKey()).apply();
                            LauncherItemHelper helper = new LauncherItemHelper();
                            // The icon is rebuilt at once on this thread, while the file delete
                            // runs on its own thread.
                            item.icon = helper.getIcon(getApplicationContext(), item, false);
                            if(P.iconMask) {
                                IconMaskRenderer maskProvider = new IconMaskRenderer();
                                // The mask is loaded at 150x150, the same size that saved icons
                                // are written at.
                                maskProvider.loadMask(getApplicationContext(), P.maskType, 150, 150);
                                item.icon = maskProvider.applyMask(getApplicationContext(), item.icon, P.clipSize);
                            }
                            item.title = helper.getLabel(getApplicationContext(),item);
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(IconA.this, getString(R.string.iconeditorinfo), Toast.LENGTH_SHORT).show();
                                    refreshItem(position);
                                }
                            }, 300);
                            editorPopup.dismiss();
                            P.settingsChanged = true;
                            break;
                    }
                }
            };
            iconView.setOnClickListener(listener);
            cancelBtn.setOnClickListener(listener);
            saveBtn.setOnClickListener(listener);
            // Any image picked for an earlier editor is dropped before this one opens.
            pendingBitmap = null;
            editorPopup.show(contentView, anchor, 0, 0, false, anchor.getRootView(), -2, true);
        }

        private void bindClickListener(IconViewHolder holder) {
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position is read at click time, so a recycled holder opens the editor
                    // for the item it currently shows.
                    final int index = holder.getAdapterPosition();
                    final ItemData item = items.get(index);
                    showEditDialog(v, item, index);
                }
            });
        }

        @Override
        public void onBindViewHolder(final IconViewHolder holder, final int position) {
            ItemData item = items.get(position);
            holder.iconView.setImageDrawable(item.icon);
            holder.titleView.setText(item.title);
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        private void pickImage(int requestCode) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            try{
                startActivityForResult(intent, requestCode);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        private void refreshItem(int position) {
            // Rebinds only this position from items, whose ItemData already holds the new icon and
            // title.
            this.notifyItemChanged(position);
        }
    }

    /**
     * Define the inner spacing decoration for the RecyclerView
     */
    private class IconSpacingDecoration extends RecyclerView.ItemDecoration {

        private int columns;
        private int spacing;

        public IconSpacingDecoration(int spacing,int columns) {
            this.spacing = spacing;
            this.columns =columns;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left=spacing;
            outRect.bottom=spacing;
            outRect.right=spacing;
            outRect.top=spacing;
        }
    }

    /**
     * The delete runs on a new thread that is not waited for, so the caller goes on at once.
     */
    private void deleteIconFile(final String key){
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(getExternalFilesDir(null) + "/icons/" + key + ".png");
                if(file.exists()){
                    file.delete();
                }
            }
        }).start();
    }

    /**
     * Creates the icons folder on the calling thread, then saves, reloads and masks the icon on a
     * worker thread; only the adapter refresh goes back to the UI thread.
     */
    private void saveIcon(final ItemData item, final Bitmap bitmap, final int position){
        final String iconDir = getExternalFilesDir(null) + "/icons/";
        File file = new File(iconDir);
        if(!file.exists()){
            // mkdir creates only the last folder, so it depends on getExternalFilesDir having
            // created the app's directory when it returned a path.
            file.mkdir();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapUtils utils = new BitmapUtils();
                // Writes the picked image as a 150x150 PNG named after the item key.
                utils.saveBitmap(bitmap, iconDir + item.getKey() + ".png", 150, 150, false, 0.8f);
                // Reading the saved file back makes the icon match what was stored; item.icon
                // becomes null if the file was not written.
                item.icon = loadIconDrawable(getApplicationContext(), item.getKey());
                if(item.icon != null && P.iconMask) {
                    IconMaskRenderer maskProvider = new IconMaskRenderer();
                    maskProvider.loadMask(getApplicationContext(), P.maskType, 150, 150);
                    item.icon = maskProvider.applyMask(getApplicationContext(), item.icon, P.clipSize);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the worker finishes, so the row shows the new icon even if
                        // Save's delayed refresh ran earlier.
                        adapter.refreshItem(position);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen made again while the picker was open has no editor, and the pick is dropped.
        if (resultCode == RESULT_OK && editorPopup != null) {
            pendingBitmap = loadBitmap(data.getData());
            ImageView iconView = editorPopup.getContentView().findViewById(R.id.editorIcon);
            BitmapUtils utils = new BitmapUtils();
            // Cropped to 150x150 before it is shown, the same size that saveIcon writes.
            pendingBitmap = utils.scaleCropBitmap(pendingBitmap, 150, 150);
            iconView.setImageBitmap(pendingBitmap);
        }
    }
}
