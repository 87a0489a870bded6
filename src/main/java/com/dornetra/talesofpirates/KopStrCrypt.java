/*
 * The project's string table. d(index) returns the entry of kopstr.properties, a plain UTF-8
 * settings file that ships beside this class; an index without an entry gives "".
 */
package com.dornetra.talesofpirates;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class KopStrCrypt {
    private static final Properties TABLE = load();

    private KopStrCrypt() {}

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = KopStrCrypt.class.getResourceAsStream("kopstr.properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        return p;
    }

    public static String d(int index) {
        return TABLE.getProperty(Integer.toString(index), "");
    }
}
