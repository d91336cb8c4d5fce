/*
 * Stand-in for the mmscomputing TIFF writer plug-in, which no registry serves.
 * It hands every call on to the JDK's own TIFF writer.
 */
package uk.co.mmscomputing.imageio.tiff;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;

public class TIFFImageWriterSpi extends ImageWriterSpi {

    public TIFFImageWriterSpi() {
        super("stubs", "1.0", new String[]{"tiff", "tif", "TIFF", "TIF"}, new String[]{"tif", "tiff"},
                new String[]{"image/tiff"}, null, STANDARD_OUTPUT_TYPE, null,
                false, null, null, null, null, false, null, null, null, null);
    }

    /** The JDK's TIFF writer provider, which does the real work. */
    static ImageWriterSpi jdk() {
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
        return jdk().canEncodeImage(type);
    }

    @Override
    public ImageWriter createWriterInstance(Object extension) throws IOException {
        return jdk().createWriterInstance(extension);
    }

    @Override
    public String getDescription(Locale locale) {
        return "TIFF writer handing on to the JDK";
    }
}
