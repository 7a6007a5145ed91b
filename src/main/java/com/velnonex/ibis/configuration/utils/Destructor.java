package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DesignerToolWindowManager;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEditSupport;

import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindow;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;
import org.noos.xing.mydoggy.plaf.ui.DockedContainer;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowDescriptor;
import org.noos.xing.mydoggy.plaf.ui.cmp.event.ShortcutProcessor;
import org.noos.xing.mydoggy.plaf.ui.content.MyDoggyTabbedContentManagerUI;

/**
 * This class provides helpers to eliminate the memory leaks of IBIS.
 */
public final class Destructor
{
    /** The tracer for this class. */
    private static IBISTracer Tracer = IBISTracer.getTracer(Destructor.class);
    
    /**
     * Remove all entries of the given tabbed pane to
     * eliminate memory leaks, e.g., converter projects.
     * @param tabbedPane - The tabbed pane being cleaned up.
     */
    public static void destruct (JTabbedPane tabbedPane)
    {
        // A null pane is ignored without logging.
        if (tabbedPane == null)
        {
            return;
        }
        try
        {
            // Listeners are detached before removeAll so that tab removal does not call back into
            // them while the pane is being torn down.
            ChangeListener [] tabbedPaneChangeListeners
                                    = tabbedPane.getChangeListeners();
            for (int counter = 0; counter < tabbedPaneChangeListeners.length;
                                                             counter++)
            {
                tabbedPane.removeChangeListener(
                                        tabbedPaneChangeListeners [counter]);
            }
            tabbedPane.removeAll();
        }
        catch (Exception ex)
        {
            // Any failure is logged and swallowed, so callers never see an exception from here.
            Tracer.error("Could not destruct the given tabbed pane.", ex);
        }
    }
    
    /**
     * Remove all entries of the given tree to
     * eliminate memory leaks, e.g., converter projects.
     * @param tree - The tree being cleaned up.
     */
    public static void destruct (JTree tree)
    {
        try
        {
            // removeAllGUIListener accepts null itself, so it runs before the null check.
            removeAllGUIListener(tree);
            if (tree != null)
            {
                tree.removeAll();
            }
        }
        catch (Exception ex)
        {
            Tracer.error("Could not destruct the given tree.", ex);
        }
    }
    
    /**
     * Remove all entries of the given splitpane to
     * eliminate memory leaks, e.g., converter projects.
     * @param splitPane - The splitPane being cleaned up.
     */
    public static void destruct (JSplitPane splitPane)
    {
        try
        {
            removeAllGUIListener(splitPane);
            if (splitPane != null)
            {
                splitPane.removeAll();
            }
        }
        catch (Exception ex)
        {
            Tracer.error("Could not destruct the given splitpane.", ex);
        }
    }
    
    /**
     * Remove all entries of the given panel to
     * eliminate memory leaks, e.g., converter projects.
     * @param panel - The panel being cleaned up.
     */
    public static void destruct (JPanel panel)
    {
        try
        {
            removeAllGUIListener(panel);
            if (panel != null)
            {
                panel.removeAll();
            }
        }
        catch (Exception ex)
        {
            Tracer.error("Could not destruct the given panel.", ex);
        }
    }
    
    /**
     * Remove all entries of the given undoable-edit-support to
     * eliminate memory leaks, e.g., converter projects.
     * @param undoableEdit - The undoable-edit-support being cleaned up.
     */
    public static void destruct (UndoableEditSupport undoableEdit)
    {
        if (undoableEdit != null)
        {
            try
            {
                for (UndoableEditListener ue
                                        : undoableEdit.getUndoableEditListeners())
                {
                    undoableEdit.removeUndoableEditListener(ue);
                }
            }
            catch (Exception ex)
            {
                Tracer.error("Could not destruct the given undoable edit.", ex);
            }
        }
    }
    
