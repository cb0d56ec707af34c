/*
 * Accumulates HTML text in one buffer that starts with an opening html tag and is closed by
 * toHtml. Lines, rules and list items are appended as formatted fragments, with a colour and a
 * FontSize level written into font tags; the item and line helpers all funnel into
 * addFormattedItem or addFormattedLine with black or Normal filled in. beginList and endList set a
 * flag that addItem checks, while the buildList methods return a standalone list string and leave
 * the buffer alone.
 */
package com.BrasaLin.Windows.Shared;

public class HtmlBuilder
  {

  public enum FontSize
    {
    Smaller(1),
    Small(2),
    Normal(3),
    Big(4),
    Bigger(5),
    Biggest(6);

    /**
     * Written straight into the font tag's size attribute, so levels run from 1 for Smaller to 6
     * for Biggest.
     */
    public final int Value;

    FontSize(int value)
      {
      Value = value;
      }
    }

  protected StringBuilder html;

  public HtmlBuilder()
    {
    try
      {
      reset();
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void reset()
    {
    try
      {
      // Replaces the buffer rather than clearing it, so anything built before is dropped and the
      // next fragment follows a fresh opening tag.
      html = new StringBuilder();
      html.append("<html>");
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addRule()
    {
    try
      {
      html.append("<hr>");
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  protected boolean inList = false;

  public void beginList(String listType)
    {
    try
      {
      inList = true;
      // listType goes into the type attribute as given; for example "a" gives <ol type="a">.
      String open = String.format("<ol type=\"%s\">", listType);
      html.append(open);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addItem(String text)
    {
    try
      {
      // Items added before beginList or after endList are dropped without any message.
      if (!inList)
        return;
      html.append(String.format("<li>%s</li>", text));
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void endList()
    {
    try
      {
      inList = false;
      html.append("</ol>");
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  /**
   * Builds an ordered list on its own StringBuilder; for items "x" and "y" it returns
   * <ol><li>x</li><li>y</li></ol>, and with no items just <ol></ol>.
   */
  public String buildList(String... items)
    {
    try
      {
      StringBuilder sb = new StringBuilder();
      sb.append("<ol>");
      for (String item : items)
        sb.append(String.format("<li>%s</li>", item));
      sb.append("</ol>");

      return sb.toString();
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }

    return "";
    }

  public String buildList2(String... items)
    {
    try
      {
      StringBuilder sb = new StringBuilder();
      sb.append("<ol>");
      for (String item : items)
        sb.append(String.format("<li>%s</li>", item));
      sb.append("</ol>");

      return sb.toString();
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }

    return "";
    }

  /**
   * Writes a complete ordered list into the buffer without reading or setting inList.
   */
  public void appendList(String... items)
    {
    try
      {

      html.append("<ol>");
      for (String item : items)
        {
        String text = String.format("<li>%s</li>", item);
        html.append(text);
        }

      html.append("</ol>");
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addFormattedItem(String text, String color, FontSize size)
    {
    try
      {
      // Writes a list item without checking inList; the colour goes in unquoted, so black yields
      // color=black.
      String item = String.format("<li><font size = \"%d\" color=%s>%s</font></li>", size.Value, color, text);
      html.append(item);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addSizedItem(String text, FontSize size)
    {
    try
      {
      addFormattedItem(text, "black", size);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addColoredItem(String text, String color)
    {
    try
      {
      addFormattedItem(text, color, FontSize.Normal);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addBlackItem(String text)
    {
    try
      {
      addColoredItem(text, "black");
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addFormattedLine(String text, String color, FontSize size)
    {
    try
      {
      // For addLine("Done") this appends <font size="3" color=black>Done</font><br>.
      String item = String.format("<font size=\"%d\" color=%s>%s</font><br>", size.Value, color, text);
      html.append(item);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addColoredLine(String text, String color)
    {
    try
      {
      addFormattedLine(text, color, FontSize.Normal);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public void addLine(String text)
    {
    try
      {
      addFormattedLine(text, "black", FontSize.Normal);
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    }

  public String toHtml()
    {
    try
      {
      // The constructor sets html through reset; this check rebuilds the buffer only if it is
      // still null.
      if (html == null)
        reset();

      // Appends to the shared buffer, so a second call returns text that also holds the first
      // call's closing tag; reset starts over.
      html.append("</html>");
      return html.toString();
      }
    catch (Exception e)
      {
      e.printStackTrace();
      }
    return "";
    }

  }
