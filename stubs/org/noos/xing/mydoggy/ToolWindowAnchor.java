// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the border of the manager where a tool window docks.
package org.noos.xing.mydoggy;

public enum ToolWindowAnchor { LEFT, RIGHT, TOP, BOTTOM }
