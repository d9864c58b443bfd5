package ma.achamel.core;

/**
 * Repère de lecture (thumn, huitième de hizb) : son hizb, sa position et le verset où il commence.
 * rub et nisf sont déduits de l'identifiant.
 */
public final class Thumn {
  public final int id;
  public final int hizb;
  public final int pos;
  public final int surah;
  public final int verse;
  public final int verseId;
  public final boolean mid;

  public Thumn(int id, int hizb, int pos, int surah, int verse, int verseId, boolean mid) {
    this.id = id;
    this.hizb = hizb;
    this.pos = pos;
    this.surah = surah;
    this.verse = verse;
    this.verseId = verseId;
    this.mid = mid;
  }

  /**
   * Two thumns per rub, counted from id 1: ids 1–2 give rub 1, ids 3–4 give rub 2.
   */
  public int rub() {
    return (id - 1) / 2 + 1;
  }

  /**
   * Four thumns per nisf: ids 1–4 give nisf 1, id 5 gives nisf 2.
   */
  public int nisf() {
    return (id - 1) / 4 + 1;
  }

  public String reference() {
    return surah + ":" + verse;
  }
}
