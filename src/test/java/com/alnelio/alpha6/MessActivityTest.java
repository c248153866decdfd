/*
 * Opens MessActivity the way the messages key does. ouvreMessages stores the texts as tMess
 * entries, starts MainActivity, presses bouton_mess and builds the started screen from its intent.
 * The tests read the buttons in the messages container and the texte_mess view. Changes to the
 * order are read back from the preferences after the screen is paused.
 */
package com.alnelio.alpha6;

import static com.alnelio.alpha6.MainActivity.getIndex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MessActivityTest extends EcranTest {

    /**
     * Long enough that its button is cut to nmCarMessAff − 3 characters followed by three dots.
     */
    private static final String LONG = "un message bien trop long pour tenir en entier sur un bouton de la liste";

    /** Starts the app with these messages stored, and opens them with the messages key. */
    private ActivityController<MessActivity> ouvreMessages(String... textes) {
        SharedPreferences.Editor editor = prefs().edit().putInt("nbMess", textes.length);
        for (int i = 0; i < textes.length; i++) {
            editor.putString("tMess" + i, textes[i]);
        }
        editor.commit();
        demarre();
        tape(R.id.bouton_mess);
        return suivante(MessActivity.class);
    }

    private String bouton(MessActivity ecran, int i) {
        return ((Button) ecran.messages.getChildAt(i)).getText().toString();
    }

    @Test
    public void laToucheMessOuvreLesMessagesOuLesPrioritaires() {
        // The priority list is stored before ouvreMessages runs, so it is already in place for the
        // later start with circ and mess.
        prefs().edit().putInt("nbMessPrio", 1).putString("tMessPrio0", "au secours").commit();
        assertEquals("bonjour", bouton(ouvreMessages("bonjour").get(), 0));
        demarre();
        tape(R.id.bouton_circ, R.id.bouton_mess);
        assertEquals("au secours", bouton(suivante(MessActivity.class).get(), 0));
    }

    @Test
    public void chaqueMessageEstUnBoutonLesLongsCoupes() {
        MessActivity ecran = ouvreMessages("un", LONG, "trois").get();
        assertEquals(3, ecran.messages.getChildCount());
        assertEquals("un", bouton(ecran, 0));
        // For example, if nmCarMessAff were 20, the button would show the first 17 characters and
        // then "...".
        assertEquals(LONG.substring(0, ecran.nmCarMessAff - 3) + "...", bouton(ecran, 1));
        assertEquals("trois", bouton(ecran, 2));
    }

    @Test
    public void uneListeVideLeDitDansLaLangueDeLaVoix() {
        // An empty list shows a single button holding the aucunMess text. With voix 4 and the
        // priority list, the text is expected to come from noPrioMess.
        assertEquals(appli.getString(R.string.aucunMess), bouton(ouvreMessages().get(), 0));
        prefs().edit().putInt("voix", 4).commit();
        demarre();
        tape(R.id.bouton_circ, R.id.bouton_mess);
        assertEquals(appli.getString(R.string.noPrioMess), bouton(suivante(MessActivity.class).get(), 0));
    }

    @Test
    public void unMessageToucheEstDitEtPasseEnTete() {
        ActivityController<MessActivity> controleur = ouvreMessages("un", "deux", "trois");
        MessActivity ecran = controleur.get();
        // Touching a message shows it in texte_mess and speaks it. Touching the same one again
        // stops the speech.
        ecran.messages.getChildAt(2).performClick();
        assertEquals("trois", ecran.texte_mess.getText().toString());
        assertTrue(getIndex() > 0);
        ecran.messages.getChildAt(2).performClick();
        assertEquals(0, getIndex());
        // After the pause, the touched message comes first and the others keep their order.
        controleur.pause();
        assertEquals("trois", prefs().getString("tMess0", null));
        assertEquals("un", prefs().getString("tMess1", null));
        assertEquals("deux", prefs().getString("tMess2", null));
    }

    @Test
    public void toucherLeTexteRenvoieLeMessageAuClavier() {
        ActivityController<MessActivity> controleur = ouvreMessages("un", "deux", "trois");
        MessActivity ecran = controleur.get();
        ecran.messages.getChildAt(1).performClick();
        // Touching the shown text closes the screen and removes that message from the list.
        ecran.texte_mess.performClick();
        assertTrue(ecran.isFinishing());
        controleur.pause();
        assertEquals(2, prefs().getInt("nbMess", -1));
        assertEquals("un", prefs().getString("tMess0", null));
        assertEquals("trois", prefs().getString("tMess1", null));
        // Resuming MainActivity's own controller brings the keyboard back with deux as its text.
        lanceur.restart().resume();
        assertEquals("deux", texte());
    }
}
