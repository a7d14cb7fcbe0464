package com.eltetix.aster.net;

/**
 * Emit a piece of a HTML-formatted text.
 */
public class HtmlText extends HtmlPage.Component {
    @Override
    public void emitHtml(StringBuilder outputStr) {
        // Appended verbatim, so the text may carry its own markup.
        outputStr.append(text_);
    }

    public HtmlText(String text) {
        text_ = text;
    }

    private String text_;
}
