/*
 * Activity that edits the note text kept in P.noteText. OK stores the text in P and in the app
 * preferences under keyNoteText, then returns RESULT_OK. Cancel finishes without setting a result.
 */
package me.pelmevex.letterslauncher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import me.pelmevex.utils.PrefKeys;

public class EditDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout inflates with it.
        if (P.darkFolder) {
            setTheme(R.style.dup_0x7f0b0014);
        } else {
            setTheme(R.style.dup_0x7f0b0013);
        }
        setContentView(R.layout.dup_0x7f090007);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.dup_0x7f07005a).setAlpha(P.letterAlpha);
        EditText editText = findViewById(R.id.dup_0x7f07009d);

        TextView cancel = findViewById(R.id.dup_0x7f070038);
        TextView ok = findViewById(R.id.dup_0x7f0700b2);
        editText.setText(P.noteText);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by view id.
                if (v.getId() == R.id.dup_0x7f0700b2) {
                    P.noteText = editText.getText().toString();
                    // apply writes the preference asynchronously; P.noteText is updated first, so
                    // in-memory readers see the new text at once.
                    P.appPrefs.edit().putString(PrefKeys.keyNoteText, P.noteText).apply();
                    setResult(Activity.RESULT_OK);
                }
                // Both buttons close the dialog.
                finish();
            }
        };

        cancel.setOnClickListener(listener);
        ok.setOnClickListener(listener);
    }
}
