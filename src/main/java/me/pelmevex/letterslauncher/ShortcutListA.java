/*
 * Lists the home-screen shortcuts the user added, lets the user add one through AA, and deletes
 * one after a tap and confirmation. Shortcut ids live in P.appPrefs under "shortcut_ids" as one
 * string in which each id is followed by '&'. Each id is also a preference key holding the
 * ShortcutCodec-encoded extras, and its icon is a PNG in the external icons folder. After every
 * add or delete the activity calls recreate, so onCreate reloads the list from preferences instead
 * of the adapter being updated in place.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ShortcutListA extends Activity {

    /**
     * Shared by the launch in setupAddButton and the check in onActivityResult.
     */
    private static int requestCode = 25;
    /**
     * In-memory copy of the stored id list, kept in step with the preference on every add and
     * delete.
     */
    private String shortcutIds;

    private void showShortcuts(List<IconItem> shortcuts) {
        RecyclerView recyclerView = findViewById(R.id.shortcutList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each call adds another divider decoration. It runs once per activity instance, because
        // changes recreate the activity.
        recyclerView.addItemDecoration(new DividerItemDecoration(
                this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(
                new ShortcutListA.ShortcutAdapter(shortcuts));
    }

    private void setupAddButton() {
        ImageView addButton = findViewById(R.id.add_shortcut);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.add_shortcut) {
                    PhoneIdentifier identifier = new PhoneIdentifier();
                    P.cp(getApplicationContext(),
                            identifier.getIdentifiers(getApplicationContext()), 0);
                    // The from_flag extra passes AA.MODE_SHORTCUTS, and the result comes back
                    // under requestCode.
                    Intent intent = new Intent(v.getContext(), AA.class);
                    intent.putExtra("from_flag", AA.MODE_SHORTCUTS);
                    startActivityForResult(intent, requestCode);
                }
            }
        });
    }

    private void loadShortcuts() {
        // With no stored ids, the method returns before setting an adapter, so the list stays
        // empty.
        if ("".equals(shortcutIds)) {
            return;
        }
        // split drops trailing empty strings, so "111&222&" yields the two ids 111 and 222.
        String[] ids = shortcutIds.split("&");
        List<IconItem> shortcuts = new ArrayList<>();
        for (String id : ids) {
            IconItem iconItem = new IconItem();
            iconItem.packageName = id;
            String shortcutData = P.appPrefs.getString(id, null);
            // Ids whose encoded data is gone are skipped.
            if (shortcutData != null) {
                Bundle bundle = new ShortcutCodec().decodeBundle(shortcutData);
                iconItem.title = bundle.getString(Intent.EXTRA_SHORTCUT_NAME);
                String iconPath = getExternalFilesDir(null) +
                        "/icons/";
                // Looks first for an icon named by the id's hashCode, then falls back to one named
                // by the id itself, which is the name onActivityResult writes. The icon may still
                // be null, in which case the row shows no image.
                iconItem.icon = new BitmapUtils().loadDrawableFromPath(
                        iconPath + id.hashCode() + ".png");
                if (iconItem.icon == null) {
                    iconItem.icon = new BitmapUtils().loadDrawableFromPath(
                            iconPath + id + ".png");
                }
                shortcuts.add(iconItem);
            }
        }
        showShortcuts(shortcuts);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ShortcutListA.requestCode) {
            if (resultCode == RESULT_OK) {
                // Only results flagged as shortcuts are stored; any other OK result is ignored.
                if (data.getBooleanExtra("is_shortcut", false)) {
                    Bundle shortcutExtras = data.getBundleExtra("shortcut_extras");
                    // The current time in milliseconds, as a decimal string, becomes the
                    // shortcut's id, its preference key and its icon file name.
                    String id = System.currentTimeMillis() + "";
                    ShortcutCodec shortcutCodec = new ShortcutCodec();
                    String encoded = shortcutCodec.encodeBundle(shortcutExtras);
                    // Appending id plus '&' keeps the list in the id-then-separator form that
                    // loadShortcuts splits and confirmDelete edits.
                    shortcutIds += (id + "&");
                    P.appPrefs.edit()
                            .putString("shortcut_ids", shortcutIds)
                            .putString(id, encoded).apply();
                    String path = getExternalFilesDir(null) +
                            "/icons/";
                    File file = new File(path);
                    // mkdir creates only the icons folder itself, and its result is not checked.
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    final String pathName = path + id + ".png";
                    // The icon is saved at 150 by 150 under the id's own name, the fallback name
                    // that loadShortcuts reads.
                    Bitmap icon = shortcutCodec.getShortcutIcon(ShortcutListA.this, shortcutExtras);
                    new BitmapUtils().saveBitmap(icon, pathName,
                            150, 150, true, 0.8f);
                    P.settingsChanged = true;
                    // Recreating reruns onCreate, which reloads shortcutIds and rebuilds the list
                    // with the new entry.
                    recreate();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_list);
        shortcutIds = P.appPrefs.getString("shortcut_ids", "");
        loadShortcuts();
        setupAddButton();
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private class ShortcutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Each item's packageName holds the shortcut id, not a package name, and its title holds
         * the shortcut label.
         */
        List<IconItem> shortcuts;

        public ShortcutAdapter(List<IconItem> shortcuts) {
            this.shortcuts = shortcuts;
        }

        @Override
        public int getItemCount() {
            return shortcuts.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_shortcut_item, parent, false);
            return new ShortcutViewHolder(view);
        }

        /**
         * Only the positive button deletes; the negative and neutral callbacks do nothing.
         */
        private void confirmDelete(final IconItem item) {
            new OptionDialog(ShortcutListA.this, null, null,
                    getString(R.string.shortcut_delete_title),
                    getString(R.string.shortcut_delete_summary),
                    null, getString(R.string.delete)) {
                @Override
                protected void onPositive() {
                    // Removes the id and its '&' terminator; for example, deleting 222 from
                    // "111&222&" leaves "111&". The id's encoded data is removed in the same edit.
                    shortcutIds = shortcutIds.replace(item.packageName + "&", "");
                    P.appPrefs.edit().remove(item.packageName)
                            .putString("shortcut_ids", shortcutIds).apply();

                    // Deletes the icon under both names that loadShortcuts may have read.
                    new BitmapUtils().deleteIconFile(ShortcutListA.this.getApplicationContext(),
                            "" + item.packageName.hashCode());
                    new BitmapUtils().deleteIconFile(ShortcutListA.this.getApplicationContext(),
                            item.packageName);
                    P.settingsChanged = true;
                    ShortcutListA.this.recreate();
                }

                @Override
                protected void onNegative() {
                }

                @Override
                protected void onNeutral() {
                }
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ShortcutViewHolder holder = (ShortcutViewHolder) viewHolder;
            final IconItem item = shortcuts.get(position);
            holder.iconView.setImageDrawable(item.icon);
            holder.labelView.setText(item.title);
            // Tapping a row asks for confirmation before deleting that shortcut.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(item);
                }
            });
        }

        class ShortcutViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            ImageView iconView;
            TextView labelView;

            public ShortcutViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.linearlayout);
                iconView = itemView.findViewById(R.id.iconView);
                labelView = itemView.findViewById(R.id.labelView);
            }
        }
    }
}
