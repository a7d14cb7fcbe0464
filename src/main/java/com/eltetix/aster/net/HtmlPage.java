/*
 * Builds an HTML document from a title, body colors and an ordered list of components. Callers set
 * the title and colors and add banners, text or other components. emitHtml then clears the
 * supplied builder and writes the head and the body opening. It has each component append its own
 * markup in insertion order, then closes the page.
 */
package com.eltetix.aster.net;

import java.util.Vector;

// Routines for generating an HTML page.
public class HtmlPage {
    protected static abstract class Component {
        public abstract void emitHtml(StringBuilder outputStr);
    }

    //////////////////////////////////////////////////////////////
    // HtmlPage routines
    //////////////////////////////////////////////////////////////
    public void titleIs(String title) {
        title_ = title;
    }

    public void bodyColorsAre(String textColor, String bgColor) {
        bodyTextColor_ = textColor;
        bodyBgColor_ = bgColor;
    }

    public void addComponent(Component component) {
        components_.add(component);
    }

    public void addBanner(String text) {
        // Default banner colors; the two-argument form keeps the same light background and changes
        // only the text color.
        addBanner(text, "black", "#eeeefa");
    }

    public void addBanner(String text, String textColor) {
        addBanner(text, textColor, "#eeeefa");
    }

    void addBanner(String text, String textColor, String bgColor) {
        HtmlBanner banner = new HtmlBanner(text, textColor, bgColor);
        addComponent(banner);
    }

    public void addText(String text) {
        HtmlText txt = new HtmlText(text);
        addComponent(txt);
    }

    public void emitHtml(StringBuilder outputStr) {
        // Clears the builder first, so anything it held before is lost and the result is exactly
        // one page.
        outputStr.setLength(0);
        emitPageStart(outputStr);
        for (Component c : components_)
            c.emitHtml(outputStr);
        emitPageEnd(outputStr);
    }

    private void emitPageStart(StringBuilder outputStr) {
        outputStr.append("<html>\n<head>\n");
        outputStr.append("<meta http-equiv=\"content-type\" ");
        outputStr.append("content=\"text/html; charset=UTF-8\">\n");
        outputStr.append("<title>" + title_ + "</title>\n");
        outputStr.append("</head>\n");
        outputStr.append("<body text=\"" + bodyTextColor_ + "\" bgcolor=\"" + bodyBgColor_ + "\">\n");
    }

    private void emitPageEnd(StringBuilder outputStr) {
        outputStr.append("</body>\n</html>\n");
    }

    public Vector<Component> components_ = new Vector<Component>();
    /**
     * Defaults used when titleIs or bodyColorsAre were never called.
     */
    private String title_ = "Untitled";
    private String bodyTextColor_ = "black";
    private String bodyBgColor_ = "white";
}
