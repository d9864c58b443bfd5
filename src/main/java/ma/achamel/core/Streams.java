package ma.achamel.core;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Décompression transparente des fichiers livrés en .json.gz.
 */
public final class Streams {
    private Streams() {}

    /**
     * Renvoie le flux décompressé si l'entrée est du gzip (magic-bytes
     * 1f 8b), sinon le flux tel quel. Les deux octets lus sont rendus via
     * mark/reset sur le tampon du BufferedInputStream.
     */
    public static InputStream maybeGunzip(InputStream in) throws IOException {
        BufferedInputStream b = new BufferedInputStream(in, 65536);
        // Two bytes read within a mark limit of 2 keep reset valid. On empty or one-byte input,
        // read returns -1 and the stream passes through unchanged.
        b.mark(2);
        int b0 = b.read();
        int b1 = b.read();
        b.reset();
        return (b0 == 0x1f && b1 == 0x8b) ? new GZIPInputStream(b, 65536) : b;
    }

    /**
     * Si la propriété système "achamel.remote" est posée (ex. http://127.0.0.1:8080), remplace
     * par elle le schéma et l'hôte de {@code url} ; sinon renvoie {@code url} tel quel.
     */
    public static String remote(String url) {
        String base = System.getProperty("achamel.remote");
        return base == null ? url : base + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }
}
