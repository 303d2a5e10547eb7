/*
 * A Swing text field for a time of day written as H:MM or HH:MM, where a leading "+" means the
 * next day; parseTime turns the text into minutes, or -1 when it is blank or "-". checkValue first
 * rewrites runs of digits into that form and then falls through to the inherited check.
 * isInputValid adds two rules to the inherited pattern match: ordering against one linked field,
 * and membership in an optional list of When intervals. setBefore and setAfter keep at most one
 * linked field and listen to its document, so edits there re-run validation here.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.time.When;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AttributeTimeOfDay extends AttributeTextField implements AttributeInput.Shrink {

  /**
   * A missing field, or a blank field that allows blanks, counts as having no time; a field that
   * forbids blanks is not undefined even when it is blank.
   */
  private static boolean undefined(AttributeTimeOfDay timeOfDay) {
    return timeOfDay == null || (timeOfDay.isEmptyStringAllowed() && timeOfDay.isEmpty());
  }

  /**
   * When set, validation also requires this field and its linked field to be both blank or both
   * filled.
   */
  private boolean matchEmptyState = false;

  private static String getPattern(boolean allowEmptyString) {
    if (allowEmptyString) {
      // With blanks allowed the pattern also accepts "-" and whitespace; "24:00" is accepted only
      // as that literal text, while other hours run from 0 to 23 with one or two digits.
      return "-|\\s*|24:00|(\\+|)(?:(2[0-3])|([0-1]?[0-9])):([0-5][0-9])";
    } else {
      return "24:00|(\\+|)(?:(2[0-3])|([0-1]?[0-9])):([0-5][0-9])";
    }
  }

  public AttributeTimeOfDay() {
    this(true);
  }

  public AttributeTimeOfDay(boolean allowEmptyString) {
    super(getPattern(allowEmptyString));
    setEmptyStringAllowed(allowEmptyString);
    setPreferredSize(new Dimension(60, (int) getPreferredSize().getHeight()));
    setSize(new Dimension(200, 30));
    this.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent evt) {
        // Deferred to the event queue so the whole text is selected after the focus event has been
        // handled, and typing then replaces the old time.
        SwingUtilities.invokeLater(AttributeTimeOfDay.this::selectAll);
      }
    });
  }

  @Override
  protected void onDoubleClick() {
  }

  public void setWhen(When when) {
    // A null or non-fixed When shows as "-", which parseTime reads back as -1.
    setValue(when == null || !when.isFixed() ? "-" : When.toHourString(when.getFrom()));
  }

  private List<When> validInterval;

  /**
   * A null list accepts any time; otherwise the time must fall inside at least one interval, and
   * validation is re-run at once.
   */
  public void setValidityInterval(List<When> when) {
    validInterval = when;
    checkValue();
  }

  public void setTimeOfDay(int t) {
    setValue(When.toHourString(t));
  }

  private AttributeTimeOfDay before;
  private AttributeTimeOfDay after;
  /**
   * Calls the inherited checkValue rather than the override, so a change in the linked field only
   * re-validates this field and never reformats its text.
   */
  DocumentListener relationListener = new DocumentListener() {
    @Override
    public void changedUpdate(DocumentEvent e) {
      AttributeTimeOfDay.super.checkValue();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      AttributeTimeOfDay.super.checkValue();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      AttributeTimeOfDay.super.checkValue();
    }
  };

  /**
   * Clears any after-link, because only one link is kept; when both fields are filled, this
   * field's time must be later than the time in before.
   */
  public void setBefore(AttributeTimeOfDay before, boolean sameEmptyState) {
    this.matchEmptyState = sameEmptyState;
    if (after != null) {
      after.getDocument().removeDocumentListener(relationListener);
      after = null;
    }
    if (this.before != null) {
      this.before.getDocument().removeDocumentListener(relationListener);
    }
    this.before = before;
    if (before != null) {
      before.getDocument().addDocumentListener(relationListener);
    }
    checkValue();
  }

  /**
   * Mirror of setBefore: drops any before-link and requires this field's time to be earlier than
   * the time in after.
   */
  public void setAfter(AttributeTimeOfDay after, boolean sameEmptyState) {
    this.matchEmptyState = sameEmptyState;
    if (before != null) {
      before.getDocument().removeDocumentListener(relationListener);
      before = null;
    }
    if (this.after != null) {
      this.after.getDocument().removeDocumentListener(relationListener);
    }
    this.after = after;
    if (after != null) {
      after.getDocument().addDocumentListener(relationListener);
    }
    checkValue();
  }

  @Override
  protected void checkValue() {
    String t = getText().trim();
    // plus prefix
    int i = t.startsWith("+") ? 1 : 0;
    String pre = t.startsWith("+") ? "+" : "";
    // Three or more digits get a colon after the first one, so "123" becomes "1:23", and the caret
    // moves to the end.
    if (t.matches("(\\+|)\\d\\d\\d+")) {
      setText(pre + t.charAt(i) + ":" + t.charAt(i + 1) + t.charAt(i + 2));
      super.setCaretPosition(getText().length());
    } else if (t.matches("(\\+|)\\d:\\d\\d\\d")) {
      setText(pre + t.charAt(i) + t.charAt(i + 2) + ":" + t.charAt(i + 3) + t.charAt(i + 4));
      super.setCaretPosition(getText().length());
    } else {
      super.checkValue();
    }
  }

  @Override
  public boolean isInputValid() {
    if (super.isInputValid()) {
      try {
        boolean validBeforeAfter = true;

        if (before != null || after != null) {
          // With matchEmptyState, a filled field needs a filled link and a blank field needs a
          // blank link; undefined(null) is true, so the unset side of the pair never counts
          // against the field.
          boolean emptyStateValid =
              !matchEmptyState || undefined(this) == (undefined(before) && undefined(after));
          boolean ignoreBeforeAfter = undefined(this);
          boolean beforeValid = ignoreBeforeAfter || validBefore();
          boolean afterValid = ignoreBeforeAfter || validAfter();
          validBeforeAfter = beforeValid && afterValid && emptyStateValid;
        }

        boolean isWithinInterval = validInterval();
        return validBeforeAfter && isWithinInterval;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    } else {
      return false;
    }
  }

  public boolean isEmpty() {
    return Objects.equals(getTimeOfDay(), -1);
  }

  private boolean validBefore() {
    return undefined(before) || compare(before.getTimeOfDay(), getTimeOfDay());
  }

  private boolean validAfter() {
    return undefined(after) || compare(getTimeOfDay(), after.getTimeOfDay());
  }

  private boolean validInterval() {
    return validInterval == null || validInterval.stream().anyMatch(i -> i.contains(getTimeOfDay()));
  }

  /**
   * Null is treated as -1. When both times are present the order must be strict, so 60 against 60
   * fails; otherwise the result is true only when both times are absent.
   */
  private boolean compare(Integer before, Integer after) {
    before = before == null ? -1 : before;
    after = after == null ? -1 : after;
    return before != -1 && after != -1 ? before < after : before == after;
  }

  public Integer getTimeOfDay() {
    return parseTime();
  }

  private Integer parseTime() {
    String f = getText();
    // Blank text or "-" means no time and yields -1.
    if (f.trim().length() == 0 || f.trim().matches("-")) {
      return -1;
    }
    Pattern p = Pattern.compile("(\\+|)(\\d+):(\\d\\d)");
    Matcher m = p.matcher(f);

    if (m.matches()) {
      // A "+" prefix adds one day of 1440 minutes, so "+1:30" gives 1440 plus When.inMinutes(1,
      // 30).
      final int day = m.group(1).isEmpty() ? 0 : 24 * 60;
      return day + When.inMinutes(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }
    // Text that does not fit the shape, such as a half-typed "12:", yields null, which compare
    // reads as -1.
    return null;
  }
}
