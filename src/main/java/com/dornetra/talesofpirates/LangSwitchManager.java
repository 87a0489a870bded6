/*
 * Keeps the user's language ("en" or "tc") in SharedPreferences, puts the game patch of that
 * language where the engine reads it, and decides whether a local patch file may stay. The package
 * dir getFilesDir()/d(88), filled by ResourceBootstrapper, holds the CN patch d(13) and the EN
 * patch d(84); the engine and IntegrityGuard.checkLocalOverrides read getFilesDir()/d(13).
 */
package com.dornetra.talesofpirates;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class LangSwitchManager {
    private static final String PREFS_NAME = "kop_lang";
    private static final String KEY_LANG = "lang";

    private LangSwitchManager() {}

    /**
     * "tc" when nothing is stored; every caller treats all but "en" as Traditional Chinese.
     */
    public static String getLang(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return "en".equals(sp.getString(KEY_LANG, "tc")) ? "en" : "tc";
    }

    public static void setLang(Context ctx, String lang) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LANG, "en".equals(lang) ? "en" : "tc").apply();
    }

    /**
     * Copies the EN or CN patch from the package dir over getFilesDir()/d(13), through a temp
     * file and a move; a missing source leaves things as they are.
     */
    public static void applyLanguageFiles(Context ctx, String lang) {
        File filesDir = ctx.getFilesDir();
        File pkgDir = new File(filesDir, KopStrCrypt.d(88));
        File src = new File(pkgDir, "en".equals(lang) ? KopStrCrypt.d(84) : KopStrCrypt.d(13));
        if (!src.isFile()) return;
        File dst = new File(filesDir, KopStrCrypt.d(13));
        File tmp = new File(filesDir, KopStrCrypt.d(13) + ".tmp");
        try {
            Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tmp.delete();
        }
    }

    public static boolean isHex64(String s) {
        return s != null && s.matches("[0-9a-fA-F]{64}");
    }

    /**
     * True when f is missing, or its SHA-256 equals shaCn, shaEn or a trusted hash stored by
     * ResourceBootstrapper after a verified download; otherwise IntegrityGuard.checkLocalOverrideFile
     * deletes f and its result is returned.
     */
    public static boolean checkLocalPatchOverride(Context ctx, File f, String shaCn, String shaEn) {
        if (!f.exists()) return true;
        String got;
        try {
            got = IntegrityGuard.sha256Stream(new FileInputStream(f));
        } catch (IOException e) {
            return false;
        }
        if (got != null) {
            SharedPreferences sp = ctx.getSharedPreferences(KopStrCrypt.d(122), Context.MODE_PRIVATE);
            String trustedCn = sp.getString(KopStrCrypt.d(123), "");
            String trustedEn = sp.getString(KopStrCrypt.d(124), "");
            if (got.equalsIgnoreCase(shaCn) || got.equalsIgnoreCase(shaEn)
                    || (isHex64(trustedCn) && got.equalsIgnoreCase(trustedCn))
                    || (isHex64(trustedEn) && got.equalsIgnoreCase(trustedEn))) {
                return true;
            }
        }
        return IntegrityGuard.checkLocalOverrideFile(f, shaCn);
    }
}
