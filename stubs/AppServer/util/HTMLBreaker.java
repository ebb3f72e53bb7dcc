// Stand-in for the AppServer framework's HTMLBreaker (the framework can't be had):
// cuts a text into the pieces between delimiters, one call at a time.
package AppServer.util;

public class HTMLBreaker {
  private String text;
  private int pos = 0;

  public HTMLBreaker(String text) {
    this.text = text == null ? "" : text;
  }

  public boolean hasMoreElements() {
    return pos < text.length();
  }

  /** the text up to the next delimiter, "" once all is used */
  public String nextElement(String delimiter) {
    if (pos >= text.length()) return "";
    int end = text.indexOf(delimiter, pos);
    if (end == -1) end = text.length();
    String element = text.substring(pos, end);
    pos = Math.min(text.length(), end + delimiter.length());
    return element;
  }
}
