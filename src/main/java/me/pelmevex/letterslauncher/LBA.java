/*
 * A settings screen for the letter background. Five radio buttons choose a background type, a seek
 * bar sets its alpha, and tapping the image picks a picture that is saved to the icons folder.
 * Each choice is stored in P.appPrefs, drawn onto the preview text through
 * BackgroundDrawableProvider, and raises P.letterBackgroundChanged so other code can rebuild
 * letter backgrounds. The fields selectedIndex and alpha hold the current choice for all three
 * controls.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import me.pelmevex.utils.BackgroundDrawableProvider;
import me.pelmevex.utils.PrefKeys;

public class LBA extends Activity {
    /**
     * The alpha handed to the provider, 255 when nothing is stored.
     */
    private int alpha;
    /**
     * An index into radioIds, from 0 to 4; it is also the type value passed to the provider and
     * stored under keyType.
     */
    private int selectedIndex;
    private int[] radioIds = {R.id.radio1,R.id.radio2,R.id.radio3,R.id.radio4,R.id.radio5};

    private TextView valueLabel;
    private TextView previewText;
    private ImageView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backgroundactivity);
        Objects.requireNonNull(getActionBar()).setDisplayHomeAsUpEnabled(true);
        this.initViews();
        this.initRadioButtons();
    }

    private void initViews() {
        previewText = findViewById(R.id.preview);
        previewView = findViewById(R.id.image);
        valueLabel = findViewById(R.id.value);
        selectedIndex = P.appPrefs.getInt(PrefKeys.keyType, 0);
        // A stored type above 4 would index past the five entries of radioIds, so it falls back to
        // 0.
        if(selectedIndex > 4) {
            selectedIndex = 0;
        }
        alpha = P.appPrefs.getInt(PrefKeys.keyAlpha, 255);
        BackgroundDrawableProvider provider = new BackgroundDrawableProvider();
        // The image preview shows type 4 at full alpha 255, independent of the saved alpha, and
        // keeps the layout's image when the provider returns null.
        Drawable drawable = provider.getBackgroundDrawable(getApplicationContext(), 4, 255);
        if(drawable != null) {
            previewView.setImageDrawable(drawable);
        }
        // Draws the saved type and alpha on the text preview at start.
        this.applyBackground(selectedIndex, alpha);
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage(150);
            }
        });
        // The label is the transparency string followed by the raw number, for example 255.
        valueLabel.setText(getString(R.string.transparent) + alpha);
        SeekBar skBar =  findViewById(R.id.level);
        skBar.setProgress(alpha);
        skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label follows the bar live, but the value is saved and applied only when the
                // touch ends.
                alpha = i;
                valueLabel.setText(getString(R.string.transparent) + alpha);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Committed once per drag, so the provider builds one new drawable and the flag is
                // raised once.
                P.appPrefs.edit().putInt(PrefKeys.keyAlpha, alpha).apply();
                applyBackground(selectedIndex, alpha);
                P.letterBackgroundChanged = true;
            }
        });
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

    private void applyBackground(int type, int alpha) {
        BackgroundDrawableProvider provider = new BackgroundDrawableProvider();
        Drawable drawable = provider.getBackgroundDrawable(getApplicationContext(), type, alpha);
        if(drawable != null) {
            previewText.setBackground(drawable);
        }
    }

    private void initRadioButtons() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tags are the Integer indices set in initRadioButtons, and the cast unboxes
                // them.
                int index = (int) v.getTag();
                if(selectedIndex != index) {
                    // The previously chosen button is unchecked here in code; clicking the button
                    // already chosen changes nothing.
                    RadioButton radio = findViewById(radioIds[selectedIndex]);
                    radio.setChecked(false);
                    selectedIndex = index;
                    applyBackground(selectedIndex, alpha);
                    P.appPrefs.edit().putInt(PrefKeys.keyType, selectedIndex).apply();
                    P.letterBackgroundChanged = true;
                }
            }
        };
        RadioButton radio;
        // Each button's tag is its index, which is the type value it selects.
        for(int i = 0; i < radioIds.length; ++i) {
            radio = findViewById(radioIds[i]);
            if(i == selectedIndex) {
                radio.setChecked(true);
            }
            radio.setTag(i);
            radio.setOnClickListener(listener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 150 is the request code sent by the image view's click listener.
            if(requestCode == 150) {
                String imgPath = getExternalFilesDir(null) + "/icons/" + PrefKeys.keyLetterBackground  + ".png";
                Bitmap bitmap = loadBitmap(data.getData());
                if(bitmap != null){
                    BitmapUtils utils = new BitmapUtils();
                    // saveBitmap writes the picture to the icons folder under keyLetterBackground
                    // at 150x150, and the bitmap it returns is shown in the image preview.
                    bitmap = utils.saveBitmap(bitmap, imgPath, 150, 150, true, 1f);
                    previewView.setImageBitmap(bitmap);
                    // The text preview is redrawn and the change flagged only while type 4 is
                    // selected; otherwise the picture is only saved.
                    if(selectedIndex == 4){
                        applyBackground(selectedIndex, alpha);
                        P.letterBackgroundChanged = true;
                    }
                }
            }
        }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
