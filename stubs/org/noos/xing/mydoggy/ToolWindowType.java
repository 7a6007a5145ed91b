// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// how a tool window shows: docked at a border of its manager or floating in its own window.
package org.noos.xing.mydoggy;

/**
 * Only DOCKED and FLOATING exist in this stub, whereas MyDoggy also has sliding and other floating
 * kinds.
 */
public enum ToolWindowType { DOCKED, FLOATING }
