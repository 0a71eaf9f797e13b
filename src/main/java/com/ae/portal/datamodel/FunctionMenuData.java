/*
 * Gson fills these fields by reflection, so there are no setters and an absent key leaves the
 * field null.
 */
package com.ae.portal.datamodel;

/** One item of the config's "functionMenu": home, cache, logs, chooseline or openbrowser (with its url). */
public class FunctionMenuData {
    private String type;
    private String url;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
