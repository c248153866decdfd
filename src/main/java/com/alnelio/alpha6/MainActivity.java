/*
 * A full-screen on-screen keyboard types into a single text field and drives a native speech
 * engine through static native methods. Each key press updates the field and the word being typed,
 * changes a speech setting, or speaks the key, the finished word or the whole text. onCreate first
 * sizes every key from the screen resolution. Once write access to external storage is held, it
 * copies the bundled asset files to the data folder when their version line does not match, starts
 * the engine, and restores voice, volume, rate, pitch, saved messages and the last text from the
 * activity's preferences. onClick does nothing until that sequence sets marqInitK. Settings, the
 * two message tables and the typed text live in static fields and are persisted through one shared
 * SharedPreferences.Editor, while a countdown timer keeps the system soft keyboard hidden.
 */
package com.alnelio.alpha6;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The class listens to its own keys: every button except the three half-width fillers, plus the
 * text field, registers this activity as its click listener, so onClick tells them apart by
 * comparing the clicked view with each field.
 */
public class MainActivity extends Activity implements View.OnClickListener
{
    //Initialisation des bibliothèques liées au composant de synthèse KALI
    static {
        // The libraries load when the class is initialised, which happens before onCreate can call
        // any native method below; if one is missing, loadLibrary throws UnsatisfiedLinkError here
        // and the activity cannot start.
        System.loadLibrary("KGlobal");
        System.loadLibrary("KParle");
        System.loadLibrary("KTrans");
        System.loadLibrary("KAnalyse");
        System.loadLibrary("Kali");
        System.loadLibrary("talk2meKali");
    }

    //Index de la langue par défaut : 1 = français, 2 = anglais
    public static final short LANGUE_DEFAUT = 1;

    //Index de la voix par défaut
    public static final short VOIX_DEFAUT = 3;

    /**
     * These defaults are the fallbacks for the preference reads in onCreate and the values
     * restored by the reset text in the speak key. The trailing comments give the ranges the
     * speed, volume and pitch keys keep to.
     */
    public static final short VOL_DEFAUT = 10;    //  0-15

    public static final short DEBIT_DEFAUT = 5;     //   0-10

    public static final short HAU_DEFAUT = 6;     //   0-15

    /**
     * AIDE_DEFAUT and ECHO_DEFAUT are not volumes themselves: echo and aideSonore add them to
     * volumeKali and subtract 10, so the default 6 with the default volume 10 gives a spoken
     * volume of 10 + 6 - 10 = 6.
     */
    public static final short AIDE_DEFAUT = 6;

    public static final short ECHO_DEFAUT = 6;

    /**
     * These are the bounds the rate, volume and pitch keys in onClick check before they step a
     * value up or down.
     */
    public final short VOL_MIN = 0;
    public final short VOL_MAX = 15;
    public final short DEBIT_MIN = 0;
    public final short DEBIT_MAX = 10;
    public final short HAU_MIN = 0;
    public final short HAU_MAX = 15;

    //Nombre de messages en mémoire
    public static final short NM_MESS = 200;

    //Nombre de messages prioritaires en mémoire
    public static final short NM_MESS_PRIO = 10;

    //Nombre de caractères par message
    public static final short NM_CAR_MESS = 500;

    //taille des marges des touches virtuelles
    public static int wMargeTou;
    /**
     * onCreate sets the vertical gap equal to wMargeTou, so every key has the same margin on all
     * sides.
     */
    public static int hMargeTou;

    //marge liée à la largeur
    public final double coefWMarge = 0.04;

    //rapport taille (hauteur/largeur) des touches virtuelles
    public final double rapportHWTou = 0.8380952380952381;

    //dimensions de l'écran
    public static int largeurEcranPx;
    /**
     * onCreate fills these in. On API 17 and later they come from the configuration's dp size
     * times density; before that, they come from getRawWidth/getRawHeight through reflection. If
     * reflection fails, they keep their previous value, which is 0 on the first start, and every
     * key size derived from them becomes 0.
     */
    public static int hauteurEcranPx;

    //facteur d'échelle
    static double density = 1.0;

    //code de la requête de permission d'écriture sur le stockage externe
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    public static final int H_MIN_TOUCHE_MESS = 30;

    //dossier des données KALI sur le stockage externe
    public static final String KALI_DATA_PATH = "/kali-data/";

    //taille des touches virtuelles pour les messages
    public static int wTou; //largeur
    /**
     * After the aspect check in onCreate, one side of a key is cut so that hTou is about wTou ×
     * rapportHWTou (about 0.838).
     */
    public static int hTou; //hauteur

    //cotés des touches à demi-largeur
    public static int wDemi;

    //taille touches maj
    public static int wMaj;

    //taille bouton espace
    public static int wEsp;

    //marges des textes EditText
    public static int wPadTexte;
    /**
     * wPadTexte is width × coefWMarge / 2, so 2% of the screen width, and hPadTexte is half of
     * that.
     */
    public static int hPadTexte;

    //rapport taille du texte/hauteur de touche
    public static final float RAPPORT_TEXTE_TOUCHE_H = 0.58f;
    //rapport taille du texte affiché/hauteur de touche
    public static final float RAPPORT_TEXTE_AFF_TOUCHE_H = 0.35f;

    //taille des labels
    public static int tailleLabels;
    /**
     * wPad is a third of the label size, for example 27 / 3 = 9 px on a 1080 px wide screen.
     */
    public static int wPad;

    //taille des titres
    public static int tailleTitre;


    //messages (kali)
    CharSequence mess;
    /**
     * mess1 and mess2 are scratch buffers that ecrit and the backspace key reuse to split the text
     * at the cursor: mess1 holds the part before it and mess2 the part after.
     */
    CharSequence mess1;
    /**
     * mess also keeps the last text read from the field, and the word-help checks compare its
     * length with NM_CAR_MESS. It holds the text length from before the current key, because ecrit
     * or echo runs after those checks.
     */
    CharSequence mess2;

    //mot sans espace en cours de frappe (pour l'aide vocale)
    String mot;

    /**
     * texTexte is a static copy of the text, taken in onPause and onStop and before the options or
     * messages screen opens. onResume puts it back when it is non-empty, and because it is static
     * it outlives a recreated activity within the same process.
     */
    public static String texTexte = "";

    //index dans le tableau des messages
    int iMess;

    /**
     * nbMess counts the filled entries of tMess, newest first. The memorise key raises it up to
     * NM_MESS (200), and it is stored under "nbMess".
     */
    public static int nbMess;

    /**
     * nbMessPrio does the same for tMessPrio, capped at NM_MESS_PRIO (10), and is stored under
     * "nbMessPrio".
     */
    public static int nbMessPrio;
    //index du curseur
    short curseur;

    //Activation des majuscules, avec verrouillage
    boolean marqMaj;
    /**
     * marqVerrou is the caps lock. The case is chosen with marqVerrou ^ marqMaj, so a shift press
     * while locked gives lower case for one key.
     */
    boolean marqVerrou;
    /**
     * marqCirc is a pending circumflex: it applies to the next a, e, i, o or u and is cleared
     * after every other key. On the memorise and messages keys it selects the priority table
     * instead.
     */
    boolean marqCirc;
    /**
     * marqTrema is a pending dieresis on the same five vowels. The dieresis key and the circumflex
     * key each clear the other flag, so at most one of the two is set at a time.
     */
    boolean marqTrema;
    /**
     * marqPrio is static and is copied from marqCirc just before the messages screen starts.
     */
    public static boolean marqPrio;
    /**
     * marqInitK is the gate for onClick, onPause and onStop. It only becomes true after the assets
     * are in place and initKali has run.
     */
    boolean marqInitK;

    //autorisation d'écrire sur le stockage externe (carte SD)
    boolean marqAuthEcritSD;

    //intéraction avec kali
    public static short volumeKali; //0 à 15, 10 par défaut
    /**
     * debitKali is the rate the speed keys change and store under "debit". echo speaks 3 steps
     * faster than this value.
     */
    public static short debitKali;  //0 à 10,  5 par défaut
    /**
     * hauteurKali is the pitch. The pitch keys read it back from the engine with getHauteurKali
     * before they change it.
     */
    public static short hauteurKali; //0 à 15,  6 par défaut

    //index de la voix et langue
    public static short nVoix;
    /**
     * nVoix is the selected voice. A positive value fixes both the voice and, through
     * getNLangueVoixKaliStd, the language of all spoken feedback; 0 sends onCreate down the branch
     * that sets one voice per language.
     */
    public static short nLangue;
    public static short nVoixFr;
    /**
     * nVoixFr and nVoixEn are the per-language voices set when nVoix is 0. onCreate reads nVoixEn
     * with the literal default 5, not VOIX_DEFAUT.
     */
    public static short nVoixEn;

    /**
     * nEcho is the key-echo level. 0 makes echo silent except for the too-long warning; any other
     * value is an offset, volume = volumeKali + nEcho - 10.
     */
    public static short nEcho;
    /**
     * nAide is the level of word and setting announcements. 0 makes aideSonore return at once; any
     * other value is used as volumeKali + nAide - 10.
     */
    public static short nAide;

    //sauvegarde des préférences
    public static SharedPreferences.Editor editor;

    //variables pour les fonctions audio
    int volAppareilM;   //volume max de l'appareil
    /**
     * The device's music-stream volume and its maximum are read only when the louder key is
     * pressed at engine volume 12 or more.
     */
    int volAppareil;    //volume de l'appareil en cours

    //boutons de l'interface de la page principale
    ImageButton bouton_eff, bouton_mess, bouton_mem,
            bouton_parler, bouton_demi_eg, bouton_circ,
            bouton_maj, bouton_demi_apost, bouton_arr, bouton_2points, bouton_abr,
            bouton_trema, bouton_mvite, bouton_pvite, bouton_mfort, bouton_pfort,
            bouton_virg, bouton_demi_a, bouton_esp, bouton_point,
            bouton_s, bouton_apost, bouton_eg, bouton_ea,
            bouton_z, bouton_e, bouton_r, bouton_t, bouton_y, bouton_u, bouton_o, bouton_i, bouton_p,
            bouton_a, bouton_q, bouton_moins, bouton_m, bouton_l, bouton_k, bouton_j, bouton_h, bouton_g, bouton_f, bouton_d,
            bouton_w, bouton_x, bouton_c, bouton_v, bouton_b, bouton_n,
            bouton_1, bouton_2, bouton_3, bouton_4, bouton_5, bouton_6,
            bouton_7, bouton_8, bouton_9, bouton_0;

    //le texte de la page principale
    public EditText texte;
    ScrollView scrollText;

