/*
 * Provides a fixed array of sample cards, each holding a name, a printing label and a bundled
 * asset path. The private constructor stops the class from being instantiated.
 */
package uk.co.obdara.app;

public final class CardCatalog {
  public static final Card[] SAMPLES = {
    new Card("Charizard ex", "151 · 006/165", "cards/charizard.png"),
    new Card("Blastoise ex", "151 · 009/165", "cards/blastoise.png"),
    new Card("Venusaur ex", "151 · 003/165", "cards/venusaur.png"),
    new Card("Alakazam ex", "151 · 065/165", "cards/alakazam.png"),
    new Card("Mew ex", "151 · 151/165", "cards/mew.png"),
    new Card("Wigglytuff ex", "151 · 040/165", "cards/wigglytuff.png")
  };
  private CardCatalog() { }
  public static final class Card {
    public final String name, printing, asset;
    Card(String name, String printing, String asset) { this.name = name; this.printing = printing; this.asset = asset; }
  }
}
