/*
 * Turns media-button key presses into commands for EspnAudioService. Only key-down events are
 * handled. Pause, play, play/pause and stop each map to an intent carrying the matching service
 * action, and any other key starts nothing. The broadcast's stop_on_pause flag is copied onto the
 * outgoing intent, or false if the broadcast has none.
 */
package com.solrotix.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A single button press delivers both a down and an up event, so acting only on the down
        // sends one command instead of two.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent i = null;
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    i = new Intent(context, EspnAudioService.class);
                    i.setAction(EspnAudioService.ACTION_PAUSE);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    i = new Intent(context, EspnAudioService.class);
                    i.setAction(EspnAudioService.ACTION_PLAY);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    i = new Intent(context, EspnAudioService.class);
                    i.setAction(EspnAudioService.ACTION_PLAY_PAUSE);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    i = new Intent(context, EspnAudioService.class);
                    i.setAction(EspnAudioService.ACTION_STOP);
                    break;
            }
            if (i != null) {
                i.putExtra("com.solrotix.audio.stop_on_pause",
                        intent.getBooleanExtra("com.solrotix.audio.stop_on_pause",
                                false));
                context.startService(i);
            }
        }
    }

}
