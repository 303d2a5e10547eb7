package dk.jalrolix.dispatch.gui.timerelation;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;

/**
 * A label that fits its given width by cutting the end of its text, preferably at a word boundary,
 * and appending "...". The truncation is recomputed on every {@code componentResized} event.
 *
 * <p>When built from a prefix and a following part (see {@link #setFullText(String, String)}),
 * only the part after the prefix is rendered bold. Bolding is done with HTML in the label's own
 * text; the markup is not counted when measuring width against the available space.
 */
public class CroppingLabel extends JLabel {
    private String fullText = "";
    private int boldFrom = 0;

    public CroppingLabel() {
        super();
        // Recomputes on every resize because the cut depends on the current width. Until the first
        // layout the width is 0, so any non-empty text shows as just "...".
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                refreshTruncatedText();
            }
        });
    }

    /**
     * Sets plain text with no bold part. See {@link #setFullText(String, String)}.
     */
    public void setFullText(String text) {
        setFullText(text != null ? text : "", "");
    }

    /**
     * Stores {@code plainPrefix + boldPart} as the label's text, rendering {@code boldPart} bold.
     */
    public void setFullText(String plainPrefix, String boldPart) {
        plainPrefix = plainPrefix != null ? plainPrefix : "";
        boldPart = boldPart != null ? boldPart : "";
        this.fullText = plainPrefix + boldPart;
        // Truncation only removes the end of the text, so this index still marks where the bold
        // part starts in the truncated string.
        this.boldFrom = plainPrefix.length();
        refreshTruncatedText();
    }

    @Override
    public Dimension getMaximumSize() {
        // Height stays at the preferred height, while the width is unbounded so the label can take
        // all the horizontal space the layout offers.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    private void refreshTruncatedText() {
        FontMetrics fm = getFontMetrics(getFont());
        String truncated = TimeRelationSlotUtil.truncate(fm, fullText, getWidth());
        setText(toDisplayText(truncated));
    }

    /**
     * Reconstructs a display string from an already-truncated full string, rendering only the part
     * after {@link #boldFrom} in bold. Returns the string unchanged (not rebuilt as HTML) when no
     * bold part remains.
     */
    private String toDisplayText(String truncated) {
        // Covers an empty bold part and a cut that reaches into the prefix; the text is then set
        // as it is, without HTML.
        if (boldFrom >= truncated.length()) {
            return truncated;
        }
        String plain = truncated.substring(0, boldFrom);
        String bold = truncated.substring(boldFrom);
        return "<html>" + escape(plain) + "<b>" + escape(bold) + "</b></html>";
    }

    private static String escape(String text) {
        // "&" must be replaced first, or the "&" of the entities added afterwards would be escaped
        // a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
