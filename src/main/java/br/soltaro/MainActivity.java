package br.soltaro;

import android.app.Activity;

/**
 * The embedding app's launcher activity; push notifications open it.
 */
public class MainActivity extends Activity {
}
