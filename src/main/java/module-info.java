/**
 * Needs the preferences and desktop modules, and opens its package to reflection.
 */
module cbsw.pbw {
    requires java.prefs;
    requires java.desktop;
    
    opens cbsw.pbw;
}
