/*
 * Stand-in for the 360 game SDK (a sign-in and billing service that no registry serves): the
 * activity that shows its screens. It shows nothing; Matrix answers for it.
 */
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
