/*
 * Adapts either a list of AppEntry apps or a list of favourite ItemData to a RecyclerView grid;
 * the constructor used sets favoriteMode, which then selects the list every method reads. Taps
 * launch the entry, favourites through LauncherItemHelper and apps through IntentFactory, and
 * report through onItemOpened. In favourite mode a long press opens a popup with the item's icon
 * and, where the system allows, its app shortcuts, which can be launched or, when pinned,
 * unpinned. While P.layoutEditing is set, taps only show a toast and long presses do nothing.
 * Subclasses supply onItemOpened and onDataChanged.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.pelmevex.utils.IconMaskRenderer;
import me.pelmevex.utils.LauncherItemHelper;
import me.pelmevex.utils.PopupHelper;

public abstract class AppListAdapter extends RecyclerView.Adapter {
    private List<AppEntry> apps;
    private List<ItemData> favorites;
    private boolean showLabels, favoriteMode;
    private View anchorView, container;

    /**
     * favoriteMode and showLabels stay false and anchorView stays null, so counting and binding
     * read apps and no long-press popup is attached.
     */
    public AppListAdapter(List<AppEntry> apps, View container) {
        this.container = container;
        this.apps = apps;
    }

    /**
     * This constructor leaves apps null, and the other leaves favorites null.
     */
    public AppListAdapter(List<ItemData> favorites, View container, boolean favoriteMode, boolean showLabels, View anchorView) {
        this.favorites = favorites;
        this.container = container;
        this.favoriteMode = favoriteMode;
        this.showLabels = showLabels;
        this.anchorView = anchorView;
    }

    /**
     * Builds the fallback tile for the shortcut popup; tapping it runs launchFavorite for the
     * favourite and then closes the popup.
     */
    private View createAddTile(Context context, final ItemData item, final PopupHelper popupHelper) {
        View v = View.inflate(context, R.layout.item_grid_add_contact, null);
        ImageView iconView = v.findViewById(R.id.grid_contact_pic);
        TextView labelView = v.findViewById(R.id.grid_contact_name);
        iconView.setImageResource(R.drawable.contact_picture_background);
        if (P.darkFolder) {
            iconView.setColorFilter(context.getResources().getColor(R.color.dark_textColor));
        }
        labelView.setText(context.getString(R.string.action_more_launch));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchFavorite(item, v);
                popupHelper.dismiss();
            }
        });
        return v;
    }

    /**
     * Only two itemType values produce an intent: 82 goes through LauncherItemHelper with
     * IS_START_APP false and SHOW_DETAIL true, and 80 opens the system app details settings screen
     * for packageName; any other type starts nothing.
     */
    private void launchFavorite(ItemData item, View view) {
        Intent intent = null;
        if (item.itemType == 82) {
            intent = new LauncherItemHelper().getLaunchIntent(view.getContext().getApplicationContext(), item);
            intent.putExtra("IS_START_APP", false);
            intent.putExtra("SHOW_DETAIL", true);
        } else if (item.itemType == 80) {
            intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", item.packageName, null));
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the view's context
            // is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent != null) {
            try {
                view.getContext().startActivity(intent, new ActivityOptionsHelper().makeOptions(view));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindClick(final AppViewHolder holder) {
        holder.labelContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (P.layoutEditing) {
                    Toast.makeText(view.getContext(), R.string.not_support_shortcut, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The position is read when the tap happens, not at bind time, so it stays right
                // after reorders; a holder with no position gives -1, which makes get throw and
                // lands in the catch below.
                int position = holder.getAdapterPosition();
                boolean favoriteMode = AppListAdapter.this.favoriteMode;
                try {
                    if (favoriteMode) {
                        ItemData item = favorites.get(position);
                        view.getContext().startActivity(new LauncherItemHelper().getLaunchIntent(view.getContext(), item), new ActivityOptionsHelper().makeOptions(view));
                        onItemOpened(item);
                    } else {
                        AppEntry pad = apps.get(position);
                        // Plain app entries start from the application context without transition
                        // options, and onItemOpened gets null because there is no ItemData.
                        Intent intent = IntentFactory.packageLaunchIntent(pad.packageName);
                        view.getContext().getApplicationContext().startActivity(intent);
                        onItemOpened(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindLongClick(final AppViewHolder holder) {
        holder.labelContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {

                if (P.layoutEditing) {
                    return true;
                }

                // bindLongClick is attached only in favourite mode, so this branch is the normal
                // path.
                if (AppListAdapter.this.favoriteMode) {
                    int position = holder.getAdapterPosition();
                    final ItemData item = favorites.get(position);
                    // An item without a package has no shortcuts to query or details to show, so
                    // the press is consumed with no popup and without onDataChanged.
                    if (item.packageName == null) {
                        return true;
                    }
                    LayoutInflater inflater = LayoutInflater.from(view.getContext());
                    final View contentView = inflater.inflate(R.layout.view_shortcuts, null, false);
                    final GridLayout gridLayout = contentView.findViewById(R.id.shortcuts_grid);
                    final PopupHelper popupHelper = new PopupHelper();
                    boolean support = false;
                    ImageView iconView = contentView.findViewById(R.id.favorite_icon);

                    Context context = iconView.getContext().getApplicationContext();
                    IconMaskRenderer renderer = new IconMaskRenderer();
                    // The renderer is set up once with these arguments and then reused for the
                    // favourite's icon and for every shortcut icon.
                    renderer.loadMask(context, 0, 150, 150);
                    Drawable icon;
                    // With P.iconMask set and P.maskType at most 0, the popup gets a new drawable
                    // from the icon's constant state instead of a masked one; requireNonNull
                    // throws if the icon has no constant state.
                    if (P.iconMask && P.maskType <= 0) {
                        icon = Objects.requireNonNull(item.icon.getConstantState()).newDrawable();
                    } else {
                        // A positive P.clipSize selects mask type 5, otherwise its absolute value
                        // is used: clipSize 3 gives 5, 0 gives 0 and -2 gives 2.
                        int type = P.clipSize > 0 ? 5 : Math.abs(P.clipSize);
                        icon = renderer.applyMask(context, item.icon, type);
                    }

                    iconView.setImageDrawable(icon);
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchFavorite(item, v);
                            popupHelper.dismiss();
                        }
                    });

                    // Shortcuts are queried only for itemType 80 and only from API 25, where the
                    // LauncherApps shortcut query exists; dynamic, manifest and pinned shortcuts
                    // are all matched.
                    if (item.itemType == 80 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        LauncherApps.ShortcutQuery shortcutQuery = new LauncherApps.ShortcutQuery();
                        shortcutQuery.setPackage(item.packageName);
                        shortcutQuery.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);
                        LauncherApps launcherApps = LauncherAppsManager.getLauncherApps(context.getApplicationContext());
                        // Shortcut queries need shortcut host permission, which the system grants
                        // only to the default launcher, so without it the fallback tile is used
                        // instead.
                        if (launcherApps != null && launcherApps.hasShortcutHostPermission()) {
                            List<ShortcutInfo> shortcuts = launcherApps.getShortcuts(shortcutQuery, Process.myUserHandle());
                            if (shortcuts != null && shortcuts.size() > 0) {
                                support = true;
                                // Collects the ids of every pinned shortcut in this list, because
                                // pinShortcuts replaces the package's whole pinned set and
                                // unpinning one means passing all the others.
                                final List<String> pinned = new ArrayList<>();
                                for (final ShortcutInfo shortcutInfo : shortcuts) {
                                    final View contactView = View.inflate(view.getContext(), R.layout.item_grid_add_contact, null);
                                    ImageView shortIcon = contactView.findViewById(R.id.grid_contact_pic);
                                    TextView shortText = contactView.findViewById(R.id.grid_contact_name);
                                    // The second argument is the icon density, 300; each shortcut
                                    // icon is then masked with type 0.
                                    shortIcon.setImageDrawable(renderer.applyMask(view.getContext(), launcherApps.getShortcutIconDrawable(shortcutInfo, 300), 0));
                                    shortText.setText(shortcutInfo.getShortLabel());
                                    contactView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // A failed start is caught and printed, and the
                                                // popup closes either way.
                                                launcherApps.startShortcut(shortcutInfo, null, null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            popupHelper.dismiss();
                                        }
                                    });
                                    if (shortcutInfo.isPinned()) { // 只有固定的快捷方式才可以删除。
                                        pinned.add(shortcutInfo.getId());
                                        contactView.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(final View v) {
                                                new OptionDialog(v.getContext(), null, null, v.getContext().getString(R.string.remove_shortcut), v.getContext().getString(R.string.sure_delete_shortcut), null, v.getContext().getString(R.string.sure)) {
                                                    @Override
                                                    protected void onPositive() {
                                                        // remove returns false when this id was already
                                                        // taken out, so a second confirm for the same
                                                        // shortcut changes nothing.
                                                        if (pinned.remove(shortcutInfo.getId())) {
                                                            launcherApps.pinShortcuts(shortcutInfo.getPackage(), pinned, Process.myUserHandle());
                                                            gridLayout.removeView(contactView);
                                                            // Removing the last shortcut would leave an empty
                                                            // grid, so the fallback tile is added, matching the
                                                            // case with no shortcuts.
                                                            if (gridLayout.getChildCount() == 0) {
                                                                gridLayout.addView(createAddTile(v.getContext(), item, popupHelper));
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    protected void onNegative() {
                                                    }

                                                    @Override
                                                    protected void onNeutral() {
                                                    }
                                                };
                                                return true;
                                            }
                                        });
                                    }
                                    gridLayout.addView(contactView);
                                }
                            }
                        }
                    }
                    // support is still false when the API level, item type, permission or an empty
                    // result ruled shortcuts out, so the popup always has at least one tile.
                    if (!support) {
                        gridLayout.addView(createAddTile(view.getContext(), item, popupHelper));
                    }

                    // The y offset is the height of bottom_menu inside anchorView, so anchorView
                    // must be non-null here.
                    popupHelper.show(contentView, view, 0, anchorView.findViewById(R.id.bottom_menu).getHeight(), P.folderBlurBack, anchorView.getRootView(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                }
                // Runs after every long press outside edit mode that got past the package check,
                // including when the popup was shown.
                onDataChanged();
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads whichever list the constructor set; the other list is null.
        return favoriteMode ? favorites.size() : apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = View.inflate(viewGroup.getContext(), R.layout.app_grid_item, null);
        AppViewHolder holder = new AppViewHolder(v);
        bindClick(holder);
        // Only favourite mode gets the long-press popup.
        if (favoriteMode) {
            bindLongClick(holder);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AppViewHolder holder = (AppViewHolder) viewHolder;
        if (favoriteMode) {
            ItemData data = favorites.get(position);
            holder.icon.setImageDrawable(data.icon);
            holder.label.setText(data.title);
            if (showLabels) {
                // Visibility is touched only when showLabels is set; otherwise the label keeps the
                // layout's own visibility.
                holder.label.setVisibility(P.defaultPrefs.getBoolean("show_favorite_label", true) ? View.VISIBLE : View.GONE);
            }
        } else {
            TextView contact_dial = holder.itemView.findViewById(R.id.contact_dial);
            String dial = null;
            AppEntry data = apps.get(position);
            if (data.icon != null) {
                holder.icon.setImageDrawable(data.icon);
                holder.icon.setColorFilter(null);
            } else {
                // No icon: tint the placeholder with a colour derived from the name and show its last character
                holder.icon.setImageResource(R.drawable.lll_no_icon);
                // The tint is the label's hashCode forced to zero or below and then decremented,
                // so it is negative and its alpha byte is at least 0x80: hash 5 gives -6, or
                // 0xFFFFFFFA, and hash 0 gives 0xFFFFFFFF. Integer.MIN_VALUE wraps to 0x7FFFFFFF.
                int code = data.label.hashCode();
                if (code > 0) {
                    code = -code;
                }
                code--;
                // The placeholder shows the label's last character; an empty label gives null, and
                // an entry with an icon also leaves dial null, which clears text left in a
                // recycled holder.
                dial = data.label.length() > 0 ? data.label.charAt(data.label.length() - 1) + "" : null;
                holder.icon.setColorFilter(code);
            }
            contact_dial.setText(dial);
            holder.label.setText(data.label);
        }
    }

    abstract void onItemOpened(ItemData item);

    abstract void onDataChanged();

    /**
     * Styling is applied once when each holder is created, from showLabels and the P flags, so
     * later changes to those flags reach only holders created afterwards.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        LinearLayout labelContent;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.labelIcon);
            label = itemView.findViewById(R.id.labelText);
            labelContent = itemView.findViewById(R.id.label_content);
            if (showLabels) {
                labelContent.setBackgroundResource(R.drawable.lll2);
                if (!P.darkLetters) {
                    label.setTextColor(Color.WHITE);
                    // The shadow contrasts with the text: semi-transparent black under white text,
                    // semi-transparent white under dark text.
                    if (P.lettersShadow) {
                        label.setShadowLayer(2, 2, 2, 0x55000000);
                    }
                } else {
                    label.setTextColor(0xff333333);
                    if (P.lettersShadow) {
                        label.setShadowLayer(2, 2, 2, 0x55FFFFFF);
                    }
                }
            }
        }
    }
}
