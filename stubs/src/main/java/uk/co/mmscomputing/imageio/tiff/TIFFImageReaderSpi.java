/*
 * Stand-in for the mmscomputing TIFF reader plug-in, which no registry serves.
 * It hands every call on to the JDK's own TIFF reader, which it takes the place of
 * in the registry so that TIFF has one reader, as with the original plug-in.
 */
package uk.co.mmscomputing.imageio.tiff;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.spi.ImageReaderSpi;

public class TIFFImageReaderSpi extends ImageReaderSpi {

    public TIFFImageReaderSpi() {
        super("stubs", "1.0", new String[]{"tiff", "tif", "TIFF", "TIF"}, new String[]{"tif", "tiff"},
                new String[]{"image/tiff"}, "com.sun.imageio.plugins.tiff.TIFFImageReader", STANDARD_INPUT_TYPE, null,
                false, null, null, null, null, false, null, null, null, null);
    }

    /** The JDK's TIFF reader provider, which does the real work. */
    private final ImageReaderSpi jdk = findJdk();

    @Override
    public void onRegistration(ServiceRegistry registry, Class<?> category) {
        registry.deregisterServiceProvider(jdk, ImageReaderSpi.class);
    }

    private static ImageReaderSpi findJdk() {
        Iterator<ImageReaderSpi> it = IIORegistry.getDefaultInstance().getServiceProviders(ImageReaderSpi.class, true);
        while (it.hasNext()) {
            ImageReaderSpi spi = it.next();
            if (!(spi instanceof TIFFImageReaderSpi) && spi.getClass().getName().contains("TIFF")) {
                return spi;
            }
        }
        throw new IllegalStateException("The JDK's TIFF reader is not registered");
    }

    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        return jdk.canDecodeInput(source);
    }

    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException {
        return jdk.createReaderInstance(extension);
    }

    @Override
    public String getDescription(Locale locale) {
        return "TIFF reader handing on to the JDK";
    }
}
