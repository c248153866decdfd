/*
 * Stand-in for the speech engine's other libraries (KGlobal, KParle, KTrans, KAnalyse, Kali),
 * which can't be had here: MainActivity only loads them, so each is an empty library.
 */
