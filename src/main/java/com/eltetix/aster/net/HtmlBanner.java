/*
 * Renders a banner as a full-width, single-cell table whose centered text is enlarged and uses the
 * text and background colors given at construction.
 */
package com.eltetix.aster.net;

/**
 * Emit a HTML-formatted banner message.
 */
public class HtmlBanner extends HtmlPage.Component {
    @Override
    public void emitHtml(StringBuilder outputStr) {
        outputStr.append("<p><table text=\"" + textColor_ + "\" bgcolor=\"" + bgColor_
            + "\" width=\"100%\">\n");
        outputStr.append("<tr align=center>\n");
        // The text is appended as given, so any markup it contains becomes part of the page.
        outputStr.append("<td><font size=\"+2\">" + text_ + "</font></td>\n");
        outputStr.append("</tr>\n");
        outputStr.append("</table></p>\n");
    }

    public HtmlBanner(String text, String textColor, String bgColor) {
        text_ = text;
        textColor_ = textColor;
        bgColor_ = bgColor;
    }

    private String text_;
    private String textColor_;
    private String bgColor_;
}
