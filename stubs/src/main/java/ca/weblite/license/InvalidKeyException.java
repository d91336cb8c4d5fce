/*
 * Stand-in for the licensing client's invalid key exception (the client is not rebuilt here).
 */
package ca.weblite.license;

public class InvalidKeyException extends Exception {
    public InvalidKeyException(String message) {
        super(message);
    }
}
