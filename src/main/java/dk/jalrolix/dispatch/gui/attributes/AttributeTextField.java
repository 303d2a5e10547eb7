package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.language.GuiConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A text input field.
 * 
 * <p>Supports input validators and change detection.
 */
public class AttributeTextField extends JTextField implements AttributeInput {

  /**
   * Allow a field to be enabled / disabled by double clicking it.
   * 
   * <p>This method adds a mouse listener for double clicks, which performs the
   * given action on the field and then toggles its enabled state.
   * 
   * @param time The field to toggle.
   * @param action The action performed before toggling
   */
  public static <F extends AttributeTextField> void toggleField(F time, Consumer<F> action) {
    // On a double click, the action runs first and then the enabled state flips. Focus moves into
    // the field when it becomes enabled and away when it becomes disabled.
    time.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          action.accept(time);
          time.setEnabled(!time.isEnabled());
          if (time.isEnabled()) {
            time.requestFocus();
          } else {
            time.transferFocus();
          }
        }
        super.mouseClicked(e);
      }
    });
  }

  /**
   * Longest text shown. Longer text is cut to this many characters and followed by " [...]".
   */
  private static final int PROPERTY_FIELD_WIDHT = 120;

  private String pattern = null;
  /**
   * Baseline for change detection. While it is null, hasInputChanged is false.
   */
  protected String original = null;
  protected Color originalColor;
  private JLabel label;
  private boolean changeBackground = true;

  private boolean emptyStringAllowed = false;
  private boolean multilineAllowed;
  /**
   * Used to differ between a real text and the value presented in the GUI when a default
   * value is set.
   */
  private boolean currentValueIsNull = true;
  private String defaultText = null;
  /**
   * Full text while the display is cut short. getText returns it in place of the shown text.
   */
  private String allText = null;
  /**
   * The editability requested by callers, restored once the text fits again.
   */
  private boolean isEditable = true;

  public  AttributeTextField() {
    originalColor = getBackground();
    addKeyListener(new KeyAdapter() {
      @Override
      public synchronized void keyPressed(KeyEvent e) {
        // Typing into a field that never got a value compares against "", so any typed text counts
        // as a change.
        if (original == null) {
          original = "";
        }
        checkValue();
      }

      @Override
      public synchronized void keyReleased(KeyEvent e) {
        checkValue();
      }
    });

    // Show the default text while the field is empty and unfocused.
    addFocusListener(new FocusListener() {
      @Override
      public void focusLost(FocusEvent e) {
        // Reads the shown text directly, bypassing the getText override that returns "" for the
        // default text.
        String s = AttributeTextField.super.getText();
        if ((s == null || s.length() == 0) && defaultText != null) {
          currentValueIsNull = true;
          AttributeTextField.super.setText(defaultText);
          checkValue();
        }
      }

      @Override
      public void focusGained(FocusEvent e) {
        // Removes the default text so the user types into an empty field.
        if (showDefaultText()) {
          currentValueIsNull = false;
          AttributeTextField.super.setText("");
          checkValue();
        }
      }
    });

    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          onDoubleClick();
        }
      }
    });
  }

  /** This may be overwritten in subclasses to interpret a double click.
   */
  protected void onDoubleClick() {
    if (!isEditable) {
      return;
    }
    JTextArea ta = new JTextArea(getText(), 5, 40);
    ta.setEditable(true);
    ta.setBackground(Color.WHITE);
    JScrollPane sp = new JScrollPane(ta);
    int r = JOptionPane.showConfirmDialog(this, sp, GuiConstants.standardServiceDescription(),
        JOptionPane.OK_CANCEL_OPTION);
    if (r == JOptionPane.OK_OPTION) {
      // Goes through setText, so long or multi-line edits are shown cut short again.
      setText(ta.getText());
      checkValue();
    }
  }

  /**
   * @param pattern makes it possible to add an input control, e.g. "[a-z]*".
   */
  public  AttributeTextField(String pattern) {
    this();
    setPattern(pattern);
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
    checkValue();
  }

  @Override
  public void setValue(String value) {
    // Only the first setValue sets the baseline. After setValue("a") and then setValue("b"), the
    // field counts as changed.
    if (original == null) {
      original = value;
    }
    setText(value);
  }

  @Override
  public void presetValue(String value) {
    // With a baseline of "", any non-empty preset value shows as changed.
    original = "";
    setText(value);
  }

  @Override
  public String getValue() {
    return getText();
  }

  @Override
  public void setLabel(JLabel label) {
    this.label = label;
  }

  public void changeBackground(boolean changeBackground) {
    this.changeBackground  = changeBackground;
  }

  /**
   * The colour shows the default text, a valid value or an invalid one, and the label turns bold
   * while the input differs from the baseline.
   */
  protected void checkValue() {
    if (changeBackground) {
      if (showDefaultText()) {
        setBackground(hasInputChanged() ? VALID_COLOR : DEFAULT_COLOR);
      } else if (isInputValid()) {
        setBackground(hasInputChanged() ? VALID_COLOR : originalColor);
      } else {
        setBackground(INVALID_COLOR);
      }
    }
    if (label != null) {
      label.setFont(label.getFont().deriveFont(
          hasInputChanged() ? Font.BOLD : Font.PLAIN));
    }
  }

  /**
   * True when the default text is shown instead of an empty value.
   * 
   * @see #setDefaultText(String)
   */
  private boolean showDefaultText() {
    return currentValueIsNull && defaultText != null;
  }

  private void mySetText(String text) {
    // An empty string is treated like null, so the default text shows for both.
    currentValueIsNull = text == null || text.length() == 0;
    super.setText(showDefaultText() ? defaultText : text);
    checkValue();
  }

  @Override
  public void setText(String text) {
    // Text with a line break shows its first line, up to 120 characters, followed by " [...]", and
    // becomes read-only. For example, "ab\ncd" shows "ab [...]", while getText still returns
    // "ab\ncd".
    final int i = text != null ? text.indexOf("\n") : -1;
    if (i != -1) {
      allText = text;
      mySetText(text.substring(0, Math.min(i, PROPERTY_FIELD_WIDHT)) + " [...]");
      // Calls super so that isEditable keeps the requested state and the else branch can restore
      // it.
      super.setEditable(false);
    } else if (text != null && text.length() > PROPERTY_FIELD_WIDHT) {
      allText = text;
      mySetText(text.substring(0, PROPERTY_FIELD_WIDHT) + " [...]");
      super.setEditable(false);
    } else {
      allText = null;
      mySetText(text);
      super.setEditable(isEditable);
    }
    super.setCaretPosition(0); // Make sure the beginning of the text is shown
  }
  
  @Override
  public String getText() {
    // The full text takes precedence. Otherwise the default text reads as "".
    if (allText != null) {
      return allText;
    } else if (showDefaultText()) {
      return "";
    } else {
      return super.getText();
    }
  }

  @Override
  public boolean hasInputChanged() {
    // Compares against getValue, so subclasses that override it are compared on their stored
    // value.
    return original != null && !original.equals(getValue());
  }

  @Override
  public boolean isInputValid() {
    String text = getText();
    // The pattern is matched against the trimmed text, but emptyStringAllowed tests the untrimmed
    // text. So "  " passes only if the pattern matches "".
    String textTrimmed = text.trim();
    if (isMultilineAllowed()) {
      /*
       * Line breaks are ignored when checking against the pattern.
       */
      textTrimmed = textTrimmed.replaceAll("[\r\n]+", "");
    }

    return pattern == null
        ? true
        : textTrimmed.matches(pattern)
        || (emptyStringAllowed && text.isEmpty());
  }

  /**
   * Depending on the pattern, empty strings may be a valid value of the text field.
   */
  public void setEmptyStringAllowed(boolean b) {
    emptyStringAllowed = b;
    checkValue();
  }

  public boolean isEmptyStringAllowed() {
    return emptyStringAllowed;
  }

  /**
   * Field will set this value and show it whenever it loses focus and the text is empty.
   */
  public void setDefaultText(String s) {
    defaultText = s;
    // Re-sets the current text so the default text shows at once if the field is empty.
    setText(getText());
    checkValue();
  }

  /**
   * @param b true to ignore line breaks when validating the text against the pattern.
   */
  public void setMultilineAllowed(boolean b) {
    multilineAllowed = b;
    checkValue();
  }

  public boolean isMultilineAllowed() {
    return multilineAllowed;
  }

  @Override
  public void setEditable(boolean editable) {
    isEditable = editable;
    super.setEditable(editable);
  }

  /**
   * Both the editor field and the label are made invisible when not active.
   * Also, the editor is disabled.
   * 
   * @param active the enable state
   */
  public void setActive(boolean active) {
    // The label follows the field's visibility only when one was set through setLabel.
    setVisible(active);
    setEnabled(active);
    if (label != null) {
      label.setVisible(active);
    }
  }
}
