package com.cyronix.messenger;

import java.time.LocalDate;
import java.time.ZoneId;

/** App-wide settings. */
public final class Config {
    private Config() {
    }

    /** The app's server; the system property cyronix.server points runs and tests at another one. */
    public static final String SERVER_URL = System.getProperty("cyronix.server", "https://server.example");

    /** The schedule's clock: lessons, Today and the widgets run on this zone whatever the phone's zone. */
    public static final ZoneId ZONE = ZoneId.of("Europe/Samara");

    /** The Monday of an even week; every second week from it is even too. */
    public static final LocalDate EVEN_WEEK_MONDAY = LocalDate.of(2024, 9, 9);
}
