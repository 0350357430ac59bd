package com.velralix.velralix_abookn;

import android.app.Activity;

/**
 * 공지 화면 of the larger program, opened from push notifications. That program fills it; this part
 * only registers it.
 */
public class GNotice extends Activity {
}
