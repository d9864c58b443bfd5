/*
 * Holds one mushaf verse with fixed text, position and page range, and splits the text into
 * display words once at construction. The hizb, thumn id and thumn start stay at 0 or null after
 * construction; only code in this package can set them, and callers read them through the
 * accessors.
 */
package ma.achamel.core;

/** Verset mushaf : texte et repères hizb/thumn. */
public final class Verse {
  public final int id;
  public final int surah;
  public final int number;
  public final int juz;
  public final int page;
  public final int pageEnd;
  public final String text;
  /** Mots découpés pour l'affichage. */
  public final String[] displayWords;

  int hizb;
  int thumnId;
  Thumn thumnStart;

  Verse(int id, int surah, int number, int juz, int page, int pageEnd, String text) {
    this.id = id;
    this.surah = surah;
    this.number = number;
    this.juz = juz;
    this.page = page;
    this.pageEnd = pageEnd;
    this.text = text;
    this.displayWords = ArabicText.splitWords(text);
  }

  public int hizb() {
    return hizb;
  }

  public int thumnId() {
    return thumnId;
  }

  public Thumn thumnStart() {
    return thumnStart;
  }

  public String reference() {
    return surah + ":" + number;
  }

  /** true si le texte contient le signe de prosternation (U+06E9). */
  public boolean isSajda() {
    return text.indexOf(0x06E9) >= 0;
  }

  /**
   * Maps verse number n to the single char 0xFC00 + n − 1, so verse 1 gives U+FC00 and verse 3
   * gives U+FC02.
   */
  public String numberGlyph() {
    return String.valueOf((char) (0xFC00 + number - 1));
  }
}
