/*
 * Lets the user choose how launcher icons are masked: one of four mask types, a clip size set with
 * a seek bar, and a custom mask image picked from the device. Each choice is written straight into
 * the static fields of P and into P.appPrefs under "mask_type" or "clip_size". An IconMaskRenderer
 * loads the current mask at 150 by 150 pixels and draws it over a sample icon as a live preview.
 * P.settingsChanged marks a change so that onStop rebuilds the icon filter of P.iconCache.
 * onCreate runs initViews before setupMaskTypes, so the preview views exist before any radio
 * button can be clicked.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class MaskSettings extends Activity {

    private me.pelmevex.utils.IconMaskRenderer maskHelper;
    private ImageView iconPreview;
    private ImageView maskPreview;
    private TextView sizeLabel;
    /**
     * Indexed by mask type: element i is the radio button for type i. P.maskType is therefore used
     * directly as an index here and is expected to stay within 0 to 3.
     */
    private int[] maskTypeIds = new int[]{
            R.id.maskNone,
            R.id.maskCircle,
            R.id.maskRoundSquare,
            R.id.maskCustom
    };

    /**
     * Returns null when the stream can't be opened or read. BitmapFactory also yields null for
     * data it can't decode, and the caller treats both cases the same.
     */
    private Bitmap decodeUri(Uri uri) {
        Bitmap decodeBitmap;
        try (InputStream stream = this.getContentResolver().openInputStream(uri)) {
            decodeBitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return decodeBitmap;
    }

    /**
     * Maps a mask type index to its background drawable. Types 0 to 2 are bundled resources, type
     * 3 is the user's saved image from the icons folder, which may be absent, and any other value
     * gives null.
     */
    private Drawable getMaskDrawable(int type) {
        int id;
        switch (type) {
            case 0:
                id = R.drawable.mask_default_bkg;
                break;
            case 1:
                id = R.drawable.mask_circle_bkg;
                break;
            case 2:
                id = R.drawable.mask_round_square_bkg;
                break;
            case 3:
                return loadIconDrawable(getApplicationContext(), "mask_icon");
            default:
                return null;
        }
        return getDrawable(id);
    }

    /**
     * Reads <external files dir>/icons/<name>.png and returns null when the file is missing or
     * can't be decoded as an image.
     */
    private Drawable loadIconDrawable(Context context, String name) {
        File file = new File(context.getExternalFilesDir(null) + "/icons/" + name + ".png");
        if (file.exists()) {
            final Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
            if (bmp != null) {
                return new BitmapDrawable(context.getResources(), bmp);
            }
        }
        return null;
    }

    private void initViews() {
        maskPreview = findViewById(R.id.maskPreview);
        iconPreview = findViewById(R.id.maskIcon);
        sizeLabel = findViewById(R.id.maskLabel);

        // Shows the custom mask image on the picker button if one was saved earlier; otherwise the
        // layout's default image stays.
        Drawable mask = getMaskDrawable(3);
        if (mask != null) {
            iconPreview.setImageDrawable(mask);
        }

        maskHelper = new me.pelmevex.utils.IconMaskRenderer();
        // The preview is drawn only when the renderer could load the mask for the current type. A
        // failed load, such as type 3 with no saved image, leaves the preview as laid out.
        if (maskHelper.loadMask(getApplicationContext(),
                P.maskType, 150, 150)) {
            updateMaskPreview();
        }

        iconPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 150 is the value onActivityResult checks to recognise the picked
                // mask image.
                pickImage(150);
            }
        });

        sizeLabel.setText(getString(R.string.mask_edge) + P.clipSize);
        SeekBar seekBarClip = findViewById(R.id.maskClip);
        // The seek bar position is the clip size plus 50, so position 0 means -50 and position 70
        // means 20. The progress is set before the listener is attached, so restoring it does not
        // fire onProgressChanged.
        seekBarClip.setProgress(P.clipSize + 50);
        seekBarClip.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress - 50;
                sizeLabel.setText(getString(R.string.mask_edge) + value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Seeding value with the saved size means a touch that ends without movement
                // compares equal in onStopTrackingTouch and saves nothing.
                value = P.clipSize;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preview is rendered and the preference written once per drag, on release,
                // not on every progress step.
                if (value != P.clipSize) {
                    P.clipSize = value;
                    updateMaskPreview();
                    P.appPrefs.edit().putInt("clip_size",
                            P.clipSize).apply();
                    P.settingsChanged = true;
                }
            }
        });
    }

    /**
     * Renders the loaded mask onto the bundled light background icon with the current clip size.
     * If rendering yields null, the previous preview stays.
     */
    private void updateMaskPreview() {
        Drawable iconMask = maskHelper.applyMask(getApplicationContext(),
                getDrawable(R.drawable.icon_light_bkg), P.clipSize);
        if (iconMask != null) {
            maskPreview.setImageDrawable(iconMask);
        }
    }

    /**
     * Opens a picker for any image type. If no app can handle the request, the exception is only
     * logged and nothing else happens.
     */
    private void pickImage(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupMaskTypes() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the button's index in maskTypeIds, set in the loop below, and it
                // doubles as the mask type.
                int type = (int) v.getTag();
                // When the type changes, the previously chosen button is unchecked by hand,
                // because the clicked button checks itself. The flag marks the change for onStop.
                if (P.maskType != type) {
                    ((RadioButton) findViewById(maskTypeIds[P.maskType]))
                            .setChecked(false);
                    P.maskType = type;
                    P.settingsChanged = true;
                }
                if (maskHelper == null) {
                    maskHelper = new me.pelmevex.utils.IconMaskRenderer();
                }
                // Reloads the mask on every click, even when the type didn't change. Only a failed
                // load of the custom type tells the user that no image is saved.
                if (maskHelper.loadMask(getApplicationContext(), P.maskType, 150, 150)) {
                    updateMaskPreview();
                } else if (P.maskType == 3) {
                    Toast.makeText(MaskSettings.this, getString(R.string.no_mask_icon),
                            Toast.LENGTH_SHORT).show();
                }

                // The type is saved even when its mask couldn't be loaded.
                P.appPrefs.edit().putInt("mask_type",
                        P.maskType).apply();
            }
        };
        for (int i = 0; i < maskTypeIds.length; i++) {
            RadioButton rb = findViewById(maskTypeIds[i]);
            // Checks the button for the stored type when the screen opens.
            if (i == P.maskType) {
                rb.setChecked(true);
            }
            rb.setTag(i);
            rb.setOnClickListener(listener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks arrive with a result other than OK and are ignored, so data is read only
        // after a success.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 150) {
            final String maskPath = getExternalFilesDir(null)
                    + "/icons/mask_icon.png";
            // Nothing is saved if the picked content can't be decoded.
            Bitmap bitmap = decodeUri(data.getData());
            if (bitmap == null) {
                return;
            }
            // Writes a 150 by 150 copy to icons/mask_icon.png, the same file that
            // getMaskDrawable(3) reads back, and shows the returned bitmap.
            Bitmap smallBitmap = new BitmapUtils().saveBitmap(
                    bitmap, maskPath, 150, 150,
                    true, 1f);
            iconPreview.setImageBitmap(smallBitmap);
            // The renderer and preview are refreshed only while the custom type is active;
            // otherwise the new image is just stored for later.
            if (P.maskType == 3) {
                if (maskHelper == null) {
                    maskHelper = new me.pelmevex.utils.IconMaskRenderer();
                }
                maskHelper.loadMask(getApplicationContext(), P.maskType, 150, 150);
                updateMaskPreview();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_mask);
        // Throws NullPointerException if the activity's theme provides no action bar.
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);

        initViews();
        setupMaskTypes();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The icon filter is rebuilt only when this screen or another has set P.settingsChanged.
        if (P.settingsChanged) {
            P.iconCache.initIconFilter(getApplicationContext());
        }
    }
}
