/*
 * Simple value pair of a swatch's name and colour string, both set by the constructor.
 */
package ly.secret.android.model;

/**
 * A compose background colour: its display name and its colour as "#RRGGBB".
 */
public class Swatch {
  public String text;
  public String color;

  public Swatch(String text, String color) {
    this.text = text;
    this.color = color;
  }
}
