package ca.weblite.util;

import java.io.File;
import java.io.IOException;

/**
 * Path helpers for configuration values.
 */
public class IOUtils {

    /**
     * Returns the canonical form of the path, or the absolute path when it cannot be made
     * canonical.
     */
    public static String canonizePath(String path){
        File f = new File(path);
        try {
            // Resolves "." and ".." and, where the file system has them, symbolic links. A
            // relative path is taken against the working directory.
            return f.getCanonicalPath();
        } catch (IOException ex){
            return f.getAbsolutePath();
        }
    }

    /**
     * Takes "NAME=value" where the value is a list of paths separated by the path separator, and
     * canonizes each path; entries that start with "$" (variable references) are kept as they are.
     */
    public static String canonizeEnvironmentVariable(String var){
        int eq = var.indexOf('=');
        if ( eq < 0 ){
            // A string without "=" is returned unchanged.
            return var;
        }
        StringBuilder sb = new StringBuilder(var.substring(0, eq+1));
        // pathSeparator (":" or ";") has no special meaning in a regex. The -1 keeps trailing
        // empty entries, so "X=a:" keeps its trailing separator.
        String[] parts = var.substring(eq+1).split(File.pathSeparator, -1);
        for ( int i=0; i<parts.length; i++){
            if ( i > 0 ){
                sb.append(File.pathSeparator);
            }
            // Example: "X=lib:$HOME" becomes "X=<working dir>/lib:$HOME". Empty entries stay
            // empty.
            sb.append(parts[i].length() == 0 || parts[i].startsWith("$") ? parts[i] : canonizePath(parts[i]));
        }
        return sb.toString();
    }
}
