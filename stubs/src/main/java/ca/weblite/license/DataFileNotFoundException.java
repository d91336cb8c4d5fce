/*
 * Stand-in for the licensing client's exception for a missing licence file (the client is not
 * rebuilt here).
 */
package ca.weblite.license;

public class DataFileNotFoundException extends Exception {
}
