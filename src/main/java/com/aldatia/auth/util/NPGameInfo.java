package com.aldatia.auth.util;

import com.aldatia.toollist_three.view.NPPreRegistrationPage;

/** Listeners the game registers for the tool list. */
public class NPGameInfo {
    /** Told the pre-registration page's results; may stay null. */
    public static NPPreRegistrationPage.OnPreRegListener toollistPreListener = null;
}
