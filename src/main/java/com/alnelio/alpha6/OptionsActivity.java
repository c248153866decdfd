/*
 * Shows three spinners for the voice, echo and help options, starting at MainActivity's current
 * values and keeping each choice in a local copy. Cancel closes the screen and discards the
 * copies. Validate writes the copies to MainActivity and, when a voice is chosen, sets the
 * language and voice. It then saves the options, speaks a confirmation and waits for it before
 * closing.
 */
package com.alnelio.alpha6;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class OptionsActivity extends Activity
    implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    // variables applicatives
    TextView labelOptions;
    Spinner valVoix, valEcho, valAide;

    Button boutonAnnuler, boutonValider;

    /**
     * Padding taken from MainActivity and applied on all four sides of the title.
     */
    int wPad;
    // copie d'options à mettre à jour lors de la sortie
    short nVoixO, nEchoO, nAideO;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        wPad = MainActivity.wPad;

        labelOptions = (TextView) findViewById(R.id.labelOptions);
        labelOptions.setPadding(wPad, wPad, wPad, wPad);
        labelOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.tailleTitre);

        valVoix = (Spinner) findViewById(R.id.valVoix);
        valEcho = (Spinner) findViewById(R.id.valEcho);
        valAide = (Spinner) findViewById(R.id.valAide);

        // Each spinner lists the entries of its string array, so a selected position is stored
        // directly as the option's number.
        ArrayAdapter<CharSequence> adapterVoix = ArrayAdapter.createFromResource
                (this, R.array.voix, R.layout.item_options);
        ArrayAdapter<CharSequence> adapterEcho = ArrayAdapter.createFromResource
                (this, R.array.echo, R.layout.item_options);
        ArrayAdapter<CharSequence> adapterAide = ArrayAdapter.createFromResource
                (this, R.array.aide, R.layout.item_options);

        adapterVoix.setDropDownViewResource(R.layout.item_options);
        adapterEcho.setDropDownViewResource(R.layout.item_options);
        adapterAide.setDropDownViewResource(R.layout.item_options);

        valVoix.setAdapter(adapterVoix);
        valEcho.setAdapter(adapterEcho);
        valAide.setAdapter(adapterAide);

        valVoix.setOnItemSelectedListener(spinnerSelectorVoix);
        valEcho.setOnItemSelectedListener(spinnerSelectorEcho);
        valAide.setOnItemSelectedListener(spinnerSelectorAide);

        // mise en place locale des valeurs actuelles
        nVoixO = MainActivity.nVoix;
        nEchoO = MainActivity.nEcho;
        nAideO = MainActivity.nAide;
        // Positions equal the stored option numbers; the listeners then report the same values
        // back into the copies.
        valVoix.setSelection(nVoixO);
        valEcho.setSelection(nEchoO);
        valAide.setSelection(nAideO);

        boutonAnnuler = (Button) findViewById(R.id.boutonAnnuler);
        boutonValider = (Button) findViewById(R.id.boutonValider);
        boutonAnnuler.setOnClickListener(this);
        boutonValider.setOnClickListener(this);

    } // onCreate

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        MainActivity.stop();
        super.onPause();

    } // onPause

    @Override
    protected void onStop() {
        MainActivity.stop();
        super.onStop();
    }

    // mise à jour de la copie locale selon la position choisie dans la liste
    private AdapterView.OnItemSelectedListener spinnerSelectorVoix
        = new AdapterView.OnItemSelectedListener() {
        // Only the local copy changes; MainActivity is untouched until validation.
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            nVoixO = (short) pos;
        }
        // Resizes the spinner's first child to the label size, which assumes that child is a
        // TextView.
        public void onNothingSelected(AdapterView<?> parent) {
            ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.
                    COMPLEX_UNIT_PX, MainActivity.tailleLabels);
        }
    };

    private AdapterView.OnItemSelectedListener spinnerSelectorEcho
        = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            nEchoO = (short) pos;
        }
        public void onNothingSelected(AdapterView<?> parent) {
            ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.
                    COMPLEX_UNIT_PX, MainActivity.tailleLabels);
        }
    };

    private AdapterView.OnItemSelectedListener spinnerSelectorAide
        = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            nAideO = (short) pos;
        }
        public void onNothingSelected(AdapterView<?> parent) {
            ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.
                    COMPLEX_UNIT_PX, MainActivity.tailleLabels);
        }
    };

    /**
     * These interface methods stay empty; each spinner uses its own listener field above.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick (View v) {

        // Cancel leaves MainActivity's options unchanged and discards the local copies.
        if (v == boutonAnnuler) finish();

        else if (v == boutonValider) {

            // validation des changements et écriture

            MainActivity.nVoix = nVoixO;
            MainActivity.nEcho = nEchoO;
            MainActivity.nAide = nAideO;

            // A voice number above 0 selects a voice, and that voice's standard language becomes
            // the current language.
            if (nVoixO > 0) {
                MainActivity.setDiagLangueKali((short) 0); // réinitialisation de la langue diagnostic
                short nLangueVoixKali = MainActivity.getNLangueVoixKaliStd(MainActivity.nVoix);
                MainActivity.setLangueKali(nLangueVoixKali);
                // The voice is remembered per language: language 1 stores it in nVoixFr, and any
                // other language stores it in nVoixEn.
                if (nLangueVoixKali == 1) MainActivity.nVoixFr = nVoixO;
                else MainActivity.nVoixEn = nVoixO;

                MainActivity.setVoixKali(MainActivity.nVoix);
            }
            else
                MainActivity.setDiagLangueKali((short) 1);

            MainActivity.sauveOptions();

            MainActivity.aideSonoreFrEn("options validées", "validated");
            // Loops on the UI thread until MainActivity.getIndex() is no longer positive, so the
            // screen closes only after the confirmation has played.
            while (MainActivity.getIndex() > 0) { SystemClock.sleep(0); }
            finish();
        }

    } // onClick

} // class OptionsActivity
