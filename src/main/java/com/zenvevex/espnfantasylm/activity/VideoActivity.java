package com.zenvevex.espnfantasylm.activity;

import com.solrotix.video.EspnVideoPlayerActivity;

/** Plays the video at its intent data, full screen. */
public class VideoActivity extends EspnVideoPlayerActivity {
}
