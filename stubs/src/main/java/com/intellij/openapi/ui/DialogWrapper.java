// Stand-in for the IDE host (platform UI): modal dialog with OK/Cancel, validation shown as a label; prints when headless
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

import javax.swing.*;
import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  private String title = "";
  private JComponent center;
  private JDialog window;
  private int exitCode = CANCEL_EXIT_CODE;
  private final JLabel errorLabel = new JLabel(" ");
  private final JButton okButton = new JButton("OK");
  private final JButton cancelButton = new JButton("Cancel");

  protected DialogWrapper(@Nullable Project project) {
    errorLabel.setForeground(Color.RED);
    okButton.addActionListener(e -> okPressed());
    cancelButton.addActionListener(e -> doCancelAction());
  }

  /**
   * Builds only the center panel here; the button row is built at show time, so createExtraActions
   * is read then, whereas the IDE builds the whole dialog in init.
   */
  protected void init() { center = createCenterPanel(); }

  protected abstract @Nullable JComponent createCenterPanel();

  protected @Nullable ValidationInfo doValidate() { return null; }

  protected Action[] createExtraActions() { return new Action[0]; }

  public String getTitle() { return title; }

  public void setTitle(String title) {
    this.title = title == null ? "" : title;
    if (window != null) window.setTitle(this.title);
  }

  public void setOKButtonText(String text) { okButton.setText(text); }

  public int getExitCode() { return exitCode; }

  public boolean isOK() { return exitCode == OK_EXIT_CODE; }

  public boolean showAndGet() {
    show();
    return isOK();
  }

  public void show() {
    // STUB_IDE_AUTO drives the dialog without a user, a hook the IDE dialog lacks: ok or apply
    // presses OK and any other value cancels, at once when headless, otherwise after a one-shot
    // 1.5 second timer.
    String auto = System.getenv("STUB_IDE_AUTO");
    if (GraphicsEnvironment.isHeadless()) {
      System.out.println("[dialog] " + title + " (headless)");
      if ("ok".equals(auto) || "apply".equals(auto)) autoOk(); else close(CANCEL_EXIT_CODE);
    } else if (SwingUtilities.isEventDispatchThread()) {
      showWindow(auto);
    } else {
      try {
        SwingUtilities.invokeAndWait(() -> showWindow(auto));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void showWindow(@Nullable String auto) {
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    JDialog dialog = window = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent e) { doCancelAction(); }
    });
    JPanel root = new JPanel(new BorderLayout(0, 8));
    root.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
    if (center != null) root.add(center, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    for (Action action : createExtraActions()) buttons.add(new JButton(action));
    buttons.add(okButton);
    buttons.add(cancelButton);
    JPanel south = new JPanel(new BorderLayout(0, 6));
    south.add(errorLabel, BorderLayout.NORTH);
    south.add(buttons, BorderLayout.SOUTH);
    root.add(south, BorderLayout.SOUTH);
    dialog.setContentPane(root);
    dialog.getRootPane().setDefaultButton(okButton);
    dialog.getRootPane().registerKeyboardAction(e -> { if (MenuSelectionManager.defaultManager().getSelectedPath().length == 0) doCancelAction(); },
      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    dialog.pack();
    dialog.setSize(Math.max(dialog.getWidth(), 460), dialog.getHeight());
    dialog.setLocationRelativeTo(owner);
    System.out.println("[dialog] " + title);
    if (auto != null) {
      Timer timer = new Timer(1500, e -> { if ("ok".equals(auto) || "apply".equals(auto)) autoOk(); else doCancelAction(); });
      timer.setRepeats(false);
      timer.start();
    }
    dialog.setVisible(true);
  }

  private void autoOk() {
    okPressed();
    if (exitCode != OK_EXIT_CODE) close(CANCEL_EXIT_CODE);
  }

  private void okPressed() {
    ValidationInfo info = doValidate();
    setErrorText(info == null ? null : info.message);
    if (info == null) doOKAction();
  }

  protected void setErrorText(@Nullable String text) {
    errorLabel.setText(text == null ? " " : text);
    if (window != null) window.setSize(Math.max(window.getWidth(), window.getPreferredSize().width), window.getHeight());
    if (text != null) System.out.println("[dialog] " + title + ": " + text);
  }

  protected void doOKAction() { close(OK_EXIT_CODE); }

  public void doCancelAction() { close(CANCEL_EXIT_CODE); }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    if (window != null) window.dispose();
    window = null;
    dispose();
  }

  /**
   * Empty here; the IDE's dispose also frees the dialog's disposable and its UI.
   */
  public void dispose() { }
}
