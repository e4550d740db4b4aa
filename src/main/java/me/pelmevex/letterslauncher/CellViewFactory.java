/*
 * Builds the TextView cells of the letters grid, sized from the smaller screen dimension, which is
 * cached on the first call in a static shared by all factories. In free style or layout editing,
 * each cell's bounds come from the comma-separated "free_layout" preference and are kept in the
 * view's tag. In the grid mode every cell is a square one tenth of the cached size. Text colour,
 * shadow, typeface and the tinted or shared background all follow flags in P.
 */
package me.pelmevex.letterslauncher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

import me.pelmevex.utils.BackgroundDrawableProvider;
import me.pelmevex.utils.PrefKeys;

public class CellViewFactory {

    private static int cellSize = 0;
    private Drawable background;

    /**
     * The preference holds five values per cell, and cell i reads indices i*5 to i*5+3, so cell 2
     * needs at least 15 entries. The fifth value is not read, and type stays 0. A missing record
     * keeps the defaults, a square at 50,50, and each value that fails to parse falls back on its
     * own.
     */
    private static int[] loadCellBounds(int i, int defaultSize) {
        int left = 50, top = 50, right = left + defaultSize,bottom = top + defaultSize;
        int type = 0;
        String freeLayout = P.appPrefs.getString("free_layout", null);
        if (freeLayout != null) {
            String[] freeLayouts = freeLayout.split(",");
            if (i*5+4 < freeLayouts.length) {
                try {
                    left = Integer.parseInt(freeLayouts[i*5]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    top = Integer.parseInt(freeLayouts[i*5+1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    right = Integer.parseInt(freeLayouts[i*5+2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bottom = Integer.parseInt(freeLayouts[i*5+3]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return new int[]{left, top, right, bottom, type};
    }

    public TextView createCellView(Context c, int i) {
        // The size is computed once and never reset, so later calls reuse the first screen
        // measurement.
        if (cellSize == 0) { Point screen = new ScreenColumnCounter().getScreenSize(c); cellSize = Math.min(screen.x, screen.y); }
        TextView cell = new TextView(c);
        // For example, a 1080x2340 screen gives cellSize 1080, cells of 108 pixels and a margin of
        // 3.
        int size = (cellSize / 10);

        // The product is truncated to a whole pixel count.
        float textSize = (int)(size * P.fontMargin);
        int width;
        int height;
        if (P.freeStyle || P.layoutEditing) {
            int[] bounds = loadCellBounds(i, size);
            width = bounds[2] - bounds[0];
            // Height copies width, so stored bottom values are ignored and free cells are always
            // square.
            height = width;
            textSize = width * P.fontMargin;
            cell.setTag(bounds);
        } else {
            width = size;
            height = size;
        }

        int margin = (cellSize / 300);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = width;
        params.height = height;

        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;

        int type = P.appPrefs.getInt(PrefKeys.keyType, 0);
        // The background is built once per factory from the type and alpha stored at that time; a
        // later change to those preferences needs a new factory.
        if (background == null) background = new BackgroundDrawableProvider().getBackgroundDrawable(c.getApplicationContext(), type, P.appPrefs.getInt(PrefKeys.keyAlpha, 255));
        // A tinted cell gets its own copy, so each keeps its own random colour.
        Drawable cellBackground = P.colorfulLettersBkg && type != 0 ? background.getConstantState().newDrawable().mutate() : background;
        // Type 0 backgrounds are never tinted and stay shared.
        if (P.colorfulLettersBkg && type != 0) cellBackground.setTint(ColorPalette.randomColor());
        cell.setBackground(cellBackground);
        cell.setGravity(Gravity.CENTER);
        if (!P.darkLetters) {
            cell.setTextColor(Color.WHITE);
            if (P.lettersShadow) cell.setShadowLayer(2, 2, 2, 0x55000000);
        } else {
            cell.setTextColor(0xff333333);
            if (P.lettersShadow) cell.setShadowLayer(2, 2, 2, 0x55ffffff);
        }

        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (P.lettersTypeface != null) cell.setTypeface(P.lettersTypeface);
        // A random colour is applied after the dark or white choice above, so it replaces that
        // colour while the shadow stays.
        if (P.colorfulLetters) cell.setTextColor(ColorPalette.randomColor());

        cell.setLayoutParams(params);

        return cell;
    }
}
