package ma.achamel.adan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Catalogue des sons d'adhan disponibles dans l'app.
 *
 * <p>Trois natures de son :
 * <ul>
 *   <li>asset local embarqué (l'adhan classique),</li>
 *   <li>son distant téléchargé à la demande et stocké dans
 *       {@code filesDir/adan/},</li>
 *   <li>son personnel importé par l'utilisateur, stocké dans
 *       {@code filesDir/adan/perso/}.</li>
 * </ul>
 *
 * <p>L'ID d'un son sert de clé dans les préférences.
 */
public final class AdhanSounds {

    /** Préfixe des sons personnels (l'ID d'un tel son = "perso:&lt;nom de fichier&gt;"). */
    private static final String PERSO = "perso:";

    /** Base Assabile pour les téléchargements à la demande. */
    private static final String ASSABILE = "https://media.assabile.com/assabile/adhan_3435370/";
    /**
     * Credit shown for every downloaded sound. The embedded sound and personal imports carry an
     * empty credit.
     */
    private static final String ASSABILE_CREDIT = "assabile.com";

    /** Les sons proposés : l'asset embarqué puis les sons téléchargeables. */
    private static final List<Sound> PROPOSED = Arrays.asList(
            new Sound("adan",            "الأذان",                                     "Adhan",                            "adan/Adan.mp3", null, "", false),
            new Sound("qazabri",         "عمر القزابري — المغرب",           "Omar Al-Qazabri — Maroc",        null, ASSABILE + "f77bff859f61.mp3", ASSABILE_CREDIT, false),
            new Sound("marrouch",        "كمال محمد المروش — المغرب",     "Kamal Mohamed El Marrouch — Maroc", null, ASSABILE + "dedbc7c0f60c.mp3", ASSABILE_CREDIT, false),
            new Sound("ramadan-saad",    "محمد رمضان سعد — الحرم المكي",   "Mohamed Ramadan Saad — Masjid al-Haram, La Mecque", null, ASSABILE + "e9bb86af0d30.mp3", ASSABILE_CREDIT, false),
            new Sound("makkah-fajr",     "أذان الفجر — الحرم المكي",          "Adhan du Fajr — Masjid al-Haram, La Mecque", null, ASSABILE + "518b4e081437.mp3", ASSABILE_CREDIT, false),
            new Sound("madinah",         "أذان — الحرم المدني",                "Adhan — Masjid an-Nabawi, Médine", null, ASSABILE + "b30ca9a3e115.mp3", ASSABILE_CREDIT, false),
            new Sound("madinah-fajr",    "أذان الفجر — الحرم المدني",         "Adhan du Fajr — Masjid an-Nabawi, Médine", null, ASSABILE + "efc564e3b1d2.mp3", ASSABILE_CREDIT, false),
            new Sound("abdelbasset-fajr","عبد الباسط عبد الصمد — أذان الفجر، مصر", "Abdelbasset Abdessamad — Adhan du Fajr, Égypte", null, ASSABILE + "1125f640d83b.mp3", ASSABILE_CREDIT, false),
            new Sound("najjar",          "محمود مصطفى النجار",                 "Mahmoud Mostafa An-Najjar", null, ASSABILE + "8e9025f379f2.mp3", ASSABILE_CREDIT, false),
            new Sound("doukali",         "الدوكالي محمد العالم",                "Ad-Doukali Mohamed Al-Alem", null, ASSABILE + "c5c12e0cdba9.mp3", ASSABILE_CREDIT, false),
            new Sound("banna",           "محمود علي البنا — القاهرة، مصر",  "Mahmoud Ali Al-Banna — Le Caire, Égypte", null, ASSABILE + "48f9d6984758.mp3", ASSABILE_CREDIT, false),
            new Sound("abourhiq-fajr",   "إبراهيم جبر أبو رحيق — أذان الفجر، مصر", "Ibrahim Jabr Abou Rhiq — Adhan du Fajr, Égypte", null, ASSABILE + "e37acc95ebe1.mp3", ASSABILE_CREDIT, false));

    /** Un son disponible. {@code asset} non-null ⇒ asset local ; {@code url} ⇒ téléchargeable. */
    public static final class Sound {
        /**
         * Stored as the preference key. Renaming an existing id makes saved choices resolve to
         * nothing, so they fall back to the system sound.
         */
        public final String id;
        public final String nameAr;
        public final String nameFr;
        /**
         * At most one of asset and url is set. Personal sounds have neither and are located
         * through their id.
         */
        final String asset;   // null pour téléchargeable et perso
        final String url;     // null pour asset et perso
        public final String credit;
        public final boolean personal;
        Sound(String id, String nameAr, String nameFr, String asset, String url,
              String credit, boolean personal) {
            this.id = id; this.nameAr = nameAr; this.nameFr = nameFr;
            this.asset = asset; this.url = url; this.credit = credit; this.personal = personal;
        }
        public String name(boolean arabic) { return arabic ? nameAr : nameFr; }
    }

    private AdhanSounds() {}

    // ---------- chemins -----------------------------------------------------------------

    private static File dir(Context ctx) { return new File(ctx.getApplicationContext().getFilesDir(), "adan"); }
    private static File persoDir(Context ctx) { return new File(dir(ctx), "perso"); }

    /** Fichier local d'un son téléchargé. */
    private static File downloaded(Context ctx, Sound s) { return new File(dir(ctx), s.id + ".mp3"); }

    /** Présence d'un asset embarqué non vide. */
    static boolean hasAsset(Context ctx, String assetName) {
        // openFd throws when the asset is absent, and that is reported as false rather than
        // propagated.
        try (AssetFileDescriptor fd = ctx.getAssets().openFd(assetName)) {
            // A zero-length asset counts as missing, so an empty placeholder never appears in the
            // list.
            return fd.getLength() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------- catalogue ---------------------------------------------------------------

    /** Tous les sons disponibles : perso d'abord (tri alphabétique), puis proposés. */
    public static List<Sound> all(Context ctx) {
        List<Sound> out = new ArrayList<>();
        // listFiles returns null while the perso directory does not exist yet, i.e. before the
        // first import.
        File[] ps = persoDir(ctx).listFiles();
        if (ps != null) {
            // All files share one parent, so sorting by path orders them by file name.
            Arrays.sort(ps);
            for (File f : ps) {
                // The file name serves as the display name in both languages and as the id suffix,
                // e.g. "perso:adhan.mp3".
                out.add(new Sound(PERSO + f.getName(), f.getName(), f.getName(),
                        /*asset*/null, /*url*/null, /*credit*/"", true));
            }
        }
        for (Sound s : PROPOSED) {
            // An embedded sound whose asset is missing or empty is left out. find() then returns
            // null for it, and setSource plays the system sound instead.
            if (s.asset != null && !hasAsset(ctx, s.asset)) continue;
            out.add(s);
        }
        return out;
    }

    /** Son par ID (perso ou proposé). Null si inconnu. */
    public static Sound find(Context ctx, String id) {
        // Rebuilds the whole list on every call, including a directory listing and asset checks. A
        // null id matches nothing.
        for (Sound s : all(ctx)) if (s.id.equals(id)) return s;
        return null;
    }

    /** Le son est-il prêt à être lu (asset, perso OU déjà téléchargé) ? */
    public static boolean isReady(Context ctx, Sound s) {
        // A downloadable sound is ready only once adan/<id>.mp3 exists. download() creates that
        // file only after a complete copy.
        return s.asset != null || s.personal || downloaded(ctx, s).isFile();
    }

    // ---------- téléchargement à la demande ---------------------------------------------

    /**
     * Télécharge le son distant dans {@code filesDir/adan/<id>.mp3}. Doit être
     * appelée HORS du thread UI : il y a du réseau et du I/O disque. Lève en cas
     * d'erreur. No-op si déjà prêt ou sans URL.
     */
    public static void download(Context ctx, Sound s) throws IOException {
        // The isReady check also returns early for embedded and personal sounds, whose url is
        // null.
        if (isReady(ctx, s) || s.url == null) return;
        File target = downloaded(ctx, s);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdir " + parent);
        }
        // Bytes go to a .tmp file and are renamed at the end. An interrupted download therefore
        // never leaves a partial <id>.mp3 that isReady would accept.
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection con = (HttpURLConnection) new URL(ma.achamel.core.Streams.remote(s.url)).openConnection();
        // Timeouts are in milliseconds: 15 s to connect, and 30 s without data during a read.
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        try {
            // Any status other than 200, redirects included, is an error, and nothing is written
            // to the target.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode());
            }
            try (InputStream in = con.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                copy(in, out);
            }
            if (!tmp.renameTo(target)) throw new IOException("rename " + tmp);
        } finally {
            con.disconnect();
            // Removes the partial file after any failure. After a successful rename the .tmp no
            // longer exists.
            if (tmp.exists()) tmp.delete();
        }
    }

    // ---------- son perso ---------------------------------------------------------------

    /** Copie le fichier son choisi par l'utilisateur dans le dossier perso. */
    public static String importSound(Context ctx, Uri src) throws IOException {
        final ContentResolver cr = ctx.getContentResolver();
        // Récupère un nom d'affichage (pour l'UI et pour l'ID).
        String name = "adhan.mp3";
        try (Cursor cur = cr.query(src,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) {
                name = cur.getString(0);
            }
        }
        // Sanitize pour le système de fichiers.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        final File d = persoDir(ctx);
        if (!d.isDirectory() && !d.mkdirs()) throw new IOException("mkdir " + d);
        final File f = new File(d, name);
        try (InputStream in = cr.openInputStream(src);
             OutputStream out = new FileOutputStream(f)) {
            if (in == null) throw new IOException("lecture impossible");
            copy(in, out);
        } catch (IOException e) {
            // An empty or partial copy is not left behind as a playable sound.
            f.delete();
            throw e;
        }
        return PERSO + name;
    }

    /** Supprime un son perso (no-op sinon). Retourne true si supprimé. */
    public static boolean deletePersonal(Context ctx, String id) {
        // Only ids with the perso prefix map to a file. Any other id returns false without
        // touching the disk.
        if (!id.startsWith(PERSO)) return false;
        File f = new File(persoDir(ctx), id.substring(PERSO.length()));
        return f.delete();
    }

    // ---------- lecture -----------------------------------------------------------------

    /** Charge le son dans {@code mp} — gère asset embarqué / téléchargé / perso. */
    public static void setSource(Context ctx, MediaPlayer mp, String id) throws IOException {
        Sound s = find(ctx, id);
        // Unknown ids play the device default sound. This includes an embedded sound whose asset
        // is missing.
        if (s == null) {
            // Fallback sur le son par défaut de l'OS (alarme, sinon notification).
            Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // The alarm default can be null on devices with no alarm sound configured.
            if (ring == null) ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mp.setDataSource(ctx, ring);
            return;
        }
        if (s.personal) {
            File f = new File(persoDir(ctx), s.id.substring(PERSO.length()));
            mp.setDataSource(f.getPath());
        } else if (s.asset != null) {
            // The asset lives inside the APK, so playback needs its start offset and length, not
            // just the descriptor. MediaPlayer allows closing the descriptor once setDataSource
            // returns.
            try (AssetFileDescriptor fd = ctx.getAssets().openFd(s.asset)) {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            File f = downloaded(ctx, s);
            // A downloadable sound that was chosen but never fetched, or whose file was deleted,
            // falls back the same way as an unknown id.
            if (!f.isFile()) {
                // Non téléchargé : fallback sur le son par défaut de l'OS.
                Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (ring == null) ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mp.setDataSource(ctx, ring);
            } else {
                mp.setDataSource(f.getPath());
            }
        }
    }

    // ---------- helpers -----------------------------------------------------------------

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until read reports end of stream.
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
