/*
 * Lists stored spoken messages as buttons, drawn from either the priority list or the ordinary
 * list depending on MainActivity.marqPrio, and sized from the key height and screen dimensions
 * copied from MainActivity. Tapping a button speaks that message through MainActivity, shows it in
 * texte_mess and moves it to the front of a most-recent-first ordering. That ordering is kept in
 * tOrdreMess, beside a local copy of the texts in tMessMess. Tapping the text field hands the
 * selected message to MainActivity.texTexte, removes it from the list and closes the screen.
 * onPause writes the texts back into MainActivity's arrays in the new order and saves them.
 */
package com.alnelio.alpha6;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MessActivity extends Activity implements View.OnClickListener {

    // variables applicatives
    ScrollView scrollText, scrollMess;
    /**
     * Index 0 is never filled, because the first message uses the layout's messZero button;
     * entries 1 to nbMess-1 are created in onCreate.
     */
    Button[] tBoutonMess;
    EditText texte_mess;
    LinearLayout messages;
    Button messZero;

    /**
     * Button height, text height and horizontal and vertical padding, all in pixels and computed
     * once in onCreate.
     */
    int hMess, hTextMess, wPadMess, hPadMess;
    // nombre de caractères de texte affichés sur les boutons
    int nmCarMessAff;
    // rapport approximatif largeur / hauteur d'un caractère du texte des boutons
    public final float RAPPORT_W_H_CARAC_TOUCHE_MESS = 0.48f;
    // ordre (dans la liste des messages) et numéro (dans la liste des boutons des messages) des boutons
    // pour la mise à jour dernier-dernier
    int[] tOrdreMess;
    /**
     * Index of the last tapped message button, or -1 before any tap; nMessPrec keeps the previous
     * tap so that a second tap on the same button can stop speech instead of restarting it.
     */
    int nMess = -1, nMessPrec = -1;
    /**
     * nbMess is fixed in onCreate from MainActivity's count for the chosen list, and every loop
     * over buttons, orders and texts uses it.
     */
    int iMess, nbMess;
    String mess;

    // copies de variables de MainActivity
    int largeurEcranPx = MainActivity.largeurEcranPx, hauteurEcranPx = MainActivity.hauteurEcranPx,
            hTou = MainActivity.hTou, H_MIN_TOUCHE_MESS = MainActivity.H_MIN_TOUCHE_MESS;
    float RAPPORT_TEXTE_AFF_TOUCHE_CLA_H = MainActivity.RAPPORT_TEXTE_AFF_TOUCHE_H,
            RAPPORT_TEXTE_TOUCHE_MESS_H = MainActivity.RAPPORT_TEXTE_TOUCHE_H;
    double density = MainActivity.density;

    /**
     * tMessMess holds the full texts in button order; tMess and tMessPrio refer to MainActivity's
     * arrays as they are when this object is built, so onPause writes into them directly.
     */
    String[] tMessMess, tMess = MainActivity.tMess, tMessPrio = MainActivity.tMessPrio;
    short NM_MESS = MainActivity.NM_MESS;
    boolean marqPrio = MainActivity.marqPrio;
    LinearLayout.LayoutParams paramBoutonMess;
    /**
     * Set by any touch-down and cleared by onClick, so the focus listener can tell focus gained
     * from a touch apart from other focus changes.
     */
    boolean actionDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mess);

        scrollText = (ScrollView) findViewById(R.id.scrollText);
        scrollMess = (ScrollView) findViewById(R.id.scrollMess);
        tBoutonMess = new Button[NM_MESS];
        texte_mess = (EditText) findViewById(R.id.texte_mess);

        // The field text size is the larger of the key-based size and the minimum-based size.
        if ((int) (hTou * RAPPORT_TEXTE_AFF_TOUCHE_CLA_H) < H_MIN_TOUCHE_MESS * RAPPORT_TEXTE_TOUCHE_MESS_H * density)
            texte_mess.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int) (H_MIN_TOUCHE_MESS * RAPPORT_TEXTE_TOUCHE_MESS_H * density));
        else
            texte_mess.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int) (hTou * RAPPORT_TEXTE_AFF_TOUCHE_CLA_H));
        texte_mess.setOnClickListener(this);

        // hauteur des touches des messages
        hMess = (int) (hTou * 0.72);
        // Example: with hTou 100, H_MIN_TOUCHE_MESS 40 and density 2, 72 is raised to the minimum
        // of 80; if hTou itself were 70, below 80, the next line would set hMess to 70.
        if (hMess < H_MIN_TOUCHE_MESS * density) hMess = (int) (H_MIN_TOUCHE_MESS * density);

        if (hTou < H_MIN_TOUCHE_MESS * density) hMess = hTou;

        wPadMess = (int) (largeurEcranPx * 0.016);
        hPadMess = (int) (hauteurEcranPx * 0.004);
        hTextMess = (int) (hMess * RAPPORT_TEXTE_TOUCHE_MESS_H);
        // Approximate characters per button: width divided by text height, divided by the
        // width/height ratio, minus 3. For a width of 1080 and hTextMess of 40, integer division
        // gives 27, 27/0.48 gives 56.25, truncated to 56, then 53.
        nmCarMessAff = (int) (largeurEcranPx / hTextMess / RAPPORT_W_H_CARAC_TOUCHE_MESS) - 3;

        messages = (LinearLayout) findViewById(R.id.messages);
        messZero = (Button) findViewById(R.id.messZero);
        // The layout parameters of messZero are changed and reused for every added button, so all
        // buttons share its height and zero vertical margins.
        paramBoutonMess = (LinearLayout.LayoutParams) messZero.getLayoutParams();
        paramBoutonMess.height = hMess;
        paramBoutonMess.topMargin = 0;
        paramBoutonMess.bottomMargin = 0;
        messZero.setLayoutParams(paramBoutonMess);
        messZero.setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextMess);
        messZero.setPadding(wPadMess, hPadMess, wPadMess, hPadMess);
        messZero.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        messZero.setOnClickListener(this);

        if (marqPrio) {
            if ((nbMess = MainActivity.nbMessPrio) > 0) { // affichage si au moins un message
                mess = tMessPrio[0];
                // Longer texts are cut to nmCarMessAff-3 characters plus an ellipsis, which keeps
                // each label at nmCarMessAff characters.
                if (mess.length() > nmCarMessAff)
                    mess = mess.substring(0, nmCarMessAff - 3) + "...";
                messZero.setText(mess);
            } else { // affichage message selon langue si aucun message
                // With no messages, the notice uses the voice's language if a voice is chosen,
                // otherwise the current language: 1 gives the French string, 2 the English one,
                // and any other value leaves the layout's text.
                switch (MainActivity.nVoix > 0 ?
                        MainActivity.getNLangueVoixKaliStd(MainActivity.nVoix) :
                        MainActivity.getLangueKali()) {
                    case 1:
                        messZero.setText(R.string.aucunMessPrio);
                        break;
                    case 2:
                        messZero.setText(R.string.noPrioMess);
                        break;
                }
            }
            // Starts at 1 because messZero already shows message 0; with nbMess at 0 or 1, no
            // button is added.
            for (iMess = 1; iMess < nbMess; iMess++) {
                tBoutonMess[iMess] = new Button(this);
                mess = tMessPrio[iMess];
                if (mess.length() > nmCarMessAff)
                    mess = mess.substring(0, nmCarMessAff - 3) + "...";
                tBoutonMess[iMess].setText(mess);
                tBoutonMess[iMess].setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextMess);
                tBoutonMess[iMess].setPadding(wPadMess, hPadMess, wPadMess, hPadMess);
                tBoutonMess[iMess].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                tBoutonMess[iMess].setOnClickListener(this);
                messages.addView(tBoutonMess[iMess], paramBoutonMess);
            }
            // Orders start as the identity, so button i is at list position i; labels may be
            // truncated, but tMessMess keeps the full texts that are spoken and shown.
            tOrdreMess = new int[nbMess];
            tMessMess = new String[nbMess];
            for (iMess = 0; iMess < nbMess; iMess++) {
                tOrdreMess[iMess] = iMess;
                tMessMess[iMess] = tMessPrio[iMess];
            }
        } else {
            if ((nbMess = MainActivity.nbMess) > 0) {
                mess = tMess[0];
                if (mess.length() > nmCarMessAff)
                    mess = mess.substring(0, nmCarMessAff - 3) + "...";
                messZero.setText(mess);
            } else {
                switch (MainActivity.nVoix > 0 ?
                        MainActivity.getNLangueVoixKaliStd(MainActivity.nVoix) :
                        MainActivity.getLangueKali()) {
                    case 1:
                        messZero.setText(R.string.aucunMess);
                        break;
                    case 2:
                        messZero.setText(R.string.noMess);
                        break;
                }
            }
            // Same construction as the priority branch, reading from tMess.
            for (iMess = 1; iMess < nbMess; iMess++) {
                tBoutonMess[iMess] = new Button(this);
                mess = tMess[iMess];
                if (mess.length() > nmCarMessAff)
                    mess = mess.substring(0, nmCarMessAff - 3) + "...";
                tBoutonMess[iMess].setText(mess);
                tBoutonMess[iMess].setTextSize(TypedValue.COMPLEX_UNIT_PX, hTextMess);
                tBoutonMess[iMess].setPadding(wPadMess, hPadMess, wPadMess, hPadMess);
                tBoutonMess[iMess].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                tBoutonMess[iMess].setOnClickListener(this);
                messages.addView(tBoutonMess[iMess], paramBoutonMess);
            }
            tOrdreMess = new int[nbMess];
            tMessMess = new String[nbMess];
            for (iMess = 0; iMess < nbMess; iMess++) {
                tOrdreMess[iMess] = iMess;
                tMessMess[iMess] = tMess[iMess];
            }
        }

        // The cursor is hidden and the timer keeps closing the soft keyboard, since tapping
        // texte_mess leaves the screen instead of editing.
        texte_mess.setCursorVisible(false);
        timerSupprClavierVirtuel.start();

        actionDown = false;
        // A touch that gives texte_mess focus acts like a tap on it; focus gained without a
        // preceding touch-down does nothing.
        texte_mess.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
                if (b && actionDown) {
                    toucheTexMess();
                }
            }
        });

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

        // Each local text goes back to the slot given by its order, so the array ends up
        // most-recent-first. Example with three messages after tapping button 2: tOrdreMess is
        // [1,2,0], so the array becomes [m2, m0, m1].
        if (marqPrio)
            for (iMess = 0; iMess < nbMess; iMess++)
                tMessPrio[tOrdreMess[iMess]] = tMessMess[iMess];
        else
            for (iMess = 0; iMess < nbMess; iMess++)
                tMess[tOrdreMess[iMess]] = tMessMess[iMess];

        // Saving here persists the reordering on any exit, including the one started by
        // toucheTexMess.
        MainActivity.sauveMessages();

    } // onPause

    @Override
    protected void onStop() {
        MainActivity.stop();
        super.onStop();
    }

    protected void onDestroy() {
        MainActivity.stop();
        timerSupprClavierVirtuel.cancel();
        for (iMess = 0; iMess < nbMess; iMess++) {
            tBoutonMess[iMess] = null;
            tMessMess[iMess] = null;
        }
        tBoutonMess = null;
        tOrdreMess = null;
        tMessMess = null;
        super.onDestroy();
    }

    /**
     * Records every touch-down before normal dispatch, so the focus listener knows that the focus
     * came from a touch.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            actionDown = true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        actionDown = false;
        if (v == texte_mess) {
            toucheTexMess();
        }

        else if (nbMess > 0) {

            if (v == messZero) {
                nMess = 0;
                // Tapping the same button again while MainActivity.getIndex() is positive stops
                // speech and returns before colors or order change.
                if (nMess == nMessPrec && MainActivity.getIndex() > 0) {
                    MainActivity.stop();
                    return;
                }
                // Volume and rate are reapplied before every speak call.
                MainActivity.setVolumeKali(MainActivity.volumeKali);
                MainActivity.setDebitKali(MainActivity.debitKali);
                MainActivity.speak(tMessMess[0]);
                texte_mess.setText(tMessMess[0]);
                // The spoken message's button turns navy and every other button black.
                messZero.setTextColor(Color.rgb(0, 0, 128));
                for (iMess = 1; iMess < nbMess; iMess++)
                    tBoutonMess[iMess].setTextColor(Color.rgb(0, 0, 0));
            } else {
                messZero.setTextColor(Color.rgb(0, 0, 0));
                for (iMess = 1; iMess < nbMess; iMess++) {
                    if (v == tBoutonMess[iMess]) {
                        nMess = iMess;
                        // break leaves the loop, so the ordering update below still runs; it
                        // changes nothing because this button already has order 0.
                        if (nMess == nMessPrec && MainActivity.getIndex() > 0) {
                            MainActivity.stop();
                            break;
                        }
                        MainActivity.setVolumeKali(MainActivity.volumeKali);
                        MainActivity.setDebitKali(MainActivity.debitKali);
                        MainActivity.speak(tMessMess[iMess]);
                        texte_mess.setText(tMessMess[iMess]);
                        tBoutonMess[iMess].setTextColor(Color.rgb(0, 0, 128));
                    }
                    else
                        tBoutonMess[iMess].setTextColor(Color.rgb(0, 0, 0));
                }
            }

            // mise à jour des dernier-dernier
            if (nMess >= 0) {
                // Move-to-front: entries ordered before the tapped one move back one place, and
                // the tapped one takes position 0. With orders [0,1,2] and a tap on button 2,
                // ordrePrec is 2, the entries below it become 1 and 2, and the result is [1,2,0].
                nMessPrec = nMess; // localement
                int ordrePrec = tOrdreMess[nMess]; // localement
                for (iMess = 0; iMess < nbMess; iMess++)
                    if (tOrdreMess[iMess] < ordrePrec)
                        tOrdreMess[iMess]++;
                tOrdreMess[nMess] = 0;
            }
        }

    } // onClick

    /**
     * Hands the last tapped message to MainActivity.texTexte and drops it: its text is nulled and
     * the orders rotate so that it takes slot nbMess-1 while the others move up one. Continuing
     * the example, [1,2,0] becomes [0,1,2], onPause writes m0, m1 and null, and the decremented
     * MainActivity count leaves the null past the end. Without a prior tap, only finish runs.
     */
    public void toucheTexMess() {
        MainActivity.stop();
        if (nMess >= 0 && nbMess > 0) {
            MainActivity.texTexte = tMessMess[nMess];
            tMessMess[nMess] = null;
            for (iMess = 0; iMess < nbMess; iMess++) {
                if (tOrdreMess[iMess] > 0)
                    tOrdreMess[iMess]--;
                else
                    tOrdreMess[iMess] = nbMess - 1;
            }
            if (marqPrio) MainActivity.nbMessPrio--;
            else MainActivity.nbMess--;
        }
        finish();
    }

    // timer pour fermer le clavier virtuel
    CountDownTimer timerSupprClavierVirtuel = new CountDownTimer(2000, 100) {

        // Runs about every 100 ms for 2 s, closing again any keyboard opened when texte_mess gains
        // focus.
        public void onTick(long millisUntilFinished) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(texte_mess.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }

        public void onFinish() {

        }
    };

}