    //gestionnaire d'affichage
    DisplayMetrics metrics = null;

    //initialisation des méthodes "native" KALI, pour Java
    public static native void createEngine();

    public static native void createBufferQueueAudioPlayer();

    /**
     * initKali runs only after the data files have been checked or copied to external storage, and
     * only then is the activity unlocked.
     */
    public static native void initKali();

    public static native void setDebitKali(short parametre);

    public static native void setVolumeKali(short parametre);

    public static native void setDiagLangueKali(short parametre);

    public static native void setVoixKali(short parametre);

    /**
     * getLangueKali is called only when nVoix is 0, to choose between French and English feedback.
     */
    public static native short getLangueKali();

    /**
     * getNLangueVoixKaliStd gives the language index of a voice. Callers treat 1 as French and 2
     * as English and speak nothing for any other result.
     */
    public static native short getNLangueVoixKaliStd(short nFic);

    public static native void setLangueKali(short nLangue);

    public static native void setHauteurKali(short parametre);

    public static native short getHauteurKali();

    /**
     * The boolean that speak returns is ignored by every caller in this class.
     */
    public static native boolean speak(String text);

    /**
     * getIndex is treated throughout as a busy test: a positive value means speech is still
     * playing. Callers either stop it or poll it until it drops to 0.
     */
    public static native short getIndex();

    public static native void stop();

    /**
     * onDestroy calls exitKali and then shutdown, in that order.
     */
    public static native void exitKali();

    public static native void shutdown();

