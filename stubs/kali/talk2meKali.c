/*
 * Stand-in for the speech engine (libtalk2meKali.so), which can't be had here: a speech renderer
 * behind an audio device. It makes no sound. It keeps the settings that MainActivity hands it and
 * writes each utterance to standard error, one line with the language, voice, volume, rate and
 * pitch in force, then the text. An utterance lasts in real time in proportion to its length,
 * 10 + rate characters a second (15 at the default rate 5), and getIndex() reports it meanwhile.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#define FN(name) Java_com_alnelio_alpha6_MainActivity_##name

static jshort langue, langueAuto, volume, debit, hauteur;
/* voice of each language: index 1 French, 2 English */
static jshort voix[3];

/* the utterance in progress: its length in characters (0: none), its start and its pace */
static jsize longueur;
static double debut;
static int cadence;

static double maintenant(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

JNIEXPORT void JNICALL FN(createEngine)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL FN(createBufferQueueAudioPlayer)(JNIEnv *env, jclass cls) {}

/* the starting settings, those of Kalinux.ini's [reglages] and [langues] */
JNIEXPORT void JNICALL FN(initKali)(JNIEnv *env, jclass cls)
{
    langue = 1;
    langueAuto = 0;
    voix[1] = 3;
    voix[2] = 5;
    volume = 10;
    debit = 5;
    hauteur = 6;
    longueur = 0;
}

JNIEXPORT void JNICALL FN(setDebitKali)(JNIEnv *env, jclass cls, jshort p) { debit = p; }

JNIEXPORT void JNICALL FN(setVolumeKali)(JNIEnv *env, jclass cls, jshort p) { volume = p; }

JNIEXPORT void JNICALL FN(setHauteurKali)(JNIEnv *env, jclass cls, jshort p) { hauteur = p; }

JNIEXPORT jshort JNICALL FN(getHauteurKali)(JNIEnv *env, jclass cls) { return hauteur; }

JNIEXPORT void JNICALL FN(setDiagLangueKali)(JNIEnv *env, jclass cls, jshort p) { langueAuto = p; }

JNIEXPORT void JNICALL FN(setLangueKali)(JNIEnv *env, jclass cls, jshort p)
{
    if (p == 1 || p == 2) langue = p;
}

JNIEXPORT jshort JNICALL FN(getLangueKali)(JNIEnv *env, jclass cls) { return langue; }

JNIEXPORT void JNICALL FN(setVoixKali)(JNIEnv *env, jclass cls, jshort p) { voix[langue] = p; }

/* the voices of Kalinux.ini's [voix]: Patrick, Michel, Guillemette French, Tom, Rosalind English */
JNIEXPORT jshort JNICALL FN(getNLangueVoixKaliStd)(JNIEnv *env, jclass cls, jshort n)
{
    return (n >= 1 && n <= 3) ? 1 : (n == 4 || n == 5) ? 2 : 0;
}

JNIEXPORT jboolean JNICALL FN(speak)(JNIEnv *env, jclass cls, jstring text)
{
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    fprintf(stderr, "kali: langue=%d%s voix=%d volume=%d debit=%d hauteur=%d: %s\n", langue,
            langueAuto ? " (auto)" : "", voix[langue], volume, debit, hauteur, s);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, text, s);
    longueur = (*env)->GetStringLength(env, text);
    debut = maintenant();
    cadence = 10 + debit;
    return JNI_TRUE;
}

/* 0 when nothing is being said, else the position (from 1) of the character being said */
JNIEXPORT jshort JNICALL FN(getIndex)(JNIEnv *env, jclass cls)
{
    jsize position;
    if (longueur == 0) return 0;
    position = (jsize) ((maintenant() - debut) * cadence);
    if (position >= longueur) {
        longueur = 0;
        return 0;
    }
    return (jshort) (position + 1);
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jclass cls) { longueur = 0; }

JNIEXPORT void JNICALL FN(exitKali)(JNIEnv *env, jclass cls) { longueur = 0; }

JNIEXPORT void JNICALL FN(shutdown)(JNIEnv *env, jclass cls) { longueur = 0; }
