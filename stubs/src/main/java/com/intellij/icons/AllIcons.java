// Stand-in for the IDE host (platform): the platform icons, drawn as small colored squares
package com.intellij.icons;
import java.awt.*;
import javax.swing.Icon;
public final class AllIcons {
  private AllIcons() {}
  public static final class Actions {
    /**
     * Unlike the platform's distinct images, some icons here share a color (Selectall and Rollback
     * draw the same blue square), so only toString tells them apart.
     */
    public static final Icon Execute = new Square(0x59A869, "Execute"), IntentionBulb = new Square(0xF4AF3D, "IntentionBulb"),
      Selectall = new Square(0x3592C4, "Selectall"), Unselectall = new Square(0x9AA7B0, "Unselectall"), Edit = new Square(0x6E6E6E, "Edit"),
      Rollback = new Square(0x3592C4, "Rollback"), InlaySecuredShield = new Square(0x499C54, "InlaySecuredShield");
  }
  public static final class General { public static final Icon GreenCheckmark = new Square(0x59A869, "GreenCheckmark"), Error = new Square(0xDB5860, "Error"); }
  public static final class Vcs { public static final Icon Ignore_file = new Square(0x9AA7B0, "Ignore_file"); }
  public static final class Javaee { public static final Icon PersistenceEntity = new Square(0x9876AA, "PersistenceEntity"); }
  public static final class Providers { public static final Icon Liquibase = new Square(0x2962FF, "Liquibase"); }
  public static final class Square implements Icon {
    private final Color color; private final String name;
    public Square(int rgb, String name) { this.color = new Color(rgb); this.name = name; }
    @Override public void paintIcon(Component c, Graphics g, int x, int y) { g.setColor(color); g.fillRect(x + 2, y + 2, 12, 12); }
    @Override public int getIconWidth() { return 16; }
    @Override public int getIconHeight() { return 16; }
    @Override public String toString() { return name; }
  }
}
