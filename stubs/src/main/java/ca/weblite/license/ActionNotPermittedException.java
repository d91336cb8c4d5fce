/*
 * Stand-in for the licensing client's exception for an action the licence does not permit (the
 * client is not rebuilt here).
 */
package ca.weblite.license;

import java.net.URL;

public class ActionNotPermittedException extends Exception {
    public ActionNotPermittedException(String message, URL infoUrl, URL upgradeUrl) {
        super(message);
    }
}
