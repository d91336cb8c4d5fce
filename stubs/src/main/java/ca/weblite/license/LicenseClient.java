/*
 * Stand-in for the licensing client, which is not rebuilt here. It holds no crypto, decodes
 * nothing and makes no key: the licence file is read as plain properties, and whether anyone
 * is registered is left to the subclass.
 */
package ca.weblite.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

public abstract class LicenseClient {

    private File privateKeyFile;
    private Properties data = new Properties();

    /**
     * Keeps the file; no key is read from it.
     */
    public void loadPrivateKey(File file) throws ClassNotFoundException, java.security.InvalidKeyException,
            InvalidKeySpecException {
        privateKeyFile = file;
    }

    /**
     * Reads the licence file as plain properties.
     * @throws DataFileNotFoundException While the licence file does not exist.
     */
    public void loadData() throws IOException, DataFileNotFoundException, BackingStoreException {
        File f = getLicenseKeyFile();
        if (!f.exists()) {
            throw new DataFileNotFoundException();
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        data = p;
    }

    /**
     * Copies a licence file to where it is kept.
     */
    public void storeLicenseFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public Properties getData() {
        return data;
    }

    /**
     * Fetches the licence for the code through loadRegistrationKey, stores it and reloads.
     */
    public void register(String key) throws IOException, BackingStoreException, InvalidKeyException {
        storeLicenseFile(loadRegistrationKey(key), getLicenseKeyFile());
        try {
            loadData();
        } catch (DataFileNotFoundException ex) {
            throw new IOException(ex);
        }
    }

    public abstract File getLicenseKeyFile();

    public abstract File loadRegistrationKey(String key) throws IOException, InvalidKeyException;

    public abstract boolean isRegistered();

    public static class RegistrationServerException extends IOException {
        public RegistrationServerException(String message) {
            super(message);
        }
    }
}