    /**
     * Destructor for the MyDoggyToolWindowManager.
     * It is the super class of IS and Designer specific
     * manager classes responsible to enhance GUIs by
     * dockable toolware like the project explorer.
     * @param toolWindowManager The MyDoggyToolWindowManager that
     *                          wants to be cleaned up.
     */
    public static void destruct (MyDoggyToolWindowManager toolWindowManager)
    {
        try
        {
            // Both instanceof checks are false for null. A null manager then fails at
            // getToolWindows and is only logged.
            if (toolWindowManager instanceof DesignerToolWindowManager)
            {
                ((DesignerToolWindowManager)toolWindowManager)
                                                    .setDrawSurface(null);            
            }
            if (toolWindowManager instanceof ISToolWindowManager)
            {
                ((ISToolWindowManager)toolWindowManager).setPersister(null);
            }
            // Read before unregistering, so the windows can still be cleaned up after the manager
            // has dropped them.
            ToolWindow [] toolWindows = toolWindowManager.getToolWindows();
            toolWindowManager.unregisterAllToolWindow();
            if (toolWindows != null)
            {
                // Every tool window is cast to MyDoggyToolWindow. Any other type throws, and the
                // steps after it are skipped.
                for (ToolWindow toolWindow : toolWindows)
                {
                    ((MyDoggyToolWindow)toolWindow).cleanup();
                }
            }
            toolWindowManager.getContentManager().removeAllContents();
            toolWindowManager.removeNotify();
            toolWindowManager.removeAll();

            // Reflective listener sweep, run last, after contents and tool windows are gone.
            removeListeners(toolWindowManager);
        }
        catch (Exception ex)
        {
            // The first failing step ends the whole teardown. The steps after it do not run.
            Tracer.error("Cannot destruct a MyDoggyToolWindowManager instance.", ex);
        }
    }
    
    /**
     * Resolves the memory leaks introduced by
     * ShortcutProcessors and Focus Listeners registered by
     * the MyDoggyToolWindowManager.
     * @param component The component to which this operation should
     *                  be limited to.
     */
    public static void resolveMemoryLeaks (java.awt.Component component)
    {
        // Both passes share one rule: a listener is removed only if its manager can be resolved
        // and canBeRemovedForComponent accepts it.
        resolveRegisteredMyDoggyShortcutProcessors(component);
        resolveRegisteredMyDoggyFocusOwnerListener(component);
    }
    
