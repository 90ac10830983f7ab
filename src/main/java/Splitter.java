/**
 * Cuts a text into lines of 64 columns, the last one shorter.
 */
public class Splitter
{
  public String[] split(String text)
  {
    String[] lines = new String[(text.length() + 63) / 64];
    for(int i = 0; i < lines.length; i++)
      lines[i] = text.substring(i * 64, Math.min(text.length(), (i + 1) * 64));
    return lines;
  }
}
