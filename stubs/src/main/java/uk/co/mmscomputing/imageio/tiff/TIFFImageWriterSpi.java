/*
 * Stand-in for the mmscomputing TIFF writer plug-in, which no registry serves.
 * It hands every call on to the JDK's own TIFF writer, which it takes the place of
 * in the registry so that TIFF has one writer, as with the original plug-in.
 */
package uk.co.mmscomputing.imageio.tiff;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.spi.ImageWriterSpi;

public class TIFFImageWriterSpi extends ImageWriterSpi {

    public TIFFImageWriterSpi() {
        super("stubs", "1.0", new String[]{"tiff", "tif", "TIFF", "TIF"}, new String[]{"tif", "tiff"},
                new String[]{"image/tiff"}, "com.sun.imageio.plugins.tiff.TIFFImageWriter", STANDARD_OUTPUT_TYPE, null,
                false, null, null, null, null, false, null, null, null, null);
    }

    /** The JDK's TIFF writer provider, which does the real work. */
    private final ImageWriterSpi jdk = findJdk();

    @Override
    public void onRegistration(ServiceRegistry registry, Class<?> category) {
        registry.deregisterServiceProvider(jdk, ImageWriterSpi.class);
    }

    private static ImageWriterSpi findJdk() {
        Iterator<ImageWriterSpi> it = IIORegistry.getDefaultInstance().getServiceProviders(ImageWriterSpi.class, true);
        while (it.hasNext()) {
            ImageWriterSpi spi = it.next();
            if (!(spi instanceof TIFFImageWriterSpi) && spi.getClass().getName().contains("TIFF")) {
                return spi;
            }
        }
        throw new IllegalStateException("The JDK's TIFF writer is not registered");
    }

    @Override
    public boolean canEncodeImage(ImageTypeSpecifier type) {
        return jdk.canEncodeImage(type);
    }

    @Override
    public ImageWriter createWriterInstance(Object extension) throws IOException {
        return jdk.createWriterInstance(extension);
    }

    @Override
    public String getDescription(Locale locale) {
        return "TIFF writer handing on to the JDK";
    }
}
