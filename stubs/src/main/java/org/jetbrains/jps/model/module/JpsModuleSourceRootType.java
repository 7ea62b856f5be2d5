// Stand-in for the IDE host (platform): kind of a module source root
package org.jetbrains.jps.model.module;
public interface JpsModuleSourceRootType<P> { boolean isForTests(); }
