/*
 * Looks up localized message text in the "samessages" resource bundles and formats it with
 * MessageFormat. Loaded bundles are cached in a static map keyed by the locale's display name, and
 * the static initializer seeds that map with the US bundle. getBundleReference falls back to the
 * US entry for a null locale or a failed lookup. Both getString methods and formatString go
 * through that lookup, and the varargs getString also translates each argument as a key.
 */
package com.cisco.nesla.agent.impl.common;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internationalization Handler based on the ResourceBundle class.
 */
public class I18nHandler {
    static final Logger itsLogger = LoggerFactory.getLogger(I18nHandler.class);
    /**
     * Keyed by Locale.getDisplayName(), for example "English (United States)" for Locale.US under
     * an English default locale, so the key text depends on the JVM default locale.
     */
    private static Map<String, ResourceBundle> i18NBundle = new HashMap<String, ResourceBundle>();
    private static I18nHandler instance = null;
    private String bundle = "samessages";


    static {
        // Runs at class load. If the base bundle is missing, getBundle throws and class
        // initialisation fails, so the US fallback entry exists whenever the class is usable.
        final ResourceBundle rb = ResourceBundle.getBundle("samessages");
        i18NBundle.put(Locale.US.getDisplayName(), rb);
    }

    protected I18nHandler() {
    }

    public static I18nHandler getInstance() {
        if (instance == null) {
            instance = new I18nHandler();
        }
        return instance;
    }

    private ResourceBundle getBundleReference(final Locale loc) {
        ResourceBundle rb = null;

        try {
            if (loc != null) {
                if (i18NBundle.get(loc.getDisplayName()) != null) {
                    rb = i18NBundle.get(loc.getDisplayName());
                } else {
                    rb = ResourceBundle.getBundle(bundle, loc);
                    i18NBundle.put(loc.getDisplayName(), rb);
                }
            } else { // if null loc. assume US
                rb = i18NBundle.get(Locale.US.getDisplayName());
            }
        } catch (Exception e) {
            // en_US bundle should always exist.
            rb = i18NBundle.get(Locale.US.getDisplayName());
        }
        return rb;
    }

    public String getString(final String key, final Locale locale) {
        final ResourceBundle rb = getBundleReference(locale);
        String retString = "";
        if (rb != null) {
            // ResourceBundle.getString throws MissingResourceException for an unknown key. Only a
            // null bundle gives the empty string.
            retString = rb.getString(key);
        }
        return retString;
    }

    /**
     * Joins the default locale and charset, for example "en_US.UTF-8" for locale en_US with UTF-8.
     */
    public String getPidLocale() {
        final StringBuilder sb = new StringBuilder();

        if (Locale.getDefault() != null) {
            sb.append(Locale.getDefault().toString());
        }
        if (Charset.defaultCharset() != null) {
            sb.append(".");
            sb.append(Charset.defaultCharset().toString());
        }

        return sb.toString();
    }

    public Locale getEnvLocale() {
        return Locale.getDefault();
    }

    public Locale getEnglishLocale() {
        return Locale.US;
    }

    /**
     * Each arg is itself looked up as a key, and the translated text fills {0}, {1} and so on. Use
     * formatString to substitute raw values.
     */
    public String getString(final Locale locale, final String key, final String... args) {
        String newMsg = getString(key, locale);

        if (args != null && args.length > 0) {
            final Object[] newArgs = new Object[args.length];
            int idx = 0;
            for (final String arg : args) {
                newArgs[idx++] = getString(arg, locale);
            }
            newMsg = MessageFormat.format(newMsg, newArgs);
        }
        return newMsg;
    }


    public String formatString(final Locale locale, final String key, final Object... args) {
        String newMsg = getString(key, locale);

        if (args != null && args.length > 0) {
            newMsg = MessageFormat.format(newMsg, args);
        }
        return newMsg;
    }
}
