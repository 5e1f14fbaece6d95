/*
 * Pairs a text string with an int position, both set at construction.
 */
package ly.secret.android.model;

public class Mask {
  public String text;
  public int position;

  public Mask (String text, int position) {
    this.text = text;
    this.position = position;
  }
}
