/*
 * Drives MainActivity through EcranTest's helpers. Each test seeds the "MainActivity" preferences
 * or the kali-data files, starts the screen with demarre, presses keys with tape or ecrit, and
 * then checks the edited text, the stored preferences, MainActivity's static fields and getIndex.
 * The tests read a getIndex above zero as speech still queued in the engine, and zero as silence.
 * MainActivity's statics stay set from one launch to the next in the same process, so several
 * tests call demarre again to see the settings reloaded from preferences. Copied files are read
 * back with lit and donnees and compared with the bundled assets.
 */
package com.alnelio.alpha6;

import static com.alnelio.alpha6.MainActivity.getHauteurKali;
import static com.alnelio.alpha6.MainActivity.getIndex;
import static com.alnelio.alpha6.MainActivity.getLangueKali;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MainActivityTest extends EcranTest {

    /**
     * Each entry must be refused by the parler key. uneLicenceMalFormeeNEcritRien goes through
     * them in order and checks that Kalinux.ini keeps its earlier content.
     */
    private static final String[] LICENCES_MAL_FORMEES = {
            "n!k?,s,szp",               // too short
            "n!k?,a,szpftbdmn",         // a letter outside the code
            "n!k?,s,szpf,bdmn",         // a comma inside the serial
            "n!k?,sssssss,szpftbdmn",   // a counter over 6
    };

    @Test
    public void demarreAvecSesTouchesEtLesDonnees() throws Exception {
        demarre();
        assertFalse(main.isFinishing());
        // The keys are counted as the ImageButton children of bouton_eff's parent, so only the
        // direct children of that one layout are counted.
        ViewGroup ecran = (ViewGroup) main.findViewById(R.id.bouton_eff).getParent();
        int touches = 0;
        for (int i = 0; i < ecran.getChildCount(); i++) {
            if (ecran.getChildAt(i) instanceof ImageButton) {
                touches++;
                // Every key's height must equal the static hTou that MainActivity sets when it
                // starts.
                assertEquals(MainActivity.hTou, ecran.getChildAt(i).getLayoutParams().height);
            }
        }
        // This is the exact number of keys in that layout, so adding or removing a key there
        // changes it.
        assertEquals(60, touches);
        assertTrue(MainActivity.hTou > 0);
        // demarre grants storage before the start, so a first start copies version.txt and
        // Kalinux.ini from the assets into kali-data under external storage.
        assertEquals(asset("version.txt"), lit(donnees("version.txt")));
        assertEquals(asset("Kalinux.ini"), lit(donnees("Kalinux.ini")));
    }

    @Test
    public void copieLesDonneesQuandLaVersionDiffere() throws Exception {
        File ini = donnees("Kalinux.ini");
        // mkdirs returns true only if it created the folder, so this also shows that kali-data is
        // absent at the start of the test.
        assertTrue(ini.getParentFile().mkdirs());
        // The stored version equals the asset's, so this start must leave the local Kalinux.ini
        // alone, and "ancien" survives.
        Files.write(donnees("version.txt").toPath(), asset("version.txt").getBytes(StandardCharsets.UTF_8));
        Files.write(ini.toPath(), "ancien".getBytes(StandardCharsets.UTF_8));
        demarre();
        assertEquals("ancien", lit(ini));

        // Any version text that differs from the asset's, here "0\n", makes the next start
        // overwrite Kalinux.ini with the asset.
        Files.write(donnees("version.txt").toPath(), "0\n".getBytes(StandardCharsets.UTF_8));
        demarre();
        assertEquals(asset("Kalinux.ini"), lit(ini));
    }

    @Test
    public void laReponseALaPermissionFermeOuDemarreLEcran() throws Exception {
        // lance starts the screen without granting the permission, so nothing is copied yet.
        lance();
        assertFalse(main.isFinishing());
        assertFalse(donnees("version.txt").exists());
        // The screen is paused first, as Android does while its permission dialog is in front.
        lanceur.pause();
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial closes the screen.
        assertTrue(main.isFinishing());

        lance();
        lanceur.pause();
        // The shadow application is granted the permission as well, so the system's state matches
        // the result passed in.
        shadowOf(appli).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Running the main looper lets any work queued by the grant finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // main is read from the controller again, so the checks use the activity the controller
        // now holds.
        main = lanceur.get();
        assertFalse(main.isFinishing());
        assertEquals(asset("version.txt"), lit(donnees("version.txt")));
        // Typing a key after a late grant shows that the keys work and that echo no longer blocks
        // them.
        ecrit("a");
        assertEquals("a", texte());
    }

    @Test
    public void restaureLesReglages() {
        // The test stores voix 3 with voixFr 1. It expects nVoixFr to be 3, nVoixEn its default 5
        // and the language 1, while hauteur 9 and the draft are restored as stored.
        prefs().edit().putInt("voix", 3).putInt("voixFr", 1).putInt("hauteur", 9)
                .putString("message", "brouillon").commit();
        demarre();
        assertEquals(3, MainActivity.nVoixFr);
        assertEquals(5, MainActivity.nVoixEn);
        assertEquals(1, getLangueKali());
        assertEquals(9, getHauteurKali());
        assertEquals("brouillon", texte());

        // Changing only voix, to 4, switches to language 2. nVoixEn takes the 4, and nVoixFr keeps
        // the 1 read from voixFr.
        prefs().edit().putInt("voix", 4).commit();
        demarre();
        assertEquals(4, MainActivity.nVoixEn);
        assertEquals(1, MainActivity.nVoixFr);
        assertEquals(2, getLangueKali());
    }

    @Test
    public void lesTouchesEcriventAuCurseurEtFontEcho() throws Exception {
        demarre();
        tape(R.id.bouton_a, R.id.bouton_b);
        // Every key press is echoed aloud, so speech is queued right after typing.
        assertTrue(getIndex() > 0);
        // With the cursor at 1, between a and b, the z goes in there and the cursor moves past it
        // to 2.
        main.texte.setSelection(1);
        tape(R.id.bouton_z);
        assertEquals("azb", texte());
        assertEquals(2, main.texte.getSelectionStart());
    }

    @Test
    public void auDelaDe500CaracteresRienNEstEcrit() {
        // echo 0 turns off the key echo, so any queued speech can only come from the overflow
        // warning.
        prefs().edit().putInt("echo", 0).commit();
        demarre();
        // 499 characters leave room for one more. The 500th is written and the 501st is refused.
        main.texte.setText("a".repeat(499));
        main.texte.setSelection(499);
        tape(R.id.bouton_b);
        assertEquals(500, texte().length());
        assertEquals(0, getIndex());   // echo 0 mutes
        tape(R.id.bouton_c);
        assertEquals(500, texte().length());
        assertTrue(getIndex() > 0);    // "message trop long !"
    }

    @Test
    public void majusculesVerrouEtAccents() {
        demarre();
        // The first maj press is spoken. The expected text shows that maj capitalises only the
        // next letter, so the second a stays lowercase.
        tape(R.id.bouton_maj);
        assertTrue(getIndex() > 0);
        tape(R.id.bouton_a, R.id.bouton_a);
        // In the expected text, maj followed by trema keeps capitals on for both b and c.
        tape(R.id.bouton_maj, R.id.bouton_trema, R.id.bouton_b, R.id.bouton_c);
        // After circ, the d comes out plain and lowercase, while circ and trema give ê and ü on e
        // and u.
        tape(R.id.bouton_circ, R.id.bouton_d);
        tape(R.id.bouton_circ, R.id.bouton_e, R.id.bouton_trema, R.id.bouton_u);
        assertEquals("AaBCdêü", texte());
    }

    @Test
    public void unSeparateurDitLeMotTape() throws Exception {
        demarre();
        ecrit("abcdefghijklmno");
        // Timing starts only after the letters are typed, so it measures the space's wait alone.
        // The 900 ms bound leaves a margin under the one second.
        long debut = System.nanoTime();
        tape(R.id.bouton_esp);
        // the word's 15 characters last a second at rate 5, and the space waits for its end
        assertTrue(System.nanoTime() - debut >= 900_000_000L);
        assertEquals("abcdefghijklmno ", texte());
    }

    @Test
    public void effacerEtRetourArriere() {
        demarre();
        main.texte.setText("abc");
        // With the cursor after b, arr removes the character before the cursor, and the cursor
        // steps back to 1.
        main.texte.setSelection(2);
        tape(R.id.bouton_arr);
        assertEquals("ac", texte());
        assertEquals(1, main.texte.getSelectionStart());
        assertTrue(getIndex() > 0);
        // eff empties the whole text wherever the cursor is.
        tape(R.id.bouton_eff);
        assertEquals("", texte());
    }

    @Test
    public void parlerDitLeTexteEtLArreteSiOnRappuie() throws Exception {
        demarre();
        ecrit("bonjour");
        // attend lets the echo of the typed letters finish, so the next getIndex check sees only
        // what parler queued.
        attend();
        tape(R.id.bouton_parler);
        assertTrue(getIndex() > 0);
        // A second parler press stops the speech at once. getIndex drops to 0, and the text is
        // left as it was.
        tape(R.id.bouton_parler);
        assertEquals(0, getIndex());
        assertEquals("bonjour", texte());
    }

    @Test
    public void csariazRemetLesReglagesAZero() {
        // Every setting and both message lists are moved away from their defaults, so the reset
        // shows on each key.
        prefs().edit().putInt("volume", 3).putInt("debit", 9).putInt("hauteur", 2).putInt("voix", 4)
                .putInt("echo", 2).putInt("aide", 1).putInt("nbMess", 1).putString("tMess0", "x")
                .putInt("nbMessPrio", 1).putString("tMessPrio0", "y").commit();
        demarre();
        // When the text is the word csariaz, parler resets the settings instead of reading the
        // text aloud. It stores volume 10, debit 5, hauteur 6, voix 3, echo 6 and aide 6, empties
        // both lists and clears the text.
        main.texte.setText("csariaz");
        tape(R.id.bouton_parler);
        SharedPreferences p = prefs();
        assertEquals(10, p.getInt("volume", -1));
        assertEquals(5, p.getInt("debit", -1));
        assertEquals(6, p.getInt("hauteur", -1));
        assertEquals(3, p.getInt("voix", -1));
        assertEquals(6, p.getInt("echo", -1));
        assertEquals(6, p.getInt("aide", -1));
        assertEquals(0, p.getInt("nbMess", -1));
        assertEquals(0, p.getInt("nbMessPrio", -1));
        assertEquals(6, getHauteurKali());
        assertEquals(1, getLangueKali());
        assertEquals("", texte());
        assertTrue(getIndex() > 0);
    }

    @Test
    public void laLicenceEstEnregistree() throws Exception {
        demarre();
        // A well-formed licence sent with parler is written into Kalinux.ini under its [no serie]
        // section, and the [reglages] section stays in the file.
        main.texte.setText("n!k?,sv,szpftbdmn");
        tape(R.id.bouton_parler);
        String ini = lit(donnees("Kalinux.ini"));
        assertTrue(ini.contains("[no serie]\n12\n134056789\n"));
        assertTrue(ini.contains("[reglages]\n"));
    }

    @Test
    public void uneLicenceMalFormeeNEcritRien() throws Exception {
        demarre();
        String avant = lit(donnees("Kalinux.ini"));
        for (String licence : LICENCES_MAL_FORMEES) {
            main.texte.setText(licence);
            tape(R.id.bouton_parler);
            // Each refused licence is announced, so speech is queued, and Kalinux.ini stays
            // exactly as it was.
            assertTrue(licence, getIndex() > 0);
            assertEquals(licence, avant, lit(donnees("Kalinux.ini")));
            // The second press stops that announcement, so the next licence starts with nothing
            // pending.
            tape(R.id.bouton_parler);
        }
    }

    @Test
    public void leDebitChangeEtEstGarde() {
        demarre();
        // The rate starts at 5. One pvite gives 6 and two mvite then give 4, and each change is
        // stored at once.
        tape(R.id.bouton_pvite);
        assertEquals(6, prefs().getInt("debit", -1));
        tape(R.id.bouton_mvite, R.id.bouton_mvite);
        assertEquals(4, prefs().getInt("debit", -1));
        assertTrue(getIndex() > 0);
    }

    @Test
    public void volumeEtHauteur() {
        demarre();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The media volume is fixed at 7 so the test can see when a key raises it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The app's volume starts at 10, so one pfort stores 11.
        tape(R.id.bouton_pfort);
        assertEquals(11, prefs().getInt("volume", -1));
        // Pressing maj before pfort raises the pitch from 6 to 7 instead of the volume, and stores
        // it under hauteur.
        tape(R.id.bouton_maj, R.id.bouton_pfort);
        assertEquals(7, prefs().getInt("hauteur", -1));
        assertEquals(7, getHauteurKali());
        // Of these two presses, one takes the stored volume to 12. The other shows only as media
        // volume 8.
        tape(R.id.bouton_pfort, R.id.bouton_pfort);
        // from 12 up, the device's media volume is raised first
        assertEquals(12, prefs().getInt("volume", -1));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void debitVolumeEtHauteurRestentDansLeursBornes() {
        demarre();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The media volume is already at its maximum, and the test expects pfort to keep raising
        // the stored volume up to its cap.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The key counts overshoot on purpose to show the bounds. The rate goes 5 + 7 and stops at
        // 10, then 10 − 12 and stops at 0.
        tapeN(7, R.id.bouton_pvite);
        assertEquals(10, prefs().getInt("debit", -1));
        tapeN(12, R.id.bouton_mvite);
        assertEquals(0, prefs().getInt("debit", -1));
        // The volume stops at 15 and at 0. The pitch, raised with maj, stops at 15 and at 0 too,
        // and its floor is also stored.
        tapeN(7, R.id.bouton_pfort);
        assertEquals(15, prefs().getInt("volume", -1));
        tapeN(17, R.id.bouton_mfort);
        assertEquals(0, prefs().getInt("volume", -1));
        tapeN(11, R.id.bouton_maj, R.id.bouton_pfort);
        assertEquals(15, getHauteurKali());
        tapeN(17, R.id.bouton_maj, R.id.bouton_mfort);
        assertEquals(0, getHauteurKali());
        assertEquals(0, prefs().getInt("hauteur", -1));
    }

    @Test
    public void memoriseLeTexteEnTeteDesMessages() {
        demarre();
        main.texte.setText("bonjour");
        tape(R.id.bouton_mem);
        assertEquals(1, prefs().getInt("nbMess", -1));
        assertEquals("bonjour", prefs().getString("tMess0", null));
        assertTrue(getIndex() > 0);
        main.texte.setText("urgent");
        // circ before mem stores the text in the priority list instead, so nbMess stays at 1.
        tape(R.id.bouton_circ, R.id.bouton_mem);
        assertEquals(1, prefs().getInt("nbMessPrio", -1));
        assertEquals("urgent", prefs().getString("tMessPrio0", null));
        assertEquals(1, prefs().getInt("nbMess", -1));
    }

    @Test
    public void lesListesGardent200Et10MessagesEtPasDeTexteVide() {
        // Both lists start full, with 200 normal and 10 priority messages, to test the caps.
        SharedPreferences.Editor editor = prefs().edit().putInt("nbMess", 200).putInt("nbMessPrio", 10);
        for (int i = 0; i < 200; i++) {
            editor.putString("tMess" + i, "m" + i);
        }
        for (int i = 0; i < 10; i++) {
            editor.putString("tMessPrio" + i, "p" + i);
        }
        editor.commit();
        demarre();
        main.texte.setText("neuf");
        // The new text goes in at index 0, and the others move down one while the last is dropped.
        // So tMess199 now holds m198 and tMessPrio9 holds p8.
        tape(R.id.bouton_mem, R.id.bouton_circ, R.id.bouton_mem);
        SharedPreferences p = prefs();
        assertEquals(200, p.getInt("nbMess", -1));
        assertEquals("neuf", p.getString("tMess0", null));
        assertEquals("m198", p.getString("tMess199", null));
        assertEquals(10, p.getInt("nbMessPrio", -1));
        assertEquals("neuf", p.getString("tMessPrio0", null));
        assertEquals("p8", p.getString("tMessPrio9", null));

        // A text made only of spaces is not stored. tMess0 and tMess1 still hold neuf and m0.
        main.texte.setText("  ");
        tape(R.id.bouton_mem);
        assertEquals("neuf", prefs().getString("tMess0", null));
        assertEquals("m0", prefs().getString("tMess1", null));
    }

    @Test
    public void abreviationsAnnonceesEnDeveloppement() {
        demarre();
        // abr only queues speech and writes nothing into the text.
        tape(R.id.bouton_abr);
        assertTrue(getIndex() > 0);
        assertEquals("", texte());
    }

    @Test
    public void leBrouillonEstGardeAuDemarrageSuivant() {
        demarre();
        main.texte.setText("brouillon");
        // Pausing alone saves the draft under message.
        lanceur.pause();
        assertEquals("brouillon", prefs().getString("message", null));
        lanceur.stop().destroy();
        // texTexte is cleared as in a new process, so the restored text can come only from the
        // preferences.
        MainActivity.texTexte = "";
        demarre();
        assertEquals("brouillon", texte());
    }

    /**
     * Repeats the whole key sequence. For example, tapeN(3, maj, pfort) presses maj and then
     * pfort, three times over.
     */
    private void tapeN(int fois, int... touches) {
        for (int i = 0; i < fois; i++) {
            tape(touches);
        }
    }

    /**
     * Reads a bundled asset as UTF-8 text, to compare it with the copies in kali-data.
     */
    private String asset(String nom) throws IOException {
        try (InputStream in = appli.getAssets().open(nom)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
