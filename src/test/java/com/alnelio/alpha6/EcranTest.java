package com.alnelio.alpha6;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as its users do: MainActivity from the launcher, the storage permission granted
 * first, and the other screens through the intents its keys send. Every test runs in this one
 * Robolectric configuration, since the engine's libraries bind to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EcranTest {

    final Application appli = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> lanceur;
    MainActivity main;

    @Before
    public void nouveauProcessus() {
        // a new process starts with no text handed between the screens
        MainActivity.texTexte = "";
    }

    /** MainActivity's own preferences, where a previous use leaves its settings. */
    SharedPreferences prefs() {
        return appli.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    MainActivity demarre() {
        shadowOf(appli).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return lance();
    }

    MainActivity lance() {
        Intent intent = appli.getPackageManager().getLaunchIntentForPackage(appli.getPackageName());
        lanceur = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main = lanceur.get();
    }

    void tape(int... touches) {
        for (int touche : touches) {
            main.findViewById(touche).performClick();
        }
    }

    /** Types the text on the keys named bouton_ and the character. */
    void ecrit(String texte) throws ReflectiveOperationException {
        for (char c : texte.toCharArray()) {
            tape(R.id.class.getField("bouton_" + c).getInt(null));
        }
    }

    /** Waits until the engine has said all that it was given. */
    static void attend() throws InterruptedException {
        while (MainActivity.getIndex() > 0) {
            Thread.sleep(5);
        }
    }

    String texte() {
        return main.texte.getText().toString();
    }

    /** The activity that MainActivity started, opened as Android opens it. */
    <T extends Activity> ActivityController<T> suivante(Class<T> classe) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        lanceur.pause().stop();
        return Robolectric.buildActivity(classe, intent).setup();
    }

    static File donnees(String nom) {
        return new File(Environment.getExternalStorageDirectory(), "kali-data/" + nom);
    }

    static String lit(File fichier) throws IOException {
        return new String(Files.readAllBytes(fichier.toPath()), StandardCharsets.UTF_8);
    }
}