    //aucun bouton ne doit être actionnable tant que l'initialisation n'a pas été faite

    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onCreate(Bundle savedInstanceState) {
        // createEngine and createBufferQueueAudioPlayer run on every onCreate, before the
        // permission check. That includes the rerun caused by recreate() after the permission is
        // granted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        createEngine();
        createBufferQueueAudioPlayer();
        // From API 23, write permission must be granted at run time. Below that it is granted at
        // install, so the flag is set at once.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // requestPermissions does not wait for the answer, so onCreate still sizes all the
                // keys before it stops at the permission check further down.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            else {
                marqAuthEcritSD = true;
            }
        } else {
            marqAuthEcritSD = true;
        }

        // résolution d'écran
        metrics = new DisplayMetrics();

        //récupère la résolution exacte via la densité et la configuration
        Display display = this.getWindowManager()
                .getDefaultDisplay();
        // This try only catches NoSuchMethodException from the reflective lookups on older
        // releases. When it fires, the screen size and density keep their earlier values.
        try {
            //techniques de récupération de la résolution de l'affichage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // getRealMetrics fills metrics, but only its density is kept. The pixel size is
                // rebuilt from the configuration's dp size, for example 411 dp × 2.625 = 1078.875,
                // truncated to 1078 px.
                display.getRealMetrics(metrics);
                density = metrics.density;

                Configuration config = getResources().getConfiguration();
                int largeurEcranDp = config.screenWidthDp;
                int hauteurEcranDp = config.screenHeightDp;

                largeurEcranPx = (int) (largeurEcranDp * density);
                hauteurEcranPx = (int) (hauteurEcranDp * density);

            } else {
                // Before API 17 the raw display size is read by looking up getRawHeight and
                // getRawWidth by name and invoking them on the display.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                try {
                    largeurEcranPx = (Integer) mGetRawW.invoke(display);
                    hauteurEcranPx = (Integer) mGetRawH.invoke(display);

                    // In this branch the density comes from the resources rather than from a
                    // metrics read, because the raw sizes are already in pixels.
                    density = getResources().getDisplayMetrics().density;

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        //initialisations des variables
        marqInitK = false;
        // The modifier flags are reset so that a recreated activity starts with no shift, lock or
        // accent pending. marqInitK stays false until the engine is ready.
        marqMaj = false;
        marqVerrou = false;
        marqCirc = false;
        marqTrema = false;
        marqPrio = false;

        //calcul des dimensions des différents éléments graphiques

        //dimensions en pixels d'une touche du clavier virtuel
        //marge horizontale
        wPadTexte = (int) (largeurEcranPx * coefWMarge / 2.0);
        // For example, a 1080 px wide screen gives wPadTexte = (int)(1080 × 0.04 / 2) = 21 and
        // hPadTexte = 10.
        hPadTexte = wPadTexte / 2;

        //wTou+wMargeTou= 1 / 12 de largeurEcran
        // c'est à dire 12 touches par ligne, sans compter les marges
        wMargeTou = (int) (largeurEcranPx / (12. + coefWMarge) * coefWMarge);

        // Worked example on a 1080 px wide screen: 1080 / 12.04 = 89.70 px per key slot, and the
        // margin is (int)(89.70 × 0.04) = 3 px both ways.
        hMargeTou = wMargeTou;
        // Twelve slots fill the width: wTou = 89 - 3 = 86 px.
        wTou = (int) (largeurEcranPx / (12. + coefWMarge)) - wMargeTou;
        // The height is split into 8 rows: on a 1920 px screen, (int)(1920 / 8.04) = 238, minus 3
        // gives 235 px.
        hTou = (int) (hauteurEcranPx / (8. + coefWMarge)) - hMargeTou;

        // The ratio test keeps keys from stretching. In portrait, 86 × 0.838 = 72.07, so 235 > 72
        // and hTou becomes 72. In landscape (1920 × 1080), wTou = 153 and hTou = 128, and 153 ×
        // 0.838 = 128.2 truncates to 128, which is not greater than 128.
        if (hTou > (int) (wTou * rapportHWTou)) {//la touche est trop haute
            //réduction pour la hauteur
            hTou = (int) (wTou * rapportHWTou);

        } else {//sinon réduction pour la largeur
            // In that landscape case the width is cut instead: (int)(128 / 0.838) = 152.
            wTou = (int) (hTou / rapportHWTou);
        }
        // The half-width filler key: with the portrait numbers, (86 - 3) / 2 = 41 px.
        wDemi = (wTou - wMargeTou) / 2;
        // The shift key spans one and a half keys plus a gap: 86 + 41 + 3 = 130 px.
        wMaj = wTou + wDemi + wMargeTou;
        // The space bar spans two keys plus the gap between them: 2 × 86 + 3 = 175 px.
        wEsp = 2 * wTou + wMargeTou;

        //taille de certains labels
        tailleTitre = largeurEcranPx / 20;
        // Title and label sizes scale with width only: 1080 px gives 54 and 27.
        tailleLabels = largeurEcranPx / 40;

        wPad = tailleLabels / 3;

        //association des éléments graphiques avec les icônes du ficher layout

        scrollText = (ScrollView) findViewById(R.id.scrollText);
        texte = (EditText) findViewById(R.id.texte);
        // The text padding is 6 margins at the sides and 3 at the top and bottom, for example 18
        // and 9 px with a 3 px margin.
        texte.setPadding(6 * wMargeTou, 3 * wMargeTou, 6 * wMargeTou, 3 * wMargeTou);
        // The font size is 35% of a key's height but never less than 17.4 dp in pixels. With hTou
        // 72 and density 2, 25.2 < 34.8, so 34 px is used.
        if ((hTou * RAPPORT_TEXTE_AFF_TOUCHE_H) < (17.4f * density)) {
            texte.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int) (17.4f * density));
        } else {
            texte.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int) (hTou * RAPPORT_TEXTE_AFF_TOUCHE_H));
        }
        // A tap on the text field also goes through onClick, where it ends the current word and
        // restarts the keyboard-hiding timer.
        texte.setOnClickListener(this);

        // The cast assumes each key sits in a RelativeLayout; any other parent would throw
        // ClassCastException here. This key gets margins on all four sides, while the rest get
        // only bottom and right, so neighbouring keys are one margin apart.
        bouton_eff = (ImageButton) findViewById(R.id.bouton_eff);
        RelativeLayout.LayoutParams paramB = (RelativeLayout.LayoutParams) bouton_eff.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.topMargin = hMargeTou;
        paramB.bottomMargin = hMargeTou;
        paramB.leftMargin = wMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_eff.setLayoutParams(paramB);
        bouton_eff.setOnClickListener(this);

        // Every key below follows the same pattern: it gets width and height, its bottom and right
        // margins, and this activity as its click listener.
        bouton_1 = (ImageButton) findViewById(R.id.bouton_1);
        paramB = (RelativeLayout.LayoutParams) bouton_1.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_1.setLayoutParams(paramB);
        bouton_1.setOnClickListener(this);

        bouton_2 = (ImageButton) findViewById(R.id.bouton_2);
        paramB = (RelativeLayout.LayoutParams) bouton_2.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_2.setLayoutParams(paramB);
        bouton_2.setOnClickListener(this);

        bouton_3 = (ImageButton) findViewById(R.id.bouton_3);
        paramB = (RelativeLayout.LayoutParams) bouton_3.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_3.setLayoutParams(paramB);
        bouton_3.setOnClickListener(this);

        bouton_4 = (ImageButton) findViewById(R.id.bouton_4);
        paramB = (RelativeLayout.LayoutParams) bouton_4.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_4.setLayoutParams(paramB);
        bouton_4.setOnClickListener(this);

        bouton_5 = (ImageButton) findViewById(R.id.bouton_5);
        paramB = (RelativeLayout.LayoutParams) bouton_5.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_5.setLayoutParams(paramB);
        bouton_5.setOnClickListener(this);

        bouton_6 = (ImageButton) findViewById(R.id.bouton_6);
        paramB = (RelativeLayout.LayoutParams) bouton_6.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_6.setLayoutParams(paramB);
        bouton_6.setOnClickListener(this);

        bouton_7 = (ImageButton) findViewById(R.id.bouton_7);
        paramB = (RelativeLayout.LayoutParams) bouton_7.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_7.setLayoutParams(paramB);
        bouton_7.setOnClickListener(this);

        bouton_8 = (ImageButton) findViewById(R.id.bouton_8);
        paramB = (RelativeLayout.LayoutParams) bouton_8.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_8.setLayoutParams(paramB);
        bouton_8.setOnClickListener(this);

        bouton_9 = (ImageButton) findViewById(R.id.bouton_9);
        paramB = (RelativeLayout.LayoutParams) bouton_9.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_9.setLayoutParams(paramB);
        bouton_9.setOnClickListener(this);

        bouton_0 = (ImageButton) findViewById(R.id.bouton_0);
        paramB = (RelativeLayout.LayoutParams) bouton_0.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_0.setLayoutParams(paramB);
        bouton_0.setOnClickListener(this);

        bouton_moins = (ImageButton) findViewById(R.id.bouton_moins);
        paramB = (RelativeLayout.LayoutParams) bouton_moins.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_moins.setLayoutParams(paramB);
        bouton_moins.setOnClickListener(this);

        // The half-width fillers (this one and the apostrophe and è ones) get no click listener,
        // so a tap on them does nothing. Their topMargin of 0 and width wDemi only shape the row.
        bouton_demi_a = (ImageButton) findViewById(R.id.bouton_demi_a);
        paramB = (RelativeLayout.LayoutParams) bouton_demi_a.getLayoutParams();
        paramB.width = wDemi;
        paramB.height = hTou;
        paramB.topMargin = 0;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_demi_a.setLayoutParams(paramB);

        bouton_a = (ImageButton) findViewById(R.id.bouton_a);
        paramB = (RelativeLayout.LayoutParams) bouton_a.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_a.setLayoutParams(paramB);
        bouton_a.setOnClickListener(this);

        bouton_z = (ImageButton) findViewById(R.id.bouton_z);
        paramB = (RelativeLayout.LayoutParams) bouton_z.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_z.setLayoutParams(paramB);
        bouton_z.setOnClickListener(this);

        bouton_e = (ImageButton) findViewById(R.id.bouton_e);
        paramB = (RelativeLayout.LayoutParams) bouton_e.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_e.setLayoutParams(paramB);
        bouton_e.setOnClickListener(this);

        bouton_r = (ImageButton) findViewById(R.id.bouton_r);
        paramB = (RelativeLayout.LayoutParams) bouton_r.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_r.setLayoutParams(paramB);
        bouton_r.setOnClickListener(this);

        bouton_t = (ImageButton) findViewById(R.id.bouton_t);
        paramB = (RelativeLayout.LayoutParams) bouton_t.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_t.setLayoutParams(paramB);
        bouton_t.setOnClickListener(this);

        bouton_y = (ImageButton) findViewById(R.id.bouton_y);
        paramB = (RelativeLayout.LayoutParams) bouton_y.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_y.setLayoutParams(paramB);
        bouton_y.setOnClickListener(this);

        bouton_u = (ImageButton) findViewById(R.id.bouton_u);
        paramB = (RelativeLayout.LayoutParams) bouton_u.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_u.setLayoutParams(paramB);
        bouton_u.setOnClickListener(this);

        bouton_i = (ImageButton) findViewById(R.id.bouton_i);
        paramB = (RelativeLayout.LayoutParams) bouton_i.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_i.setLayoutParams(paramB);
        bouton_i.setOnClickListener(this);

        bouton_o = (ImageButton) findViewById(R.id.bouton_o);
        paramB = (RelativeLayout.LayoutParams) bouton_o.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_o.setLayoutParams(paramB);
        bouton_o.setOnClickListener(this);

        bouton_p = (ImageButton) findViewById(R.id.bouton_p);
        paramB = (RelativeLayout.LayoutParams) bouton_p.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_p.setLayoutParams(paramB);
        bouton_p.setOnClickListener(this);

        bouton_apost = (ImageButton) findViewById(R.id.bouton_apost);
        paramB = (RelativeLayout.LayoutParams) bouton_apost.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_apost.setLayoutParams(paramB);
        bouton_apost.setOnClickListener(this);

        bouton_demi_apost = (ImageButton) findViewById(R.id.bouton_demi_apost);
        paramB = (RelativeLayout.LayoutParams) bouton_demi_apost.getLayoutParams();
        paramB.width = wDemi;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_demi_apost.setLayoutParams(paramB);

        bouton_trema = (ImageButton) findViewById(R.id.bouton_trema);
        paramB = (RelativeLayout.LayoutParams) bouton_trema.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_trema.setLayoutParams(paramB);
        bouton_trema.setOnClickListener(this);

        // Like the filler above it, q has topMargin forced to 0, so it lines up with the filler's
        // row.
        bouton_q = (ImageButton) findViewById(R.id.bouton_q);
        paramB = (RelativeLayout.LayoutParams) bouton_q.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.topMargin = 0;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_q.setLayoutParams(paramB);
        bouton_q.setOnClickListener(this);

        bouton_s = (ImageButton) findViewById(R.id.bouton_s);
        paramB = (RelativeLayout.LayoutParams) bouton_s.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_s.setLayoutParams(paramB);
        bouton_s.setOnClickListener(this);

        bouton_d = (ImageButton) findViewById(R.id.bouton_d);
        paramB = (RelativeLayout.LayoutParams) bouton_d.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_d.setLayoutParams(paramB);
        bouton_d.setOnClickListener(this);

        bouton_f = (ImageButton) findViewById(R.id.bouton_f);
        paramB = (RelativeLayout.LayoutParams) bouton_f.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_f.setLayoutParams(paramB);
        bouton_f.setOnClickListener(this);

        bouton_g = (ImageButton) findViewById(R.id.bouton_g);
        paramB = (RelativeLayout.LayoutParams) bouton_g.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_g.setLayoutParams(paramB);
        bouton_g.setOnClickListener(this);

        bouton_h = (ImageButton) findViewById(R.id.bouton_h);
        paramB = (RelativeLayout.LayoutParams) bouton_h.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_h.setLayoutParams(paramB);
        bouton_h.setOnClickListener(this);

        bouton_j = (ImageButton) findViewById(R.id.bouton_j);
        paramB = (RelativeLayout.LayoutParams) bouton_j.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_j.setLayoutParams(paramB);
        bouton_j.setOnClickListener(this);

        bouton_k = (ImageButton) findViewById(R.id.bouton_k);
        paramB = (RelativeLayout.LayoutParams) bouton_k.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_k.setLayoutParams(paramB);
        bouton_k.setOnClickListener(this);

        bouton_l = (ImageButton) findViewById(R.id.bouton_l);
        paramB = (RelativeLayout.LayoutParams) bouton_l.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_l.setLayoutParams(paramB);
        bouton_l.setOnClickListener(this);

        bouton_m = (ImageButton) findViewById(R.id.bouton_m);
        paramB = (RelativeLayout.LayoutParams) bouton_m.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_m.setLayoutParams(paramB);
        bouton_m.setOnClickListener(this);

        bouton_ea = (ImageButton) findViewById(R.id.bouton_ea);
        paramB = (RelativeLayout.LayoutParams) bouton_ea.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_ea.setLayoutParams(paramB);
        bouton_ea.setOnClickListener(this);

        // The shift key is the one key sized wMaj.
        bouton_maj = (ImageButton) findViewById(R.id.bouton_maj);
        paramB = (RelativeLayout.LayoutParams) bouton_maj.getLayoutParams();
        paramB.width = wMaj;
        paramB.height = hTou;
        paramB.topMargin = 0;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_maj.setLayoutParams(paramB);
        bouton_maj.setOnClickListener(this);

        bouton_w = (ImageButton) findViewById(R.id.bouton_w);
        paramB = (RelativeLayout.LayoutParams) bouton_w.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_w.setLayoutParams(paramB);
        bouton_w.setOnClickListener(this);

        bouton_x = (ImageButton) findViewById(R.id.bouton_x);
        paramB = (RelativeLayout.LayoutParams) bouton_x.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_x.setLayoutParams(paramB);
        bouton_x.setOnClickListener(this);

        bouton_c = (ImageButton) findViewById(R.id.bouton_c);
        paramB = (RelativeLayout.LayoutParams) bouton_c.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_c.setLayoutParams(paramB);
        bouton_c.setOnClickListener(this);

        bouton_v = (ImageButton) findViewById(R.id.bouton_v);
        paramB = (RelativeLayout.LayoutParams) bouton_v.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_v.setLayoutParams(paramB);
        bouton_v.setOnClickListener(this);

        bouton_b = (ImageButton) findViewById(R.id.bouton_b);
        paramB = (RelativeLayout.LayoutParams) bouton_b.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_b.setLayoutParams(paramB);
        bouton_b.setOnClickListener(this);

        bouton_n = (ImageButton) findViewById(R.id.bouton_n);
        paramB = (RelativeLayout.LayoutParams) bouton_n.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_n.setLayoutParams(paramB);
        bouton_n.setOnClickListener(this);

        bouton_virg = (ImageButton) findViewById(R.id.bouton_virg);
        paramB = (RelativeLayout.LayoutParams) bouton_virg.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_virg.setLayoutParams(paramB);
        bouton_virg.setOnClickListener(this);

        bouton_point = (ImageButton) findViewById(R.id.bouton_point);
        paramB = (RelativeLayout.LayoutParams) bouton_point.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_point.setLayoutParams(paramB);
        bouton_point.setOnClickListener(this);

        bouton_2points = (ImageButton) findViewById(R.id.bouton_2points);
        paramB = (RelativeLayout.LayoutParams) bouton_2points.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_2points.setLayoutParams(paramB);
        bouton_2points.setOnClickListener(this);

        bouton_eg = (ImageButton) findViewById(R.id.bouton_eg);
        paramB = (RelativeLayout.LayoutParams) bouton_eg.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_eg.setLayoutParams(paramB);
        bouton_eg.setOnClickListener(this);

        bouton_demi_eg = (ImageButton) findViewById(R.id.bouton_demi_eg);
        paramB = (RelativeLayout.LayoutParams) bouton_demi_eg.getLayoutParams();
        paramB.width = wDemi;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_demi_eg.setLayoutParams(paramB);

        // The circumflex key also has its top margin set to 0.
        bouton_circ = (ImageButton) findViewById(R.id.bouton_circ);
        paramB = (RelativeLayout.LayoutParams) bouton_circ.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.topMargin = 0;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_circ.setLayoutParams(paramB);
        bouton_circ.setOnClickListener(this);

        bouton_mvite = (ImageButton) findViewById(R.id.bouton_mvite);
        paramB = (RelativeLayout.LayoutParams) bouton_mvite.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_mvite.setLayoutParams(paramB);
        bouton_mvite.setOnClickListener(this);

        bouton_pvite = (ImageButton) findViewById(R.id.bouton_pvite);
        paramB = (RelativeLayout.LayoutParams) bouton_pvite.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_pvite.setLayoutParams(paramB);
        bouton_pvite.setOnClickListener(this);

        bouton_mem = (ImageButton) findViewById(R.id.bouton_mem);
        paramB = (RelativeLayout.LayoutParams) bouton_mem.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_mem.setLayoutParams(paramB);
        bouton_mem.setOnClickListener(this);

        bouton_abr = (ImageButton) findViewById(R.id.bouton_abr);
        paramB = (RelativeLayout.LayoutParams) bouton_abr.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_abr.setLayoutParams(paramB);
        bouton_abr.setOnClickListener(this);

        // Only the space bar uses wEsp.
        bouton_esp = (ImageButton) findViewById(R.id.bouton_esp);
        paramB = (RelativeLayout.LayoutParams) bouton_esp.getLayoutParams();
        paramB.width = wEsp;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_esp.setLayoutParams(paramB);
        bouton_esp.setOnClickListener(this);

        bouton_mess = (ImageButton) findViewById(R.id.bouton_mess);
        paramB = (RelativeLayout.LayoutParams) bouton_mess.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_mess.setLayoutParams(paramB);
        bouton_mess.setOnClickListener(this);

        bouton_mfort = (ImageButton) findViewById(R.id.bouton_mfort);
        paramB = (RelativeLayout.LayoutParams) bouton_mfort.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_mfort.setLayoutParams(paramB);
        bouton_mfort.setOnClickListener(this);

        bouton_pfort = (ImageButton) findViewById(R.id.bouton_pfort);
        paramB = (RelativeLayout.LayoutParams) bouton_pfort.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_pfort.setLayoutParams(paramB);
        bouton_pfort.setOnClickListener(this);

        bouton_arr = (ImageButton) findViewById(R.id.bouton_arr);
        paramB = (RelativeLayout.LayoutParams) bouton_arr.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_arr.setLayoutParams(paramB);
        bouton_arr.setOnClickListener(this);

        bouton_parler = (ImageButton) findViewById(R.id.bouton_parler);
        paramB = (RelativeLayout.LayoutParams) bouton_parler.getLayoutParams();
        paramB.width = wTou;
        paramB.height = hTou;
        paramB.bottomMargin = hMargeTou;
        paramB.rightMargin = wMargeTou;
        bouton_parler.setLayoutParams(paramB);
        bouton_parler.setOnClickListener(this);

        // While the permission is asked, nothing is copied and the engine does not start:
        // onRequestPermissionsResult restarts the activity once it is granted, or closes it.
        if (!marqAuthEcritSD) {
            return;
        }

        //copie des fichiers depuis les assets si la version sur la carte SD diffère
        if (!verifyVersion()
                && !copyAssets()) {

            Log.e("CopierAssets", "échec");
            finish();
            return;
        }

        //initialisation du synthétiseur
        initKali();
        //autorisation de l'utilisation du reste de l'activité
        marqInitK = true;
        //restitution des paramètres
        SharedPreferences parms = getPreferences(Context.MODE_PRIVATE);
        // One editor is made here and kept in a static field. Every save in this class, and
        // sauveOptions and sauveMessages, write through it, so they depend on onCreate having
        // reached this point.
        editor = parms.edit();
        nVoix = (short) parms.getInt("voix", VOIX_DEFAUT);
        nVoixFr = (short) parms.getInt("voixFr", VOIX_DEFAUT);
        // nVoixEn falls back to voice 5, while the other voice fields fall back to VOIX_DEFAUT.
        nVoixEn = (short) parms.getInt("voixEn", 5);
        nEcho = (short) parms.getInt("echo", ECHO_DEFAUT);
        nAide = (short) parms.getInt("aide", AIDE_DEFAUT);
        volumeKali = (short) parms.getInt("volume", VOL_DEFAUT);
        debitKali = (short) parms.getInt("debit", DEBIT_DEFAUT);
        hauteurKali = (short) parms.getInt("hauteur", HAU_DEFAUT);
        // With a fixed voice, its language is looked up and also set on the engine, and the voice
        // is recorded as that language's voice. Any language index other than 1 is recorded as the
        // English one.
        if (nVoix > 0) {
            nLangue = getNLangueVoixKaliStd(nVoix);
            setLangueKali(nLangue);
            setVoixKali(nVoix);
            if (nLangue == 1) {
                nVoixFr = nVoix;
            } else {
                nVoixEn = nVoix;
            }
            // The fixed-voice branch passes 0 to setDiagLangueKali and the per-language branch
            // passes 1.
            setDiagLangueKali((short) 0);
        } else {
            // Both languages get their voices. Language 2 is set first and language 1 last, so the
            // engine is left on language 1 with nVoixFr.
            setLangueKali((short) 2);
            setVoixKali(nVoixEn);
            setLangueKali((short) 1);
            setVoixKali(nVoixFr);
            setDiagLangueKali((short) 1);
        }
        // Volume, rate and pitch are applied after the voice and language have been set.
        setVolumeKali(volumeKali);
        setDebitKali(debitKali);
        setHauteurKali(hauteurKali);
        //index dans le tableau des messages
        iMess = 0;
        mot = "";
        // New tables replace any left in the static fields by an earlier instance, and are
        // refilled from the keys "tMess0", "tMess1" and so on. A missing key loads as "".
        tMess = new String[NM_MESS];
        tMessPrio = new String[NM_MESS_PRIO];
        nbMess = parms.getInt("nbMess", 0);
        nbMessPrio = parms.getInt("nbMessPrio", 0);
        for (iMess = 0; iMess < nbMess; iMess++) {
            tMess[iMess] = parms.getString("tMess" + Long.toString(iMess), "");
        }
        for (iMess = 0; iMess < nbMessPrio; iMess++) {
            tMessPrio[iMess] = parms.getString("tMessPrio" + Long.toString(iMess), "");
        }
        // The text saved under "message" by onPause or onStop is shown again.
        mess = parms.getString("message", "");
        texte.setText(mess);
        //suppression du clavier qui passe au premier plan dès l'entrée dans l'application
        timerSupprClavierVirtuel.start();
    }

    //tableau des messages courants
    public static String[] tMess;

    //tableau des messages prioritaires
    public static String[] tMessPrio;

    /***** gestion du cycle de vie de l'activité *****/

    //sauvegarde des options
    public static void sauveOptions() {
        // Only voice, echo and help levels are saved here. Volume, rate and pitch are written by
        // their keys in onClick. Each apply also commits anything else pending on the shared
        // editor.
        editor.putInt("voix", nVoix).apply();
        editor.putInt("voixFr", nVoixFr).apply();
        editor.putInt("voixEn", nVoixEn).apply();
        editor.putInt("echo", nEcho).apply();
        editor.putInt("aide", nAide).apply();
    }

    //sauvegarde des messages
    public static void sauveMessages() {
        int i;
        // The count is written first, then entries from the last down to index 1, and then index
        // 0, with one apply at the end. Entries stored past the count are left in the preferences
        // but never loaded, because onCreate reads only nbMess of them.
        editor.putInt("nbMess", nbMess);
        for (i = nbMess - 1; i > 0; i--) {
            editor.putString("tMess" + Long.toString(i), tMess[i]);
        }
        editor.putString("tMess0", tMess[0]);
        editor.putInt("nbMessPrio", nbMessPrio);
        for (i = nbMessPrio - 1; i > 0; i--) {
            editor.putString("tMessPrio" + Long.toString(i), tMessPrio[i]);
        }
        editor.putString("tMessPrio0", tMessPrio[0]);
        editor.apply();
    }

    /*
     executée quand l'activité devient visible pour l'utilisateur
    */

    @Override
    protected void onStart() {
        super.onStart();
    }

    /*
     onResume selon cycle de vie activité : restitue le texte et place le curseur à la fin
    */

    @Override
    protected void onResume() {
        // Cancel followed by start restarts the 4 s countdown from the beginning rather than
        // letting it run on.
        timerSupprClavierVirtuel.cancel();
        timerSupprClavierVirtuel.start();
        // An empty texTexte is skipped, so the text loaded in onCreate is not wiped on the first
        // resume.
        if (!"".equals(texTexte)) {
            texte.setText(texTexte);
        }
        // The cast to short is enough because ecrit stops adding text once it reaches NM_CAR_MESS
        // (500), well under the short limit.
        curseur = (short) texte.getText().length();
        texte.setSelection(curseur, curseur);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Speech stops when the activity leaves the screen. The text is saved under "message",
        // which onCreate loads back. Nothing was loaded if the engine was not initialised.
        if (!marqInitK) {
            super.onPause();
            return;
        }
        stop();
        // The text is also kept in texTexte, so onResume can restore it without reading the
        // preferences.
        texTexte = texte.getText().toString();
        editor.putString("message", texTexte);
        editor.apply();
        super.onPause();
    }

    /*
     Cette méthode est appelée lorsque l'activité n'est plus visible par l'utilisateur.
    */

    @Override
    protected void onStop() {
        // This repeats the save done in onPause. The guard matters because editor and the engine
        // are only set up after initialisation.
        if (!marqInitK) {
            super.onStop();
            return;
        }
        stop();
        texTexte = texte.getText().toString();
        editor.putString("message", texTexte);
        editor.apply();
        super.onStop();
    }

    //les deux méthodes ci-dessous relancent le timer en cas de toucher d'écran

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees every touch before any view does, so presses on keys also
        // restart the timer. onTouchEvent below only receives touches that no view consumed.
        timerSupprClavierVirtuel.cancel();
        timerSupprClavierVirtuel.start();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        timerSupprClavierVirtuel.cancel();
        timerSupprClavierVirtuel.start();
        return super.onTouchEvent(event);
    }

    /***** Fin de  la gestion du cycle de vie de l'activité *****/

    /***** les fonctions liées aux boutons de l'interface *****/
    @Override
    public void onClick(View v) {
        //tout est tributaire de la fin de l'initialisation
        if (!marqInitK) {
            return;
        }
        // Clear empties both the field and the pending word but does not stop speech that is
        // playing. Like most keys, it falls through to the modifier reset at the end.
        if (v == bouton_eff) {
            texte.setText("");
            mot = "";
        } else if (v == bouton_1) {
            // Shifted digits give symbols. Both the digit and its symbol are appended to mot, so
            // word help will speak them as part of the word.
            if (marqVerrou ^ marqMaj) {
                mot += '°';
                echo("°");
                ecrit("°");
            } else {
                mot = mot + '1';
                echo("1");
                ecrit("1");
            }
        } else if (v == bouton_2) {
            if (marqVerrou ^ marqMaj) {
                mot += 'µ';
                echo("µ");
                ecrit("µ");
            } else {
                mot = mot + '2';
                echo("2");
                ecrit("2");
            }
        } else if (v == bouton_3) {
            if (marqVerrou ^ marqMaj) {
                mot += '"';
                echo("\"");
                ecrit("\"");
            } else {
                mot = mot + '3';
                echo("3");
                ecrit("3");
            }
        } else if (v == bouton_4) {
            if (marqVerrou ^ marqMaj) {
                // The shifted 4 through 9 act as word separators. The finished word is spoken if
                // help is on and the text is under the limit. The loop then polls getIndex until
                // the word has finished, because echo calls stop() on any speech still playing and
                // would cut the word off.
                if ((nAide > 0) && !mot.isEmpty()) {
                    if (mess.length() < NM_CAR_MESS) {
                        aideSonore(mot);
                    }
                    while (getIndex() > 0) {
                        SystemClock.sleep(0);
                    }
                    // A fixed 300 ms pause separates the spoken word from the echo of the symbol.
                    // The sleeps and the polling loop all run on the UI thread, so input is not
                    // handled until they end.
                    SystemClock.sleep(300);
                }
                mot = "";
                echo("/");
                ecrit("/");
            } else {
                mot = mot + '4';
                echo("4");
                ecrit("4");
            }
        } else if (v == bouton_5) {
            if (marqVerrou ^ marqMaj) {
                if ((nAide > 0) && !mot.isEmpty()) {
                    if (mess.length() < NM_CAR_MESS) {
                        aideSonore(mot);
                    }
                    while (getIndex() > 0) {
                        SystemClock.sleep(0);
                    }
                    SystemClock.sleep(300);
                }
                mot = "";
                echo("(");
                ecrit("(");
            } else {
                mot = mot + '5';
                echo("5");
                ecrit("5");
            }
        } else if (v == bouton_6) {
            if (marqVerrou ^ marqMaj) {
                if ((nAide > 0) && !mot.isEmpty()) {
                    if (mess.length() < NM_CAR_MESS) {
                        aideSonore(mot);
                    }
                    while (getIndex() > 0) {
                        SystemClock.sleep(0);
                    }
                    SystemClock.sleep(300);
                }
                mot = "";
                echo(")");
                ecrit(")");
            } else {
                mot = mot + '6';
                echo("6");
                ecrit("6");
            }
        } else if (v == bouton_7) {
            if (marqVerrou ^ marqMaj) {
                if ((nAide > 0) && !mot.isEmpty()) {
                    if (mess.length() < NM_CAR_MESS) {
                        aideSonore(mot);
                    }
                    while (getIndex() > 0) {
                        SystemClock.sleep(0);
                    }
                    SystemClock.sleep(300);
                }
                mot = "";
                echo("<");
                ecrit("<");
            } else {
                mot = mot + '7';
                echo("7");
                ecrit("7");
            }
        } else if (v == bouton_8) {
            if (marqVerrou ^ marqMaj) {
                if ((nAide > 0) && !mot.isEmpty()) {
                    if (mess.length() < NM_CAR_MESS) {
                        aideSonore(mot);
                    }
                    while (getIndex() > 0) {
                        SystemClock.sleep(0);
                    }
                    SystemClock.sleep(300);
                }
                mot = "";
                echo("=");
                ecrit("=");
            } else {
                mot = mot + '8';
                echo("8");
                ecrit("8");
            }
        } else if (v == bouton_9) {
            if (marqVerrou ^ marqMaj) {
                if ((nAide > 0) && !mot.isEmpty()) {
                    if (mess.length() < NM_CAR_MESS) {
                        aideSonore(mot);
                    }
                    while (getIndex() > 0) {
                        SystemClock.sleep(0);
                    }
                    SystemClock.sleep(300);
                }
                mot = "";
                echo(">");
                ecrit(">");
            } else {
                mot = mot + '9';
                echo("9");
                ecrit("9");
            }
        } else if (v == bouton_0) {
            if (marqVerrou ^ marqMaj) {
                // Shifted 0 gives '%', which, unlike the shifted 4 to 9, does not end the word.
                mot += '%';
                echo("%");
                ecrit("%");
            } else {
                mot = mot + '0';
                echo("0");
                ecrit("0");
            }
        } else if (v == bouton_moins) {
            // The minus key always ends the word, whether shift gives '+' or not.
            if ((nAide > 0) && !mot.isEmpty()) {
                if (mess.length() < NM_CAR_MESS) {
                    aideSonore(mot);
                }
                while (getIndex() > 0) {
                    SystemClock.sleep(0);
                }
                SystemClock.sleep(300);
            }
            mot = "";
            if (marqVerrou ^ marqMaj) {
                echo("+");
                ecrit("+");
            } else {
                echo("-");
                ecrit("-");
            }
        } else if (v == bouton_a) {
            // For vowels the case and the accent are chosen separately, but mot always receives
            // the lower-case form, so word help speaks "â" whether "Â" or "â" was typed.
            if (marqVerrou ^ marqMaj) {
                if (marqCirc) {
                    mot += 'â';
                    echo("Â");
                    ecrit("Â");
                } else if (marqTrema) {
                    mot += 'ä';
                    echo("Ä");
                    ecrit("Ä");
                } else {
                    mot = mot + 'a';
                    echo("A");
                    ecrit("A");
                }
            } else {
                if (marqCirc) {
                    mot += 'â';
                    echo("â");
                    ecrit("â");
                } else if (marqTrema) {
                    mot += 'ä';
                    echo("ä");
                    ecrit("ä");
                } else {
                    mot = mot + 'a';
                    echo("a");
                    ecrit("a");
                }
            }
        } else if (v == bouton_z) {
            // For consonants only the displayed and echoed character changes with case; mot gets
            // the lower-case letter.
            mot = mot + 'z';
            if (marqVerrou ^ marqMaj) {
                echo("Z");
                ecrit("Z");
            } else {
                echo("z");
                ecrit("z");
            }
        } else if (v == bouton_e) {
            if (marqVerrou ^ marqMaj) {
                if (marqCirc) {
                    mot += 'ê';
                    echo("Ê");
                    ecrit("Ê");
                } else if (marqTrema) {
                    mot += 'ë';
                    echo("Ë");
                    ecrit("Ë");
                } else {
                    mot = mot + 'e';
                    echo("E");
                    ecrit("E");
                }
            } else {
                if (marqCirc) {
                    mot += 'ê';
                    echo("ê");
                    ecrit("ê");
                } else if (marqTrema) {
                    mot += 'ë';
                    echo("ë");
                    ecrit("ë");
                } else {
                    mot = mot + 'e';
                    echo("e");
                    ecrit("e");
                }
            }
        } else if (v == bouton_r) {
            mot = mot + 'r';
            if (marqVerrou ^ marqMaj) {
                echo("R");
                ecrit("R");
            } else {
                echo("r");
                ecrit("r");
            }
        } else if (v == bouton_t) {
            mot = mot + 't';
            if (marqVerrou ^ marqMaj) {
                echo("T");
                ecrit("T");
            } else {
                echo("t");
                ecrit("t");
            }
        } else if (v == bouton_y) {
            mot = mot + 'y';
            if (marqVerrou ^ marqMaj) {
                echo("Y");
                ecrit("Y");
            } else {
                echo("y");
                ecrit("y");
            }
        } else if (v == bouton_u) {
            if (marqVerrou ^ marqMaj) {
                if (marqCirc) {
                    mot += 'û';
                    echo("Û");
                    ecrit("Û");
                } else if (marqTrema) {
                    mot += 'ü';
                    echo("Ü");
                    ecrit("Ü");
                } else {
                    mot = mot + 'u';
                    echo("U");
                    ecrit("U");
                }
            } else {
                if (marqCirc) {
                    mot += 'û';
                    echo("û");
                    ecrit("û");
                } else if (marqTrema) {
                    mot += 'ü';
                    echo("ü");
                    ecrit("ü");
                } else {
                    mot = mot + 'u';
                    echo("u");
                    ecrit("u");
                }
            }
        } else if (v == bouton_i) {
            if (marqVerrou ^ marqMaj) {
                if (marqCirc) {
                    mot += 'î';
                    echo("Î");
                    ecrit("Î");
                } else if (marqTrema) {
                    mot += 'ï';
                    echo("Ï");
                    ecrit("Ï");
                } else {
                    mot = mot + 'i';
                    echo("I");
                    ecrit("I");
                }
            } else {
                if (marqCirc) {
                    mot += 'î';
                    echo("î");
                    ecrit("î");
                } else if (marqTrema) {
                    mot += 'ï';
                    echo("ï");
                    ecrit("ï");
                } else {
                    mot = mot + 'i';
                    echo("i");
                    ecrit("i");
                }
            }
        } else if (v == bouton_o) {
            if (marqVerrou ^ marqMaj) {
                if (marqCirc) {
                    mot += 'ô';
                    echo("Ô");
                    ecrit("Ô");
                } else if (marqTrema) {
                    mot += 'ö';
                    echo("Ö");
                    ecrit("Ö");
                } else {
                    mot = mot + 'o';
                    echo("O");
                    ecrit("O");
                }
            } else {
                if (marqCirc) {
                    mot += 'ô';
                    echo("ô");
                    ecrit("ô");
                } else if (marqTrema) {
                    mot += 'ö';
                    echo("ö");
                    ecrit("ö");
                } else {
                    mot = mot + 'o';
                    echo("o");
                    ecrit("o");
                }
            }
        } else if (v == bouton_p) {
            mot = mot + 'p';
            if (marqVerrou ^ marqMaj) {
                echo("P");
                ecrit("P");
            } else {
                echo("p");
                ecrit("p");
            }
        } else if (v == bouton_apost) {
            // Shift gives '*'. Without shift, the apostrophe stays inside the word, and the echo
            // speaks its name instead of the bare character.
            if (marqVerrou ^ marqMaj) {
                mot += '*';
                echo("*");
                ecrit("*");
            } else {
                mot += '\'';
                echoFrEn("apostrophe", "apostrophe");
                ecrit("'");
            }
        } else if (v == bouton_trema) {
            // With shift, the dieresis key turns the lock on. When the lock is already on and
            // shift is off, the xor is still true, so the key only repeats "locked" and the
            // dieresis cannot be toggled. The method returns early so the final reset does not
            // run, which is why marqMaj and marqCirc are cleared by hand.
            if (marqVerrou ^ marqMaj) {
                marqVerrou = true;
                marqTrema = false;
                echoFrEn("verrouillé", "locked");
            } else {
                if (marqTrema) {
                    marqTrema = false;
                    echoFrEn("pas tréma", "not dieresis");
                } else {
                    marqTrema = true;
                    echoFrEn("tréma", "dieresis");
                }
            }
            marqMaj = false;
            marqCirc = false;
            return;
        } else if (v == bouton_q) {
            mot = mot + 'q';
            if (marqVerrou ^ marqMaj) {
                echo("Q");
                ecrit("Q");
            } else {
                echo("q");
                ecrit("q");
            }
        } else if (v == bouton_s) {
            mot = mot + 's';
            if (marqVerrou ^ marqMaj) {
                echo("S");
                ecrit("S");
            } else {
                echo("s");
                ecrit("s");
            }
        } else if (v == bouton_d) {
            mot = mot + 'd';
            if (marqVerrou ^ marqMaj) {
                echo("D");
                ecrit("D");
            } else {
                echo("d");
                ecrit("d");
            }
        } else if (v == bouton_f) {
            mot = mot + 'f';
            if (marqVerrou ^ marqMaj) {
                echo("F");
                ecrit("F");
            } else {
                echo("f");
                ecrit("f");
            }
        } else if (v == bouton_g) {
            mot = mot + 'g';
            if (marqVerrou ^ marqMaj) {
                echo("G");
                ecrit("G");
            } else {
                echo("g");
                ecrit("g");
            }
        } else if (v == bouton_h) {
            mot = mot + 'h';
            if (marqVerrou ^ marqMaj) {
                echo("H");
                ecrit("H");
            } else {
                echo("h");
                ecrit("h");
            }
        } else if (v == bouton_j) {
            mot = mot + 'j';
            if (marqVerrou ^ marqMaj) {
                echo("J");
                ecrit("J");
            } else {
                echo("j");
                ecrit("j");
            }
        } else if (v == bouton_k) {
            mot = mot + 'k';
            if (marqVerrou ^ marqMaj) {
                echo("K");
                ecrit("K");
            } else {
                echo("k");
                ecrit("k");
            }
        } else if (v == bouton_l) {
            mot = mot + 'l';
            if (marqVerrou ^ marqMaj) {
                echo("L");
                ecrit("L");
            } else {
                echo("l");
                ecrit("l");
            }
        } else if (v == bouton_m) {
            mot = mot + 'm';
            if (marqVerrou ^ marqMaj) {
                echo("M");
                ecrit("M");
            } else {
                echo("m");
                ecrit("m");
            }
        } else if (v == bouton_ea) {
            // This key types é, or ù with shift. Both are echoed as lower case and added to the
            // word.
            if (marqVerrou ^ marqMaj) {
                mot += 'ù';
                echo("ù");
                ecrit("ù");
            } else {
                mot += 'é';
                echo("é");
                ecrit("é");
            }
        } else if (v == bouton_maj) {
            // Shift toggles and then returns, because the final reset would otherwise clear
            // marqMaj straight away. Any pending accent is dropped.
            if (marqMaj) {
                marqMaj = false;
                echoFrEn("pas maj", "not shift");
            } else {
                marqMaj = true;
                echoFrEn("maj", "shift");
            }
            marqCirc = false;
            marqTrema = false;
            return;
        } else if (v == bouton_w) {
            mot = mot + 'w';
            if (marqVerrou ^ marqMaj) {
                echo("W");
                ecrit("W");
            } else {
                echo("w");
                ecrit("w");
            }
        } else if (v == bouton_x) {
            mot = mot + 'x';
            if (marqVerrou ^ marqMaj) {
                echo("X");
                ecrit("X");
            } else {
                echo("x");
                ecrit("x");
            }
        } else if (v == bouton_c) {
            mot = mot + 'c';
            if (marqVerrou ^ marqMaj) {
                echo("C");
                ecrit("C");
            } else {
                echo("c");
                ecrit("c");
            }
        } else if (v == bouton_v) {
            mot = mot + 'v';
            if (marqVerrou ^ marqMaj) {
                echo("V");
                ecrit("V");
            } else {
                echo("v");
                ecrit("v");
            }
        } else if (v == bouton_b) {
            mot = mot + 'b';
            if (marqVerrou ^ marqMaj) {
                echo("B");
                ecrit("B");
            } else {
                echo("b");
                ecrit("b");
            }
        } else if (v == bouton_n) {
            mot = mot + 'n';
            if (marqVerrou ^ marqMaj) {
                echo("N");
                ecrit("N");
            } else {
                echo("n");
                ecrit("n");
            }
        } else if (v == bouton_virg) {
            // The comma key ends the word like the space bar and types ',' or, with shift, '?'.
            if ((nAide > 0) && !mot.isEmpty()) {
                if (mess.length() < NM_CAR_MESS) {
                    aideSonore(mot);
                }
                while (getIndex() > 0) {
                    SystemClock.sleep(0);
                }
                SystemClock.sleep(300);
            }
            mot = "";
            if (marqVerrou ^ marqMaj) {
                echo("?");
                ecrit("?");
            } else {
                echo(",");
                ecrit(",");
            }
        } else if (v == bouton_point) {
            if ((nAide > 0) && !mot.isEmpty()) {
                if (mess.length() < NM_CAR_MESS) {
                    aideSonore(mot);
                }
                while (getIndex() > 0) {
                    SystemClock.sleep(0);
                }
                SystemClock.sleep(300);
            }
            mot = "";
            if (marqVerrou ^ marqMaj) {
                echo("!");
                ecrit("!");
            } else {
                echo(".");
                ecrit(".");
            }
        } else if (v == bouton_2points) {
            // With shift this key types ç inside the word; without shift it types ':' and ends the
            // word.
            if (marqVerrou ^ marqMaj) {
                mot += 'ç';
                echo("ç");
                ecrit("ç");
            } else {
                if ((nAide > 0) && !mot.isEmpty()) {
                    if (mess.length() < NM_CAR_MESS) {
                        aideSonore(mot);
                    }
                    while (getIndex() > 0) {
                        SystemClock.sleep(0);
                    }
                    SystemClock.sleep(300);
                }
                mot = "";
                echo(":");
                ecrit(":");
            }
        } else if (v == bouton_eg) {
            // This key types è, or à with shift, and neither ends the word.
            if (marqVerrou ^ marqMaj) {
                mot += 'à';
                echo("à");
                ecrit("à");
            } else {
                mot += 'è';
                echo("è");
                ecrit("è");
            }
        } else if (v == bouton_circ) {
            // While locked, the xor is true without shift, so this key unlocks; pressing shift and
            // this key when unlocked does the same. Otherwise it toggles the pending circumflex.
            if (marqVerrou ^ marqMaj) {
                marqCirc = false;
                marqVerrou = false;
                echoFrEn("dévérouillé", "unlocked");
            } else {
                if (marqCirc) {
                    marqCirc = false;
                    echoFrEn("pas circonflexe", "not circumflex");
                } else {
                    marqCirc = true;
                    echoFrEn("circonflexe", "circumflex");
                }
            }
            marqMaj = false;
            marqTrema = false;
            return;
        } else if (v == bouton_mvite) {
            // The rate goes down by one but not below 0, is stored at once, and is announced
            // through aideSonoreFrEn, which is silent when nAide is 0.
            if (debitKali > 0) {
                debitKali--;
            }
            setDebitKali(debitKali);
            editor.putInt("debit", debitKali).apply();
            aideSonoreFrEn("débit " + Short.toString(debitKali), "rate " + Short.toString(debitKali));
        } else if (v == bouton_pvite) {
            // The rate goes up by one but not above DEBIT_MAX (10), and is stored and announced in
            // the same way.
            if (debitKali < DEBIT_MAX) {
                debitKali++;
            }
            setDebitKali(debitKali);
            editor.putInt("debit", debitKali).apply();
            aideSonoreFrEn("débit " + Short.toString(debitKali), "rate " + Short.toString(debitKali));
        } else if (v == bouton_mem) {
            // With shift, this key stops speech, keeps the text in texTexte for onResume, and
            // opens the options screen.
            if (marqVerrou ^ marqMaj) {
                stop();
                texTexte = texte.getText().toString();
                Intent intent = new Intent(this, OptionsActivity.class);
                startActivity(intent);
            } else {
                // Text made only of whitespace is not stored. A pending circumflex sends the text
                // to the priority table.
                if (!"".equals(texte.getText().toString().trim())) {
                    if (marqCirc) {
                        // The table works as a newest-first list. The count grows up to its cap,
                        // then every entry moves down one and the text goes in at index 0. With 10
                        // entries already stored, the loop copies index 8 into 9 and so on, so the
                        // oldest entry is dropped. Every moved entry is rewritten in the
                        // preferences before one apply.
                        if (nbMessPrio < NM_MESS_PRIO) {
                            nbMessPrio++;
                            editor.putInt("nbMessPrio", nbMessPrio);
                        }
                        for (int p = nbMessPrio - 1; p > 0; p--) {
                            tMessPrio[p] = tMessPrio[p - 1];
                            editor.putString("tMessPrio" + Long.toString(p), tMessPrio[p]);
                        }
                        tMessPrio[0] = texte.getText().toString();
                        echoFrEn("message prioritaire mémorisé", "priority message memorized");
                        editor.putString("tMessPrio0", tMessPrio[0]);
                        editor.apply();
                    } else {
                        // The ordinary table follows the same newest-first rule, capped at NM_MESS
                        // (200).
                        if (nbMess < NM_MESS) {
                            nbMess++;
                            editor.putInt("nbMess", nbMess);
                        }
                        for (int p = nbMess - 1; p > 0; p--) {
                            tMess[p] = tMess[p - 1];
                            editor.putString("tMess" + Long.toString(p), tMess[p]);
                        }
                        tMess[0] = texte.getText().toString();
                        echoFrEn("message mémorisé", "message memorized");
                        editor.putString("tMess0", tMess[0]);
                        editor.apply();
                    }
                }
            }
        } else if (v == bouton_abr) {
            echoFrEn("abréviations : en cours de développement",
                    "abbreviations: in development");
        } else if (v == bouton_esp) {
            // The space bar ends the word like the other separators. echo("") then stops anything
            // still playing, or speaks the too-long warning when the text is full.
            if ((nAide > 0) && !mot.isEmpty()) {
                if (mess.length() < NM_CAR_MESS) {
                    aideSonore(mot);
                }
                while (getIndex() > 0) {
                    SystemClock.sleep(0);
                }
                SystemClock.sleep(300);
            }
            mot = "";
            echo("");
            ecrit(" ");
        } else if (v == bouton_mess) {
            // Speech stops, the circumflex state is published in marqPrio, and the text is kept
            // before the messages screen opens.
            stop();
            marqPrio = marqCirc;
            texTexte = texte.getText().toString();
            Intent intent = new Intent(this, MessActivity.class);
            startActivity(intent);
        } else if (v == bouton_mfort) {
            // With shift, the quieter key lowers the pitch instead, reading the current value back
            // from the engine and stopping at HAU_MIN. Without shift it lowers the engine volume,
            // stopping at VOL_MIN.
            if (marqVerrou ^ marqMaj) {
                hauteurKali = getHauteurKali();
                if (hauteurKali > HAU_MIN) {
                    hauteurKali--;
                }
                setHauteurKali(hauteurKali);
                editor.putInt("hauteur", hauteurKali).apply();
                aideSonoreFrEn("hauteur " + Short.toString(hauteurKali), "height " + Short.toString(hauteurKali));
            } else {
                if (volumeKali > VOL_MIN) {
                    volumeKali--;
                }
                setVolumeKali(volumeKali);
                editor.putInt("volume", volumeKali).apply();
                aideSonoreFrEn("volume " + Short.toString(volumeKali), "volume " + Short.toString(volumeKali));
            }
        } else if (v == bouton_pfort) {
            if (marqVerrou ^ marqMaj) {
                hauteurKali = getHauteurKali();
                if (hauteurKali < HAU_MAX) {
                    hauteurKali++;
                }
                setHauteurKali(hauteurKali);
                editor.putInt("hauteur", hauteurKali).apply();
                aideSonoreFrEn("hauteur " + Short.toString(hauteurKali), "height " + Short.toString(hauteurKali));
            } else {
                // Below engine volume 12, the louder key raises the engine volume; for example, 11
                // becomes 12. From 12 on, each press first raises the device's music volume by one
                // step, showing the system slider. Only once the device is at its maximum does the
                // engine volume rise, up to 15.
                if (volumeKali >= 12) {
                    AudioManager aM = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Without an AudioManager both values are 0, the 0 < 0 test fails, and the
                    // engine branch runs instead of a call on the missing manager.
                    volAppareilM = (aM != null) ?
                            //on lit le volume de l'appareil
                            aM.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 0;
                    volAppareil = (aM != null) ? aM.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
                    if (volAppareil < volAppareilM) {
                        aM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                                AudioManager.FLAG_SHOW_UI);
                        aideSonoreFrEn("volume appareil+", "device volume+");
                    } else {
                        if (volumeKali < VOL_MAX) {
                            volumeKali++;
                        }
                        setVolumeKali(volumeKali);
                        editor.putInt("volume", volumeKali).apply();
                        aideSonoreFrEn("volume " + Short.toString(volumeKali), "volume " + Short.toString(volumeKali));
                    }
                } else {
                    volumeKali++;
                    setVolumeKali(volumeKali);
                    editor.putInt("volume", volumeKali).apply();
                    aideSonoreFrEn("volume " + Short.toString(volumeKali), "volume " + Short.toString(volumeKali));
                }
            }
        } else if (v == bouton_arr) {
            // Backspace removes the character just before the cursor, speaks it, and trims one
            // character from mot even when the cursor is not at the end of the word. For example,
            // "abc" with the cursor at 3 becomes "ab" with the cursor at 2 and "c" spoken. At
            // position 0 only the word is cleared.
            curseur = (short) texte.getSelectionStart();
            mess = texte.getText();
            mess1 = mess.subSequence(0, curseur);
            mess2 = mess.subSequence(curseur, mess.length());
            if (mess1.length() > 0) {
                if (!mot.isEmpty()) {
                    mot = mot.substring(0, mot.length() - 1);
                }
                String del = mess.subSequence(curseur - 1, curseur).toString();
                mess1 = mess1.subSequence(0, curseur - 1);
                mess = mess1.toString() + mess2.toString();
                texte.setText(mess);
                curseur--;
                texte.setSelection(curseur, curseur);
                echo(del);
            } else {
                mot = "";
            }
        } else if (v == bouton_parler) {
            // The speak key toggles: it stops speech that is playing, or else speaks the whole
            // text.
            if (getIndex() > 0) {
                stop();
            } else {
                mot = "";
                mess = texte.getText();
                //réinit des paramètres
                if (mess.toString().equals("csariaz")) {
                    volumeKali = VOL_DEFAUT;
                    debitKali = DEBIT_DEFAUT;
                    hauteurKali = HAU_DEFAUT;
                    nVoix = VOIX_DEFAUT;
                    nEcho = ECHO_DEFAUT;
                    nAide = AIDE_DEFAUT;
                    nbMess = 0;
                    nbMessPrio = 0;
                    editor.putInt("volume", VOL_DEFAUT).apply();
                    editor.putInt("debit", DEBIT_DEFAUT).apply();
                    editor.putInt("hauteur", HAU_DEFAUT).apply();
                    editor.putInt("voix", VOIX_DEFAUT).apply();
                    editor.putInt("echo", ECHO_DEFAUT).apply();
                    editor.putInt("aide", AIDE_DEFAUT).apply();
                    editor.putInt("nbMess", 0).apply();
                    editor.putInt("nbMessPrio", 0).apply();
                    setVolumeKali(VOL_DEFAUT);
                    setDebitKali(DEBIT_DEFAUT);
                    setHauteurKali(HAU_DEFAUT);
                    setLangueKali(LANGUE_DEFAUT);
                    setVoixKali(VOIX_DEFAUT);
                    mess = "remise à zéro des paramètres";
                    texte.setText("");
                }
                // testeLicence returns the text unchanged unless it starts with the licence
                // prefix, in which case a status phrase is spoken instead.
                mess = testeLicence(mess);
                // Volume and rate are applied again because echo and aideSonore leave the engine
                // at their offset volume and, for echo, a faster rate.
                setVolumeKali(volumeKali);
                setDebitKali(debitKali);
                speak(mess.toString());
            }
        } else if (v == texte) {
            // A tap on the field speaks the pending word without the length check the keys make,
            // then restarts the keyboard-hiding timer.
            if ((nAide > 0) && !mot.isEmpty()) {
                aideSonore(mot);
                while (getIndex() > 0) {
                    SystemClock.sleep(0);
                }
                SystemClock.sleep(300);
            }
            mot = "";
            timerSupprClavierVirtuel.cancel();
            timerSupprClavierVirtuel.start();
        }
        // Any key that did not return early clears the one-shot modifiers, so shift, circumflex
        // and dieresis each apply to a single key.
        marqMaj = false;
        marqCirc = false;
        marqTrema = false;
    }

    //enregistre la licence si le texte est "n!k?," suivi du compteur codé puis d'une virgule et du numéro de série codé
    private CharSequence testeLicence(CharSequence mess) {
        // The accepted layout is the 5-character prefix, a counter of 1 to 6 code letters, a comma
        // and exactly 9 code letters. For example, a counter of 2 letters needs a total length of
        // 5 + 2 + 1 + 9 = 17, which is the 6 + counter + 9 test below.
        final int nLicChar = 15;
        String sLic = mess.toString();
        StringBuilder counter = new StringBuilder();
        StringBuilder serialNo = new StringBuilder();
        // The length test comes before substring(0, 5), so text shorter than the prefix is
        // returned as it is instead of throwing.
        if (sLic.length() > 4 && sLic.substring(0, 5).equals("n!k?,")) {
            char ch = 'x';
            int j;
            // The counter loop stops at a comma, at a letter codeChif rejects, or at a seventh
            // digit. Since at most seven characters are read from index 5 on, a text longer than
            // 15 characters keeps every charAt in range.
            if (sLic.length() > nLicChar) {
                for (j = 5; ; ) {
                    ch = codeChif(sLic.charAt(j++));
                    if (ch == 'x' || ch == ',') {
                        break;
                    }
                    if ((counter.append(ch)).length() > 6) {
                        ch = 'x';
                        break;
                    }
                }
            } else ch = 'x';
            //fin de gestion du compteur
            if (ch != 'x' && counter.length() > 0 &&
                    sLic.length() == 6 + counter.length() + 9) {
                int parm = 6 + counter.length();
                // The serial part must hold exactly 9 accepted code letters; a comma or any other
                // letter there rejects the whole entry.
                for (j = parm; j < parm + 9; j++) {
                    ch = codeChif(sLic.charAt(j));
                    if (ch == 'x' || ch == ',') {
                        ch = 'x';
                        break;
                    }
                    serialNo.append(ch);
                }
                //numéro de série de 9 chiffres
                if (serialNo.length() == 9) {
                    enrLic(counter.toString(), serialNo.toString());
                } else ch = 'x';
            } else ch = 'x';
            // Any failure along the way leaves ch at 'x', which picks the rejection phrase.
            // Otherwise enrLic has been called and the success phrase is returned.
            return (ch != 'x' ? "license enregistrée" : "numéro de licence incorrect");
        } else return mess;
    }

    /**
     * The configuration file in the data folder is rewritten only when it already exists: it is
     * deleted and recreated with fixed sections. The two decoded numbers go into the "[no serie]"
     * section, each on its own line, and every other value is a constant rather than the current
     * settings.
     */
    public static void enrLic(String licNo, String serialNo) {
        File f2;
        // get the path to sdcard
        String pathToExternalStorage = Environment.getExternalStorageDirectory().toString();
        String directoryName = pathToExternalStorage + KALI_DATA_PATH;
        // réécrit le fichier de configuration s'il existe
        f2 = new File(directoryName + "Kalinux.ini");
        if (f2.exists()) {
            try {
                f2.delete();
                FileWriter writer = new FileWriter(directoryName + "Kalinux.ini");
                writer.write("[chemin]\n");
                writer.write(pathToExternalStorage + KALI_DATA_PATH + "\n");
                writer.write("\n");
                writer.write("[no serie]\n");
                writer.write(licNo);
                writer.write("\n");
                writer.write(serialNo);
                writer.write("\n");
                writer.write("[langues]\n");
                writer.write("2\n");
                writer.write("francais=3\n");
                writer.write("english=5\n");
                writer.write("\n");
                writer.write("[voix]\n");
                writer.write("5\n");
                writer.write("Patrick=1\n");
                writer.write("Michel=1\n");
                writer.write("Guillemette=1\n");
                writer.write("Tom=2\n");
                writer.write("Rosalind=2\n");
                writer.write("\n");
                writer.write("[reglages]\n");
                writer.write("langue=1\n");
                writer.write("langue_auto=0\n");
                writer.write("voix=3\n");
                writer.write("volume=10\n");
                writer.write("debit=5\n");
                writer.write("hauteur=6\n");
                writer.write("prosodie=8\n");
                writer.write("pause=8\n");
                writer.write("proso_nat=8\n");
                writer.write("mode_lecture=0\n");
                writer.write("compta=1\n");
                writer.write("epellation=0\n");
                writer.write("articulation=0\n");
                writer.write("syntaxe=1\n");
                writer.write("coef_declinaison=100\n");
                writer.write("coef_accent=100\n");
                writer.write("coef_allongement=100\n");
                writer.write("coef_volume=100\n");
                writer.write("coef_debit=100\n");
                writer.write("coef_hauteur=100\n");
                writer.write("coef_hasard_proso_norm=50\n");
                writer.write("coef_hasard_proso_nat=1\n");
                writer.write("\n");
                writer.write("[francais]\n");
                writer.write("debit=0\n");
                writer.write("[english]\n");
                writer.write("debit=0\n");
                writer.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * The string goes in at the selection start; a selection range is not replaced. Once the text
     * holds NM_CAR_MESS characters, nothing more is added. For example, "bonjour" with the cursor
     * at 3 and "x" becomes "bonxjour" with the cursor at 4, which has to be set again because
     * setText moves it.
     */
    private void ecrit(String s) {
        mess = texte.getText();
        if (mess.length() >= NM_CAR_MESS) return;
        curseur = (short) texte.getSelectionStart();
        mess1 = mess.subSequence(0, curseur);
        mess2 = mess.subSequence(curseur, mess.length());
        mess = mess1.toString() + s + mess2.toString();
        texte.setText(mess);
        curseur += s.length();
        texte.setSelection(curseur, curseur);
    }

    /***** fin des fonctions liées aux boutons de l'interface *****/

    /***** les fonctions liées à l'audio *****/
    public void echo(String s) {
        // echo stops speech that is playing, so each echo interrupts the previous one instead of
        // waiting behind it.
        if (getIndex() > 0) {
            stop();
        }
        mess = texte.getText();
        // A full text gets the too-long warning at normal volume and rate in the feedback
        // language, even when echo is off. Language indices other than 1 or 2 speak nothing.
        if (mess.length() >= NM_CAR_MESS) {
            setVolumeKali(volumeKali);
            setDebitKali(debitKali);
            switch (nVoix > 0 ? getNLangueVoixKaliStd(nVoix) : getLangueKali()){
                case 1:
                    speak("message trop long !"); break;
                case 2:
                    speak("message too long!");
            }
            return;
        }
            if (nEcho == 0) {
                return;
            }
            // The echo is spoken at an offset volume and 3 steps faster. With defaults that is
            // volume 10 + 6 - 10 = 6 and rate 5 + 3 = 8. Both stay set on the engine until
            // something sets them again.
            setVolumeKali((short) (volumeKali + nEcho - 10));
            setDebitKali((short) (debitKali + 3));    //écho plus rapide que la parole normale
            speak(s);
    }

    //écho suivant langue de la synthèse
    public void echoFrEn(String sF, String sA) {
            // The language is the fixed voice's language, or the engine's current one when nVoix
            // is 0. Values other than 1 or 2 speak nothing.
            switch (nVoix > 0 ? getNLangueVoixKaliStd(nVoix) : getLangueKali()) {
                case 1:
                    echo(sF);
                    break;
                case 2:
                    echo(sA);
            }
    }

    //sans tenir compte des options echo
    public static void aideSonore(String s) {
        // Unlike echo, aideSonore ignores the text length and uses the normal rate, but it is
        // silent when nAide is 0. Volume follows the same offset rule, for example 10 + 6 - 10 =
        // 6.
        if (nAide == 0) {
            return;
        }
        if (getIndex() > 0) {
            stop();
        }
        setVolumeKali((short) (volumeKali + nAide - 10));
        setDebitKali(debitKali);
        speak(s);
    }

    //aide sonore (sans tenir compte des options echo)
    public static void aideSonoreFrEn(String sF, String sA) {
        // The language is chosen the same way as in echoFrEn, but the phrase is spoken through
        // aideSonore, so the help level rather than the echo level controls it.
        switch (nVoix > 0 ? getNLangueVoixKaliStd(nVoix) : getLangueKali()) {
            case 1:
                aideSonore(sF);
                break;
            case 2:
                aideSonore(sA);
        }
    }

    /***** fin des fonctions liées à l'audio *****/

    /***** les fonctions liées à l'utilisation de la carte SD *****/

    private boolean verifyVersion() {
        // This returns true only when the data folder has version.txt and its first line equals
        // the first line of the asset version.txt. A missing file, a different line or an
        // IOException leaves it false, and onCreate then copies the assets.
        AssetManager am = this.getAssets();
        InputStream inputs = null;
        String pathToExternalStorage, directoryName;
        String verCard, verAssets;
        boolean memeVersion = false;
        //dossier des données KALI sur la carte SD
        pathToExternalStorage = Environment.getExternalStorageDirectory().toString();
        directoryName = pathToExternalStorage + KALI_DATA_PATH;
        File fDst = new File(directoryName + "version.txt");
        if (fDst.exists()) {
            try {
                inputs = am.open("version.txt");
                FileInputStream fIn = new FileInputStream(directoryName + "version.txt");
                InputStreamReader isr = new InputStreamReader(inputs);
                BufferedReader br = new BufferedReader(isr);
                verAssets = br.readLine();
                System.out.println(verAssets);
                InputStreamReader isr2 = new InputStreamReader(fIn);
                BufferedReader br2 = new BufferedReader(isr2);
                verCard = br2.readLine();
                System.out.println(verCard);
                //comparaison des versions (logicielle et fichiers de données Kali)
                memeVersion = verAssets.equals(verCard);
                br.close();
                isr.close();
                br2.close();
                isr2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return memeVersion;
    }

    /**
     * Each asset at the root is copied into the data folder, except the five names listed below.
     * getExternalStoragePublicDirectory(KALI_DATA_PATH) resolves to the same folder under the
     * storage root that verifyVersion reads.
     */
    private boolean copyAssets() {
        AssetManager am = this.getAssets();
        OutputStream outputs = null;
        InputStream inputs = null;
        File destExtDir;
        String[] assetFiles = null;
        try {
            // Lists the root of the assets. If this fails, assetFiles stays null and the method
            // returns false.
            assetFiles = am.list("");
        } catch (IOException e) {
            Log.e("InstallKaliData", "Failed to get asset file list", e);
        }
        //dossier des données KALI sur la carte SD
        destExtDir = Environment.getExternalStoragePublicDirectory(KALI_DATA_PATH);
        // if this folder does not exits, create it
        if (!destExtDir.exists()) {
            // The folder is created if it is absent, and failure to create it stops the install,
            // which makes onCreate finish the activity.
            if (!destExtDir.mkdirs()) {
                Log.e("InstallKaliData", "impossible de créer le dossier");
                return false;
            }
        }
        if (assetFiles != null) {
            //copie les fichiers du dossier "assets" dans le dossier KALI sur la carte SD
            for (String filename : assetFiles) {
                if (filename.equals("images") || filename.equals("sounds")
                        || filename.equals("webkit") || filename.equals("databases")
                        || filename.equals("kioskmode")) continue;
                // A file that fails to copy is logged and skipped; the method still returns true
                // once the asset list has been read.
                try {
                    inputs = am.open(filename);
                    File f1 = new File(destExtDir, filename);
                    outputs = new FileOutputStream(f1);
                    copyFile(inputs, outputs);
                    inputs.close();
                    outputs.flush();
                    outputs.close();
                } catch (IOException e) {
                    Log.e("InstallKaliData", "Failed to copy asset file: " + filename, e);
                }
            }
            return true;
        } else {
            Log.e("InstallKaliData", "impossible de lire les fichiers");
            return false;
        }
    }

    /**
     * Data is copied in 1 KB chunks until read returns -1. The caller opens and closes both
     * streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /***** fin des fonctions liées à l'utilisation de la carte SD *****/
    CountDownTimer timerSupprClavierVirtuel = new CountDownTimer(4000, 100) {
        // The countdown runs 4 s and ticks every 100 ms, so it hides the soft keyboard about 40
        // times. Every touch, onResume and a tap on the text restart it, so the keyboard stays
        // hidden until 4 s after the last touch.
        public void onTick(long millisUntilFinished) {
            // onTick runs on the thread that started the timer, the UI thread here. That is why it
            // can read the field's window token directly.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(texte.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        public void onFinish() {
        }
    };

    CountDownTimer timerRemetCurseur = new CountDownTimer(2000, 100) {
        public void onTick(long millisUntilFinished) {
            if (curseur != (short) texte.getSelectionStart()) {
                texte.setSelection(curseur, curseur);
            }
        }

        public void onFinish() {
        }
    };

    /***** nettoyage à la finalisation de l'activité *****/
    @Override
    protected void onDestroy() {
        // lance la méthode exitKali de l'interface Kali libérant toutes les ressources engagées
        exitKali();
        // The engine is released first, then the timer is cancelled so no tick touches the field
        // after the activity is gone.
        shutdown();
        //arrêt du timer de suppression du clavier virtuel
        timerSupprClavierVirtuel.cancel();
        metrics = null;
        // The static tables are emptied and set to null. onCreate allocates new ones, and code
        // that reads them between this point and the next onCreate finds null.
        for (iMess = 0; iMess < nbMess; iMess++) {
            tMess[iMess] = null;
        }
        for (iMess = 0; iMess < nbMessPrio; iMess++) {
            tMessPrio[iMess] = null;
        }
        tMess = null;
        tMessPrio = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            @NonNull String permissions[], @NonNull int[] grantResults) {
        // An empty result means the request was cancelled, and this counts as refused. Granted,
        // the activity starts again with the permission; refused, it is logged and closed.
        if (Build.VERSION.SDK_INT >= 23) {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                    // If request is cancelled, the result arrays are empty.
                    if ((grantResults.length > 0)
                            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        marqAuthEcritSD = true;
                        // recreate() runs onCreate again, and this time the permission check takes
                        // the granted branch and goes on to copy the assets and start the engine.
                        recreate();
                    } else {
                        marqAuthEcritSD = false;
                        Log.e("AutorisationEcritSD", "non");
                        finish();
                    }
                    return;
                }
            }
        }
    }

    /*****
     attribue un chiffre à une lettre-code (utilisé pour la saisie de la licence)
     *****/

    public static char codeChif(char cha) {
        // Ten lower-case letters map to ten different digits, a comma maps to itself, and any
        // other character, capitals included, maps to 'x'. testeLicence uses 'x' as its reject
        // marker.
        return (cha == 'p' ? '4' :
                cha == 's' ? '1' :
                        cha == 'f' ? '0' :
                                cha == 't' ? '5' :
                                        cha == 'v' ? '2' :
                                                cha == 'b' ? '6' :
                                                        cha == 'm' ? '8' :
                                                                cha == 'd' ? '7' :
                                                                        cha == 'n' ? '9' :
                                                                                cha == 'z' ? '3' :
                                                                                        cha == ',' ? ',' :
                                                                                                'x');
    }

}
