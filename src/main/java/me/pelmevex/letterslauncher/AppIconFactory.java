/*
 * Creates a standalone ImageView for one item that launches it on tap and, when asked, offers a
 * long-press popup to add or remove the item from the dock or add it to favourites. Both listeners
 * check the shared P.layoutEditing flag first and do nothing while it is set. Menu actions change
 * P.iconCache and then ask the hosting EA activity to refresh the dock or the favourites.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.pelmevex.utils.LauncherItemHelper;
import me.pelmevex.utils.PopupHelper;

class AppIconFactory {
    /**
     * With showPopupMenu the icon is sized to 48dp with 8dp margins and gets the dock/favourite
     * long-press menu. Otherwise the default layout params are used and there is no menu.
     */
    ImageView createAppIcon(final Context context, final ItemData item, boolean showPopupMenu) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        ImageView imageView = new ImageView(context);
        if (showPopupMenu) {
            // 48dp for the icon plus 8dp on every side gives each icon a 64dp by 64dp cell.
            params.width = Dimens.toPixels(context, 48);
            params.height = Dimens.toPixels(context, 48);
            params.leftMargin = Dimens.toPixels(context, 8);
            params.rightMargin = Dimens.toPixels(context, 8);
            params.topMargin = Dimens.toPixels(context, 8);
            params.bottomMargin = Dimens.toPixels(context, 8);
        }

        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(item.icon);
        imageView.setBackgroundResource(R.drawable.lll2);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While P.layoutEditing is set, taps do nothing.
                if (P.layoutEditing) {
                    return;
                }
                try {
                    // Any failure while building or starting the launch intent is caught and only
                    // printed, so a tap can end with nothing opened.
                    v.getContext().startActivity(new LauncherItemHelper().getLaunchIntent(context, item), new ActivityOptionsHelper().makeOptions(v));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (showPopupMenu) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press in edit mode, so no menu opens and no
                    // click follows on release.
                    if (P.layoutEditing) {
                        return true;
                    }

                    // isDock is captured when the menu opens; the later tap acts on this snapshot,
                    // removing if it was true and adding if it was false.
                    boolean isDock = P.iconCache.isInDock(item);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(R.layout.menu_add_contact, null, false);
                    final PopupHelper popupHelper = new PopupHelper();
                    TextView addDock = view.findViewById(R.id.menu_shortcut);
                    TextView addFavourite = view.findViewById(R.id.menu_favourite);
                    addDock.setText(isDock ? R.string.action_remove_dock : R.string.action_add_dock);
                    // An item that is already a favourite gets only the dock entry.
                    if (P.iconCache.isFavorite(item)) {
                        addFavourite.setVisibility(View.GONE);
                    }
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast requires the context passed to createAppIcon to be an EA;
                            // any other context throws ClassCastException when a menu entry is
                            // tapped.
                            EA activity = (EA) context;
                            popupHelper.dismiss();
                            switch (v.getId()) {
                                case R.id.menu_shortcut:
                                    if (isDock) {
                                        P.iconCache.removeFromDock(item);
                                    } else {
                                        P.iconCache.addToDock(item);
                                    }
                                    activity.refreshDock();
                                    break;
                                case R.id.menu_favourite:
                                    // Saving and the favourites refresh run only when addFavorite
                                    // returns true.
                                    if (P.iconCache.addFavorite(item)) {
                                        P.iconCache.saveFavorites();
                                        activity.refreshFavorites();
                                    }
                                    break;
                            }
                        }
                    };
                    addDock.setOnClickListener(onClickListener);
                    addFavourite.setOnClickListener(onClickListener);
                    // Measuring with UNSPECIFIED gives the menu's natural size before it is shown,
                    // which the offsets below need.
                    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int size = view.getMeasuredWidth();
                    int iconWidth = v.getWidth();
                    // Centre the menu horizontally above the icon
                    popupHelper.show(view, v, (size - iconWidth) / -2, (v.getHeight() + view.getMeasuredHeight()) * -1, false, v.getRootView(), ViewGroup.LayoutParams.WRAP_CONTENT, false);
                    return true;
                }
            });
        }
        return imageView;
    }
}