    /**
     * Tests whether or not the given MyDoggyToolWindowManager instance
     * can be removed. The manager can be removed if the given component
     * is found among its parents before an IBISConfigurationSuite is reached,
     * or if no IBISConfigurationSuite is among its parents.
     * @param myDoggyToolWindowManager - The manager object that maybe will be removed.
     * @param component - The component that will be removed.
     * @return true if the manager may be removed (without any side-effects for the GUI),
     *         false otherwise.
     */
    private static boolean canBeRemovedForComponent (MyDoggyToolWindowManager
                                                     myDoggyToolWindowManager,
                                                     java.awt.Component
                                                     component)
    {
        // A null manager yields false. Listeners whose manager could not be resolved are kept.
        if (myDoggyToolWindowManager != null)
        {
            java.awt.Container parent = myDoggyToolWindowManager.getParent();
            // Walks up the parents. Whichever comes first decides: the component means true, an
            // IBISConfigurationSuite means false. Reaching the top means the manager is detached
            // from the suite, so true.
            while (parent != null)
            {
                if (parent == component)
                {
                    return true;
                }
                if (parent instanceof IBISConfigurationSuite)
                {
                    return false;
                }
                parent = parent.getParent();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Resolves the memory leaks introduced by
     * ShortcutProcessors registered by
     * the MyDoggyToolWindowManager.
     */
    private static void resolveRegisteredMyDoggyShortcutProcessors (
                                                        java.awt.Component component)
    {
        // Each processor is checked against the component separately, so processors of managers
        // outside it stay registered.
        java.util.ArrayList<KeyEventPostProcessor>
                    currentRegisteredMyDoggyShortcutProcessors
                               = getCurrentlyRegisteredMyDoggyShortcutProcessors();
        for (KeyEventPostProcessor currentRegisteredMyDoggyShortcutProcessor
                : currentRegisteredMyDoggyShortcutProcessors)
        {
            MyDoggyToolWindowManager myDoggyToolWindowManager
                        = getMyDoggyToolWindowManager(
                                        currentRegisteredMyDoggyShortcutProcessor);
            if (canBeRemovedForComponent(myDoggyToolWindowManager, component))
            {
                removeRegisteredMyDoggyShortcutProcessor(
                                        currentRegisteredMyDoggyShortcutProcessor);
            }
        }
    }
    
    /**
     * Gets all currently registered key-even post processors by
     * MyDoggy (to register short-cuts).
     * @return A list of all currently registered MyDoggy
     *               short-cut processors.
     */
    private static java.util.ArrayList<KeyEventPostProcessor>
                getCurrentlyRegisteredMyDoggyShortcutProcessors ()
    {
        java.util.ArrayList<KeyEventPostProcessor> result
               = new java.util.ArrayList<KeyEventPostProcessor>();
        
        try
        {
            KeyboardFocusManager keyboardFocusManager
                            = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            // getKeyEventPostProcessors is not public, so it is reached by reflection. If access
            // is refused, the catch below logs it and an empty list is returned, and nothing is
            // removed.
            Method getKeyEventPostProcessorsMethod
                    = KeyboardFocusManager.class.getDeclaredMethod(
                                            "getKeyEventPostProcessors");
            getKeyEventPostProcessorsMethod.setAccessible(true);
            Object keyEventPostProcessorsObject
                                = getKeyEventPostProcessorsMethod.invoke(
                                                        keyboardFocusManager);
            // Also guards against a null return.
            if (keyEventPostProcessorsObject instanceof java.util.List<?>)
            {
                java.util.List<?> keyEventPostProcessors
                        = (java.util.List<?>)keyEventPostProcessorsObject;

                for (Object keyEventPostProcessor : keyEventPostProcessors)
                {
                    // Exact class match: subclasses of ShortcutProcessor are not collected.
                    if (keyEventPostProcessor.getClass().equals(
                                                    ShortcutProcessor.class))
                    {
                        result.add((KeyEventPostProcessor)keyEventPostProcessor);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Tracer.error("Could not get the MyDoggy ShortcutProcessor's (new version?).", ex);
        }
        return result;
    }
    
    /**
     * Removes all currently registered key-even post processors by
     * MyDoggy (to register short-cuts).
     */
    public static void removeAllRegisteredMyDoggyShortcutProcessors ()
    {
        // Removes every MyDoggy processor, whichever manager owns it.
        java.util.ArrayList<KeyEventPostProcessor>
                    currentRegisteredMyDoggyShortcutProcessors
                           = getCurrentlyRegisteredMyDoggyShortcutProcessors();
        for (KeyEventPostProcessor shortcutProcessor
                : currentRegisteredMyDoggyShortcutProcessors)
        {
            removeRegisteredMyDoggyShortcutProcessor(shortcutProcessor);
        }
    }
    
    /**
     * Removes a specific KeyEventPostProcessor (should be a short-cut
     * processor from MyDoggy).
     * @param shortcutProcessor - The shortcutProcessor (from MyDoggy) that
     *                            should be removed from registered short-cuts.
     */
    private static void removeRegisteredMyDoggyShortcutProcessor (
                                        KeyEventPostProcessor shortcutProcessor)
    {
        if (shortcutProcessor != null)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .removeKeyEventPostProcessor(shortcutProcessor);
        }
    }
    
    /**
     * Gets the MyDoggyToolWindowManager for a given KeyEventPostProcessor
     * for MyDoggy's short-cuts.
     * This should be a ShortcutProcessor. In case it does not support the
     * expected structure (ShortcutProcessor), this method returns 'null'.
     * @param currentRegisteredMyDoggyFocusOwnerListener
     * @return The instance of MyDoggyToolWindowManager that created the
     *         ShortcutProcessor.
     */
    private static MyDoggyToolWindowManager getMyDoggyToolWindowManager (
            KeyEventPostProcessor currentRegisteredMyDoggyFocusOwnerListener)
    {
        MyDoggyToolWindowManager result = null;
        try
        {
            if (currentRegisteredMyDoggyFocusOwnerListener instanceof
                                                                ShortcutProcessor)
            {
                ShortcutProcessor shortcutProcessor
                        = (ShortcutProcessor)currentRegisteredMyDoggyFocusOwnerListener;
                // The private field is looked up on the runtime class. This only succeeds because
                // the collected processors are exactly ShortcutProcessor.
                Field managerField = shortcutProcessor.getClass()
                                        .getDeclaredField("manager");
                managerField.setAccessible(true);
                result = (MyDoggyToolWindowManager)managerField.get(shortcutProcessor);
            }
        }
        catch (Exception ex)
        {
            // Failure leaves the result null, which keeps the processor registered.
            Tracer.info("Could not access the MyDoggyToolWindowManager.", ex);
        }
        return result;
    }
    
    /**
     * Resolves the memory leaks introduced by
     * Focus Listeners registered by
     * the MyDoggyToolWindowManager.
     */
    private static void resolveRegisteredMyDoggyFocusOwnerListener (
                                                    java.awt.Component component)
    {
        java.util.ArrayList<PropertyChangeListener>
                    currentRegisteredMyDoggyFocusOwnerListeners
                           = getCurrentlyRegisteredMyDoggyFocusOwnerListener();
        for (PropertyChangeListener currentRegisteredMyDoggyFocusOwnerListener
                : currentRegisteredMyDoggyFocusOwnerListeners)
        {
            MyDoggyToolWindowManager myDoggyToolWindowManager
                        = getMyDoggyToolWindowManager(
                            currentRegisteredMyDoggyFocusOwnerListener);
            if (canBeRemovedForComponent(myDoggyToolWindowManager, component))
            {
                removeRegisteredMyDoggyFocusOwnerListener(
                                    currentRegisteredMyDoggyFocusOwnerListener);
            }
        }
    }
    
    /**
     * Gets all currently registered "focusOwner" property change listeners
     * that belong to MyDoggy.
     * @return A list of all currently registered MyDoggy
     *               focus owner listeners.
     */
    private static java.util.ArrayList<PropertyChangeListener>
                getCurrentlyRegisteredMyDoggyFocusOwnerListener ()
    {
        java.util.ArrayList<PropertyChangeListener> result
               = new java.util.ArrayList<PropertyChangeListener>();

        KeyboardFocusManager keyboardFocusManager
                = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Only listeners registered for the "focusOwner" property are considered.
        PropertyChangeListener [] propertyChangeListeners
                = keyboardFocusManager.getPropertyChangeListeners("focusOwner");

        for (PropertyChangeListener listener : propertyChangeListeners)
        {
            // Prefix match on the package name, so classes in subpackages of the manager's package
            // count as MyDoggy listeners too.
            if (listener.getClass().getPackage().getName().startsWith(
                            MyDoggyToolWindowManager.class.getPackage().getName()))
            {
                result.add(listener);
            }
        }
        return result;
    }
    
    /**
     * Removes all currently registered FocusOwnerListener's by
     * MyDoggy.
     */
    public static void removeAllRegisteredMyDoggyFocusOwnerListener ()
    {
        java.util.ArrayList<PropertyChangeListener>
                    currentRegisteredMyDoggyFocusOwnerListeners
                        = getCurrentlyRegisteredMyDoggyFocusOwnerListener();
        for (PropertyChangeListener listener
                : currentRegisteredMyDoggyFocusOwnerListeners)
        {
            removeRegisteredMyDoggyFocusOwnerListener(listener);
        }
    }
    
    /**
     * Removes a specific FocusOwnerListener (registered from MyDoggy).
     * @param registeredMyDoggyFocusOwnerListener - The
     *                      FocusOwnerListener (from MyDoggy) that
     *                      should be removed from registered
     *                      FocusOwnerListeners.
     */
    private static void removeRegisteredMyDoggyFocusOwnerListener (
            PropertyChangeListener registeredMyDoggyFocusOwnerListener)
    {
        if (registeredMyDoggyFocusOwnerListener != null)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .removePropertyChangeListener("focusOwner",
                            registeredMyDoggyFocusOwnerListener);
        }
    }
    
    /**
     * Gets the MyDoggyToolWindowManager for a given PropertyChangeListener
     * for MyDoggy's focus owner listener.
     * This should be a focus owner listener. In case it does not support the
     * expected structure (focus owner listener), this method returns 'null'.
     * @param currentRegisteredMyDoggyFocusOwnerListener
     * @return The instance of MyDoggyToolWindowManager that created the
     *         focus owner listener.
     */
    private static MyDoggyToolWindowManager getMyDoggyToolWindowManager (
            PropertyChangeListener currentRegisteredMyDoggyFocusOwnerListener)
    {
        MyDoggyToolWindowManager result = null;
        try
        {
            // Reads the enclosing-instance field of an inner listener class. Listeners that are
            // not inner classes throw here and resolve to null.
            Field outerInstanceField
                = currentRegisteredMyDoggyFocusOwnerListener.getClass()
                                        .getDeclaredField("this$0");
            outerInstanceField.setAccessible(true);
            Object outer = outerInstanceField.get(currentRegisteredMyDoggyFocusOwnerListener);
            if (outer instanceof MyDoggyTabbedContentManagerUI)
            {
                // The field is looked up on the direct superclass only. A deeper subclass would
                // throw NoSuchFieldException and resolve to null.
                Field toolWindowManagerField = outer.getClass().getSuperclass()
                                                    .getDeclaredField("toolWindowManager");
                toolWindowManagerField.setAccessible(true);
                result = (MyDoggyToolWindowManager)toolWindowManagerField.get(outer);
            }
            else
            if (outer instanceof MyDoggyToolWindowManager)
            {
                result = (MyDoggyToolWindowManager)outer;
            }
            else
            if (outer instanceof DockedContainer)
            {
                // Two hops: the container's descriptor, then the descriptor's manager.
                Field descriptorField = outer.getClass()
                                                    .getDeclaredField("descriptor");
                descriptorField.setAccessible(true);
                ToolWindowDescriptor toolWindowDescriptor 
                            = (ToolWindowDescriptor)descriptorField.get(outer);

                Field managerField
                        = toolWindowDescriptor.getClass().getDeclaredField("manager");
                managerField.setAccessible(true);
                result = (MyDoggyToolWindowManager)managerField.get(
                                                    toolWindowDescriptor);
            }
        }
        catch (Exception ex)
        {
            // A null result keeps the listener registered.
            Tracer.info("Could not access the MyDoggyToolWindowManager.", ex);
        }
        return result;
    }
    
    /**
     * This is a helper method to removed all listeners for the GUI.
     * This might be helpful in case a GUI component should not
     * react any more on any GUI events, e.g., click events.
     * @param component - The component whose GUI attributes being removed.
     */
    public static void removeAllGUIListener (JComponent component)
    {
        // A null component is ignored.
        if (component == null)
        {
            return;
        }
        MouseListener [] mouseListeners = component.getMouseListeners();
        if (mouseListeners != null && mouseListeners.length > 0)
        {
            for (int i = mouseListeners.length - 1; i >= 0; i--)
            {
                component.removeMouseListener(mouseListeners [i]);
            }
        }
        MouseMotionListener [] mouseMotionListeners = component.getMouseMotionListeners();
        if (mouseMotionListeners != null && mouseMotionListeners.length > 0)
        {
            for (int i = mouseMotionListeners.length - 1; i >= 0; i--)
            {
                component.removeMouseMotionListener(mouseMotionListeners [i]);
            }
        }
        MouseWheelListener [] mouseWheelListeners = component.getMouseWheelListeners();
        if (mouseWheelListeners != null && mouseWheelListeners.length > 0)
        {
            for (int i = mouseWheelListeners.length - 1; i >= 0; i--)
            {
                component.removeMouseWheelListener(mouseWheelListeners [i]);
            }
        }
        KeyListener [] keyListeners = component.getKeyListeners();
        if (keyListeners != null && keyListeners.length > 0)
        {
            for (int i = keyListeners.length - 1; i >= 0; i--)
            {
                component.removeKeyListener(keyListeners [i]);
            }
        }
    }
    
    /**
     * Remove all listeners by invoking every public one-argument
     * remove...Listener method for each registered listener.
     * @param comp - The component whose listeners should be removed.
     */
    public static void removeListeners(Component comp)
    {
        // getMethods includes inherited public methods. A null component throws here, uncaught.
        Method[] methods = comp.getClass().getMethods();
        for (int i = 0; i < methods.length; ++i)
        {
           Method method = methods[i];
           String name = method.getName();
           if (name.startsWith("remove") && name.endsWith("Listener"))
           {
              Class[] params = method.getParameterTypes();
              // Only single-argument remove methods are invoked. The two-argument
              // removePropertyChangeListener(String, listener) is expected, so it is skipped
              // without logging.
              if (params.length == 1)
              {
                 EventListener[] listeners;
                 try
                 {
                    // getListeners throws ClassCastException for types that are not EventListener
                    // subtypes. Such methods are skipped.
                    listeners = comp.getListeners(params[0]);
                 }
                 catch (Exception e)
                 {
                    Tracer.info("Listener " + params[0] + " does not extend EventListener");
                    continue;
                 }
                 for (int j = 0; j < listeners.length; j++)
                 {
                     try
                     {
                           // A failure for one listener is logged and the loop goes on with the
                           // next.
                           method.invoke(comp, new Object[] { listeners[j] });
                           Tracer.info("removed Listener " + name + " for comp " + comp);
                     }
                     catch (Exception e)
                     {
                           Tracer.info("Cannot invoke removeListener method " + e);
                     }
                 }
              }
              else if (!name.equals("removePropertyChangeListener"))
              {
                 Tracer.info("    Wrong number of Args " + name);
              }
           }
        }
    }
}
