package com.elrilio.games.puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Android would play and Robolectric leaves to the test: bound services are created
 * and handed to bindService, and MediaPlayer knows the length of every sound it is given.
 */
final class Host {

    static MusicService music;
    static RewardedAdsService ads;

    static void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        music = bind(MusicService.class);
        ads = bind(RewardedAdsService.class);
    }

    private static <T extends Service> T bind(Class<T> type) {
        Application application = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(type);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, type),
                new ComponentName(application, type), service.onBind(null));
        return service;
    }

    /** MainMenu as the launcher starts it. */
    static MainMenu launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainMenu.class);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return menu;
    }
}
