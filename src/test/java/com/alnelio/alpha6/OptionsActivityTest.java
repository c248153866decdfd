/*
 * Opens OptionsActivity by pressing maj and then mem, and works its three spinners for voice, echo
 * and help. choisit sets the positions and then runs the main looper so the spinners' queued
 * selection callbacks run before a button is clicked. valider stores the choices in the
 * preferences and in MainActivity's statics. annuler leaves both unchanged.
 */
package com.alnelio.alpha6;

import static com.alnelio.alpha6.MainActivity.getLangueKali;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

public class OptionsActivityTest extends EcranTest {

    private OptionsActivity ouvre() {
        tape(R.id.bouton_maj, R.id.bouton_mem);
        return suivante(OptionsActivity.class).get();
    }

    private void choisit(OptionsActivity ecran, int voix, int echo, int aide) {
        ecran.valVoix.setSelection(voix);
        ecran.valEcho.setSelection(echo);
        ecran.valAide.setSelection(aide);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void majPuisMemOuvreLesOptions() {
        // Each spinner opens at the stored value's position, here voix 5, echo 2 and aide 9.
        prefs().edit().putInt("voix", 5).putInt("echo", 2).putInt("aide", 9).commit();
        demarre();
        OptionsActivity ecran = ouvre();
        assertEquals(5, ecran.valVoix.getSelectedItemPosition());
        assertEquals(2, ecran.valEcho.getSelectedItemPosition());
        assertEquals(9, ecran.valAide.getSelectedItemPosition());
    }

    @Test
    public void validerAppliqueEtGardeAnnulerNeChangeRien() {
        demarre();
        OptionsActivity ecran = ouvre();
        choisit(ecran, 4, 0, 2);
        ecran.boutonValider.performClick();
        assertTrue(ecran.isFinishing());
        assertEquals(2, getLangueKali());
        assertEquals(4, prefs().getInt("voix", -1));
        assertEquals(4, prefs().getInt("voixEn", -1));
        assertEquals(0, prefs().getInt("echo", -1));
        assertEquals(2, prefs().getInt("aide", -1));

        demarre();
        ecran = ouvre();
        // After other values are chosen, annuler leaves voix 4, echo 0 and language 2 from the
        // earlier valider.
        choisit(ecran, 1, 10, 10);
        ecran.boutonAnnuler.performClick();
        assertTrue(ecran.isFinishing());
        assertEquals(4, MainActivity.nVoix);
        assertEquals(0, MainActivity.nEcho);
        assertEquals(2, getLangueKali());
    }

    @Test
    public void laVoixAutomatiqueGardeLaVoixDeChaqueLangue() {
        // The stored settings give French voice 3. Choosing position 0 stores voix 0, saves that 3
        // as voixFr and writes the default 5 as voixEn.
        prefs().edit().putInt("voix", 3).putInt("voixFr", 1).commit();
        demarre();
        OptionsActivity ecran = ouvre();
        choisit(ecran, 0, 6, 6);
        ecran.boutonValider.performClick();
        assertEquals(0, prefs().getInt("voix", -1));
        assertEquals(3, prefs().getInt("voixFr", -1));
        assertEquals(5, prefs().getInt("voixEn", -1));
    }
}
