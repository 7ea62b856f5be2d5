// Stand-in for the IDE host (platform): more data keys (module, selected items, context component)
package com.intellij.openapi.actionSystem;
import com.intellij.openapi.module.Module;
public class PlatformCoreDataKeys extends CommonDataKeys {
  public static final DataKey<Module> MODULE = DataKey.create("module");
  public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("selectedItems");
  public static final DataKey<Object> SELECTED_ITEM = DataKey.create("selectedItem");
  public static final DataKey<java.awt.Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
}
