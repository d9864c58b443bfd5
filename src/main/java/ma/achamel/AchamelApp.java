package ma.achamel;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import ma.achamel.data.Prefs;
import ma.achamel.data.QuranRepository;

/**
 * Process-wide initialization: night mode from the saved preference, and preloading
 * the Qur'an data.
 */
public class AchamelApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Night mode is applied before any activity is created, so the first screen already uses
        // the saved setting.
        AppCompatDelegate.setDefaultNightMode(new Prefs(this).nightMode());
        QuranRepository.preload(this);
    }
}
